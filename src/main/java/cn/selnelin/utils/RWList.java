/*
 * Stores a list of string-keyed maps by Java serialization in a file whose path is the SD folder
 * AppLife/data/ followed by suff. WriteList reports failure as false; ReadList never throws and
 * falls back to an empty list.
 */
package cn.selnelin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 在SD卡 AppLife/data/ 下读写列表数据(与RWTree相同的方式)
 */
public class RWList {

	/**
	 * Any failure in building the path, opening the file or serializing prints the stack trace and
	 * returns false.
	 */
	public static boolean WriteList(String suff, List<HashMap<String, Object>> list) {
		try {
			File file = new File(FileOperation.getSDFolderPath("AppLife/data/") + suff);
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(list);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static List<HashMap<String, Object>> ReadList(String suff) {
		// This empty list is what callers get when the file is missing or any read step fails,
		// including a rejected class or a top object that is not a List.
		List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		File file = new File(FileOperation.getSDFolderPath("AppLife/data/") + suff);
		try {
			if (file.exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
					// SD卡上的文件别的应用也能改写：只读回列表本身会有的类(列表、表、字符串、数字)
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Number must be allowed because Integer's serialized form names its
						// superclass; a map value of any other type, such as Long or Boolean,
						// fails the whole read.
						if (!desc.getName().matches("java\\.util\\.(ArrayList|HashMap)|java\\.lang\\.(String|Integer|Number)"))
							throw new InvalidClassException(desc.getName(), "不是列表数据");
						return super.resolveClass(desc);
					}
				};
				results = (List<HashMap<String, Object>>) ois.readObject();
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
