/*
 * Serializable holder for one region's data: its name, numeric ID, an isAdded value, and six lists
 * of key-value rows, each created empty so callers can add to them without null checks.
 */
package cn.selnelin.mygod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyRegion implements Serializable{
    public String regionname=new String();
    public int ID;
    public int isAdded;
    public List<HashMap<String, Object>> fixedList0=new ArrayList<HashMap<String, Object>>();
    public List<HashMap<String, Object>> fixedList1=new ArrayList<HashMap<String, Object>>();
    public List<HashMap<String, Object>> goodsList=new ArrayList<HashMap<String, Object>>();
    public List<HashMap<String, Object>> headLinesList=new ArrayList<HashMap<String, Object>>(); //头条要闻
    public List<HashMap<String, Object>> couponsList=new ArrayList<HashMap<String, Object>>();  //优惠助手
    public List<HashMap<String, Object>> msgsList=new ArrayList<HashMap<String, Object>>();
}
