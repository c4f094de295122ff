/*
 * Empty Fragment subclass with no views, state or behavior.
 */
package cn.selnelin.mygod;

import android.app.Fragment;

public class StoreGoodsFragment_Storeshoper extends Fragment{

}
