package cn.selnelin.adapter;

/**
 * PostInvitationActivity 只声明了这个类型的字段(adapter1)而从未使用，选择版块用的是 SelectInviteAdapter
 */
public class SelectToInviteAdapter {

}
