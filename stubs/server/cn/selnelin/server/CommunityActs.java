/*
 * STAND-IN server (see StubServer): the acts of community services: home page, notices, bills, repairs, service chat, phone directory, traffic, near regions.
 * Read flags: notices read by a user are rows {userid, noticeid} of table "noticeReads"; bills and chats carry "read" (0/1).
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CommunityActs {
	static final int PAGE = 10;

	static void register(final StubServer s) {
		final Db db = s.db;
		// 首页未读数
		s.acts.put("getweiducount", r -> {
			String uid = r.p("userid");
			int notices = 0, bills = 0, chats = 0;
			for (JSONObject n : db.where("notices", "regionId", r.p("regionid")))
				if (!noticeRead(db, uid, n.getInt("id")))
					notices++;
			for (JSONObject b : mine(db, "bills", uid, r.p("regionid")))
				if (b.optInt("read") == 0)
					bills++;
			for (JSONObject c : mine(db, "chats", uid, r.p("regionid")))
				if (c.optInt("read") == 0)
					chats++;
			return new JSONObject().put("gonggaoviewcount", notices).put("zhangdanviewcount", bills).put("xitongviewcount", chats)
					.put("zcount", ForumActs.unreadReplies(db, uid)).put("wodecount", unreadOrders(db, uid));
		});
		// 公告
		s.acts.put("getAnnouncementList", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject n : Db.page(Db.newest(db.where("notices", "regionId", r.p("Regionid"))), r.i("pageNum", 0), PAGE))
				a.put(new JSONObject().put("noticeID", n.getInt("id"))
						.put("noticeURL", db.base + AccountActs.PORT + "getAnnouncemenXiang&id=" + n.getInt("id"))
						.put("noticeTime", n.optString("time")).put("noticeAuth", n.optString("author"))
						.put("noticeTitle", n.optString("title")).put("noticeaddr", n.optString("addr"))
						.put("weidu", noticeRead(db, r.p("userid"), n.getInt("id")) ? 0 : 1));
			return a;
		});
		s.acts.put("getAnnouncemenXiang", r -> {
			JSONObject n = db.find("notices", "id", r.p("id"));
			if (n == null)
				return "-1";
			if (!r.p("userid").isEmpty() && !noticeRead(db, r.p("userid"), n.getInt("id")))
				db.insert("noticeReads", new JSONObject().put("userid", Integer.parseInt(r.p("userid"))).put("noticeid", n.getInt("id")));
			return new JSONObject().put("noticeContent", n.optString("content"))
					.put("noticeImage", n.optString("image").isEmpty() ? JSONObject.NULL : n.optString("image"))
					.put("noticeAuth", n.optString("author")).put("noticeTime", n.optString("time"));
		});
		// 账单：列表和详情（详情地址由列表给出，读过即标为已读）
		s.acts.put("getzhangdanmessagelist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject b : Db.page(Db.newest(mine(db, "bills", r.p("userid"), r.p("Regionid"))), r.i("pageNum", 0), PAGE))
				a.put(Db.pick(b, "title", "addtime", "thumb").put("zhangdan_id", b.getInt("id"))
						.put("url", db.base + AccountActs.PORT + "getzhangdanxiang&id=" + b.getInt("id"))
						.put("regionname", regionName(db, b.opt("regionId"))).put("zhangdanview", b.optInt("read") == 0 ? 1 : 0));
			return a;
		});
		s.acts.put("getzhangdanxiang", r -> {
			JSONObject b = db.find("bills", "id", r.p("id"));
			if (b == null)
				return "-1";
			b.put("read", 1);
			return Db.pick(b, "title", "thumb", "image", "content").put("zhangdan_id", b.getInt("id"));
		});
		// 报修
		s.acts.put("maintenancelist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject m : Db.page(Db.newest(mine(db, "repairs", r.p("userid"), r.p("regionid"))), r.i("pageNum", 0), PAGE))
				a.put(Db.pick(m, "ordertype", "macaddtime", "mactitle", "maccontent").put("macid", m.getInt("id"))
						.put("macthumb", m.optString("macthumb").split("#")[0]));
			return a;
		});
		s.acts.put("maintenanceadd", r -> {
			if (db.find("users", "id", r.p("userid")) == null)
				return "-1";
			String pics = String.join("#", r.images);
			JSONObject m = db.insert("repairs", new JSONObject().put("userid", Integer.parseInt(r.p("userid")))
					.put("regionId", r.i("regionid", -1)).put("mactitle", r.p("mactitle")).put("maccontent", r.p("maccontent"))
					.put("periodtime", r.p("periodtime")).put("ordertype", 0).put("macthumb", pics).put("macimage", pics)
					.put("macaddtime", Db.now()));
			m.put("ordernumber", "BX" + Db.now().substring(0, 10).replace("-", "") + String.format("%04d", m.getInt("id")));
			return String.valueOf(m.getInt("id"));
		});
		s.acts.put("maintenanceshow", r -> {
			JSONObject m = db.find("repairs", "id", r.p("macid"));
			if (m == null)
				return "-1";
			return Db.pick(m, "mactitle", "maccontent", "periodtime", "ordernumber", "ordertype", "macthumb", "macimage", "macaddtime")
					.put("macid", m.getInt("id"));
		});
		// 客服咨询：fa_id 0 为物业客服，否则为发言用户；列表新的在前，读取即把客服回复标为已读。
		// 不带 pageNum 为最新一页；带 pageNum=n 为往前翻的第 n+1 页（客户端下拉加载历史时从 0 数起）
		s.acts.put("getmessagelistxitong", r -> {
			List<JSONObject> thread = mine(db, "chats", r.p("userid"), r.p("regionid"));
			JSONArray a = new JSONArray();
			for (JSONObject c : Db.page(Db.newest(thread), r.has("pageNum") ? r.i("pageNum", 0) + 1 : 0, PAGE))
				a.put(Db.pick(c, "content", "addtime", "fa_id").put("xitong_id", c.getInt("id")));
			for (JSONObject c : thread)
				c.put("read", 1);
			return new JSONObject().put("zhuid", thread.isEmpty() ? 0 : thread.get(0).getInt("id")).put("xthf", a);
		});
		s.acts.put("poathuifumessagexitong", r -> {
			if (db.find("users", "id", r.p("userid")) == null || r.p("content").isEmpty())
				return "-1";
			int uid = Integer.parseInt(r.p("userid"));
			JSONObject c = db.insert("chats", new JSONObject().put("userid", uid).put("regionId", r.i("region_id", -1))
					.put("fa_id", uid).put("content", r.p("content")).put("addtime", Db.now()).put("read", 1));
			return String.valueOf(c.getInt("id"));
		});
		// 电话簿
		s.acts.put("phonestyle", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject p : db.where("phoneStyles", "regionId", r.p("regionid")))
				a.put(new JSONObject().put("styletelid", p.getInt("id")).put("styletelname", p.optString("name")));
			return a;
		});
		s.acts.put("phonetypelist", r -> phones(db.where("phones", "styleId", r.p("styletelid")), r.i("pageNum", 0)));
		s.acts.put("searchphonename", r -> {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject p : db.where("phones", "regionId", r.p("regionid")))
				if (p.optString("name").contains(r.p("search")))
					found.add(p);
			return phones(found, r.i("pageNum", 0));
		});
		// 交通：按线路类别分组；每条线路的 url 指向 trafficinfo
		s.acts.put("traffic", r -> {
			Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
			for (JSONObject t : db.where("traffic", "regionId", r.p("regionid"))) {
				if (!groups.containsKey(t.optString("traficName")))
					groups.put(t.optString("traficName"), new JSONArray());
				groups.get(t.optString("traficName")).put(Db.pick(t, "traficLine", "traficInfo")
						.put("url", db.base + AccountActs.PORT + "trafficinfo&id=" + t.getInt("id")));
			}
			JSONArray a = new JSONArray();
			for (Map.Entry<String, JSONArray> e : groups.entrySet())
				a.put(new JSONObject().put("traficName", e.getKey()).put("trafficAr", e.getValue()));
			return a;
		});
		s.acts.put("trafficinfo", r -> {
			JSONObject t = db.find("traffic", "id", r.p("id"));
			if (t == null)
				return "-1";
			return new JSONObject().put("traLineName", t.optString("traficLine")).put("traLineTime", t.optString("traficInfo"))
					.put("traLineText", t.optString("text")).put("traLineImageURL", t.optString("image"));
		});
		// 附近小区：其余小区按距离由近到远
		s.acts.put("getnearregion", r -> {
			final JSONObject here = db.find("regions", "id", r.p("regionid"));
			if (here == null)
				return "-1";
			List<JSONObject> others = new ArrayList<JSONObject>(db.rows("regions"));
			others.remove(here);
			others.sort(Comparator.comparingDouble(g -> Math.hypot(g.optDouble("lng") - here.optDouble("lng"), g.optDouble("lat") - here.optDouble("lat"))));
			JSONArray a = new JSONArray();
			for (JSONObject g : others)
				a.put(new JSONObject().put("regionName", g.optString("regionName")).put("regionImage", g.optString("thumb"))
						.put("regionId", g.getInt("id")).put("Url", db.base + AccountActs.PORT + "shouyezong&Regionid=" + g.getInt("id")));
			return new JSONObject().put("NearbyRegion", a);
		});
	}

	static boolean noticeRead(Db db, String userId, int noticeId) {
		for (JSONObject n : db.where("noticeReads", "userid", userId))
			if (n.optInt("noticeid") == noticeId)
				return true;
		return false;
	}

	/** One user's rows of a table (bills, repairs, service chat) in one community, oldest first. */
	static List<JSONObject> mine(Db db, String table, String userId, String regionId) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : db.where(table, "userid", userId))
			if (c.optString("regionId").equals(regionId))
				l.add(c);
		return l;
	}

	/** The "me" tab's unread orders: the user's own (ShopActs' orders.userUnread) and those of the stores the user keeps (keeperUnread). */
	static int unreadOrders(Db db, String userId) {
		int n = 0;
		for (JSONObject o : db.where("orders", "userid", userId))
			n += o.optInt("userUnread");
		for (JSONObject st : db.where("stores", "userid", userId))
			for (JSONObject o : db.where("orders", "storeId", st.optInt("id")))
				n += o.optInt("keeperUnread");
		return n;
	}

	static String regionName(Db db, Object regionId) {
		JSONObject g = db.find("regions", "id", regionId);
		return g == null ? "" : g.optString("regionName");
	}

	static JSONArray phones(List<JSONObject> list, int pageNum) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject p : Db.page(list, pageNum, PAGE))
			a.put(new JSONObject().put("phoneid", p.getInt("id")).put("nametel", p.optString("name"))
					.put("numbertel", p.optString("number")).put("address", p.optString("address")));
		return a;
	}
}
