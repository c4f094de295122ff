/*
 * Serializable holder for one store's id, name, newest message id, logo bitmap and messages, with
 * each message kept as a key-value map.
 */
package cn.selnelin.region;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreData implements Serializable {
	public Object storeId;
	public Object storeName;
	public Object newestMsgId;
	public Bitmap storeLogo;
	public List<HashMap<String, Object>> storeMessageList = new ArrayList<HashMap<String, Object>>();
}
