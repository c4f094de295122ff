/*
 * Saves and loads a list of Tree objects as one Java-serialized file, named by suff, in
 * AppLife/data/ on external storage. WriteTree creates the folder if needed. It returns false when
 * the card is not mounted or any write step throws, and true otherwise. ReadTree returns the
 * stored list, or an empty one when the file is absent or cannot be read.
 */
package cn.selnelin.zone;

import android.os.Environment;

import cn.selnelin.utils.SamDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RWTree{
    public static boolean WriteTree(String suff, List<Tree> it) {
    	try {
    		///先判断是否存在SD卡
        	boolean sdCardExist = Environment.getExternalStorageState()   
	                    .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
	        // Only WriteTree checks that the card is mounted; ReadTree goes straight to the path.
	        if  (sdCardExist)                               
	        { 
	        	String SDPATH = Environment.getExternalStorageDirectory()+"/";
	        	///创建目录
	        	String strpath=SDPATH+"AppLife/data/";//设置SD卡路径
	        	File path = new File(strpath); //建立SD卡下的这个路径
	        	SamDebug.println("strPath---->" + strpath);
	        	if(!path.exists()){ //如果路径不存在
	        		path.mkdirs();//创建所有目录
	        		SamDebug.println("had mkdir");
	        	}
		        //创建File
	        	File file =new File(strpath+"/" + suff);
		        ObjectOutputStream os;
				try {
					FileOutputStream fos = new FileOutputStream(file);
			    	os = new ObjectOutputStream(fos);
					fos.flush();
			        os.flush();
			        // The whole object graph is serialized, so every object reachable from the
			        // list, including each value in each node map, must be Serializable; otherwise
			        // writeObject throws and the method returns false.
			        os.writeObject(it);
			        os.close();
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
	        }
	        else                                              
	            return false;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
        return true;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Tree> ReadTree(String suff) {
    	// A missing file or a failed read leaves results as the empty list, so callers cannot tell
    	// an empty saved list from no data.
    	String SDPATH = Environment.getExternalStorageDirectory()+"/";
        ArrayList<Tree> results = new ArrayList<Tree>();
        String strpath=SDPATH+"AppLife/data/";
        File file = new File(strpath+"/" +suff);
        try{
        	if (file.exists()){
        		FileInputStream fis = new FileInputStream(file);
        		ObjectInputStream ois = new ObjectInputStream(fis);
        		// This cast works only when the list given to WriteTree was an ArrayList; any
        		// other stored type throws ClassCastException, which is caught below and yields
        		// the empty list.
        		results = (ArrayList<Tree>) ois.readObject();
        		ois.close();
            } else {
            	SamDebug.println("文件不存在，无法读取List");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
}
