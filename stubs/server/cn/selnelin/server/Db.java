/*
 * STAND-IN server's data (see StubServer): tables of JSON objects in memory, seeded from
 * stubs/server/seed.json, where "${base}" stands for the server's own address.
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Db {
	public final String base;
	/** The seed's objects that are not tables (settings such as versions and serials). */
	public final JSONObject settings = new JSONObject();
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();

	Db(File seed, String base) throws Exception {
		this.base = base;
		JSONObject all = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8").replace("${base}", base));
		Iterator<String> keys = all.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			Object v = all.get(name);
			if (v instanceof JSONArray) {
				JSONArray arr = (JSONArray) v;
				for (int i = 0; i < arr.length(); i++)
					insert(name, arr.getJSONObject(i));
			} else {
				settings.put(name, v);
			}
		}
	}

	/** A table's rows (a new table is created empty). */
	public synchronized List<JSONObject> rows(String table) {
		List<JSONObject> l = tables.get(table);
		if (l == null) {
			l = new ArrayList<JSONObject>();
			tables.put(table, l);
		}
		return l;
	}

	/** Adds a row; a row without "id" gets the next one of its table. */
	public synchronized JSONObject insert(String table, JSONObject row) throws Exception {
		int last = lastIds.containsKey(table) ? lastIds.get(table) : 0;
		if (!row.has("id")) {
			row.put("id", ++last);
		} else {
			last = Math.max(last, row.optInt("id"));
		}
		lastIds.put(table, last);
		rows(table).add(row);
		return row;
	}

	/** The first row whose field, as text, equals value; null when none. */
	public JSONObject find(String table, String field, Object value) {
		for (JSONObject o : rows(table))
			if (String.valueOf(value).equals(o.optString(field, null)))
				return o;
		return null;
	}

	/** The rows whose field, as text, equals value. */
	public List<JSONObject> where(String table, String field, Object value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : rows(table))
			if (String.valueOf(value).equals(o.optString(field, null)))
				out.add(o);
		return out;
	}

	public boolean delete(String table, String field, Object value) {
		return rows(table).removeAll(where(table, field, value));
	}

	/** One 0-based page of a list. */
	public static <T> List<T> page(List<T> list, int pageNum, int size) {
		int from = Math.max(0, pageNum) * size;
		return new ArrayList<T>(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
	}

	/** A copy of a list of rows, newest (last added) first. */
	public static List<JSONObject> newest(List<JSONObject> list) {
		List<JSONObject> out = new ArrayList<JSONObject>(list);
		Collections.reverse(out);
		return out;
	}

	/** A copy of a row with only the given fields. */
	public static JSONObject pick(JSONObject row, String... fields) throws Exception {
		JSONObject o = new JSONObject();
		for (String f : fields)
			o.put(f, row.opt(f));
		return o;
	}

	/** Now, as the server writes times: yyyy-MM-dd HH:mm:ss */
	public static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}
}
