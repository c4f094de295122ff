/*
 * An empty fragment whose behaviour comes entirely from MainFragmentBase.
 */
package cn.selnelin.mygod;

import cn.selnelin.base.MainFragmentBase;

public class UrsideFragment extends MainFragmentBase {

}
