/*
 * STAND-IN server (see StubServer): the acts of the AppLife part (fsr/hytxl.php): home tree, yellow pages, news list, feedback, new version.
 * Tables: appHome: zones {id, zonename} and items {id, zone | parent (a "list" item), name, icon, type, tid+upid | piclist+thumblist | url, serial (list items)},
 * yellowPages {id, tid, name, addr, yb, area, jyfw, num, mobile, bz, ad, email, bdlatlng}, appFeedback {phone, name, content, IMSI, addtime},
 * appAds {id, title, url, isAuth} (动态资讯).
 * Settings: appHomeSerial, appShareSms, appAbout, appVersion, appUpdateLog. The apk is served as files/AppLife.apk.
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class AppLifeActs {
	static final String[] YELLOW_PAGE_FIELDS = { "name", "addr", "yb", "area", "jyfw", "num", "mobile", "bz", "ad", "email", "bdlatlng" };

	static void register(final StubServer s) throws Exception {
		final Db db = s.db;
		ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(new File(s.uploads, "AppLife.apk")));
		apk.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		apk.write(("cn.selnelin.applife versionCode=" + db.settings.optInt("appVersion")).getBytes("UTF-8"));
		apk.close();

		// 应用首页 (zones of items), or with &list= a sub-grid's items; an unchanged serial gives no items
		s.fsrActs.put("getHome1", r -> {
			JSONObject list = r.has("list") ? db.find("appHome", "id", r.p("list")) : null;
			if (r.has("list") && list == null)
				return "-1";
			int serial = list != null ? list.optInt("serial") : db.settings.optInt("appHomeSerial");
			JSONArray home = new JSONArray();
			if (r.i("serial", -1) != serial) {
				if (list != null)
					for (JSONObject it : db.where("appHome", "parent", list.optInt("id")))
						home.put(item(db, it));
				else
					for (JSONObject z : db.rows("appHome"))
						if (z.has("zonename")) {
							JSONArray apps = new JSONArray();
							for (JSONObject it : db.where("appHome", "zone", z.optInt("id")))
								apps.put(item(db, it));
							home.put(new JSONObject().put("zoneid", z.optInt("id")).put("zonename", z.optString("zonename")).put("applist", apps));
						}
			}
			return new JSONObject().put("serial", serial).put("homelist", home).put("sharesms", db.settings.optString("appShareSms"))
					.put("aboutstr", db.settings.optString("appAbout"));
		});

		// 黄页: by category tid or by search text s_txt, 1-based page
		s.fsrActs.put("gethylist", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			String text = gbk(r, "s_txt");
			for (JSONObject y : db.rows("yellowPages"))
				if (r.has("tid") ? y.optString("tid").equals(r.p("tid"))
						: !text.isEmpty() && (y.optString("name") + " " + y.optString("jyfw") + " " + y.optString("addr")).contains(text))
					l.add(y);
			JSONArray a = new JSONArray();
			for (JSONObject y : Db.page(l, r.i("page", 1) - 1, ShopActs.PAGE)) {
				JSONObject o = new JSONObject();
				for (String k : YELLOW_PAGE_FIELDS)
					o.put(k, y.optString(k));
				a.put(o);
			}
			return a;
		});

		// 动态资讯: the news list the app keeps in its local LifeInfoDB (isAuth "1": for authorised users only)
		s.fsrActs.put("getadlist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject ad : db.rows("appAds"))
				a.put(new JSONObject().put("ADTitle", ad.optString("title")).put("ADURL", ad.optString("url")).put("isAuth", ad.optString("isAuth", "0")));
			return a;
		});

		s.fsrActs.put("liuyan", r -> {
			if (r.p("content").trim().isEmpty())
				return "-1";
			db.insert("appFeedback", new JSONObject().put("phone", r.p("phone")).put("name", r.p("name")).put("content", r.p("content"))
					.put("IMSI", r.p("IMSI")).put("addtime", Db.now()));
			return "1";
		});

		s.fsrActs.put("getNewVersion", r -> new JSONObject().put("result", 1).put("version", db.settings.optInt("appVersion"))
				.put("url", db.base + "files/AppLife.apk").put("update", db.settings.optString("appUpdateLog")));
	}

	/** A query parameter the app URL-encodes in GBK (the search text), which may also read as valid UTF-8. */
	static String gbk(StubServer.Req r, String name) throws Exception {
		for (String kv : String.valueOf(r.ex.getRequestURI().getRawQuery()).split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), "GBK").trim();
		return "";
	}

	/** A home item as GetHomeData.parseOne reads it; a "list" item links to its own sub-grid. */
	static JSONObject item(Db db, JSONObject it) throws Exception {
		JSONObject o = new JSONObject(it.toString());
		o.remove("zone");
		o.remove("parent");
		o.remove("serial");
		if (o.optString("type").equals("list"))
			o.put("url", db.base + "fsr/hytxl.php?act=getHome1&list=" + it.optInt("id"));
		return o;
	}
}
