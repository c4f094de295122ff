package cn.selnelin.adapter;

/**
 * 空类，没有用到；发帖时选择版块的列表用 SelectInviteAdapter
 */
public class SelectToInviteAdapter {

}
