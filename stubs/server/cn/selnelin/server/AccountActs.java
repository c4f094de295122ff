/*
 * STAND-IN server (see StubServer): the acts of account: register, SMS codes, login, password, personal info, communities (regions), feedback.
 * SMS codes are not sent (there is no SMS service here): each is kept in table "codes" {phone, code}, and act veridfy hands it out.
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

class AccountActs {
	static final String PORT = "haoapp/index.php/Interface/port?act=";

	static void register(final StubServer s) {
		final Db db = s.db;
		// 注册/换绑手机的验证码（不发短信，验证码留在 codes 表）
		s.acts.put("veridfynew", r -> {
			code(db, r.p("phone"));
			return "1";
		});
		s.acts.put("veridfy", r -> code(db, r.p("phone")));
		s.acts.put("register", r -> {
			if (db.find("users", "phone", r.p("phone")) != null)
				return "-2";
			if (db.find("users", "nickname", r.p("nickname")) != null)
				return "-3";
			if (!codeOk(db, r.p("phone"), r.p("verifyCode")))
				return "-4";
			JSONObject u = new JSONObject().put("phone", r.p("phone")).put("password", r.p("password"))
					.put("nickname", r.p("nickname")).put("gender", "0").put("regionId", 0);
			db.insert("users", u);
			u.put("head", db.base + "img/head" + u.getInt("id") + ".png");
			return String.valueOf(u.getInt("id"));
		});
		// 登录：回复 区域ID#用户ID
		s.acts.put("ninelogin", r -> {
			JSONObject u = db.find("users", "phone", r.p("username"));
			if (u == null || !u.optString("password").equals(r.p("password")))
				return "-1";
			r.login();
			return u.optInt("regionId") + "#" + u.getInt("id");
		});
		// 找回密码：-1 短信发送失败, -2 电话号码未注册
		s.acts.put("veridfynewpass", r -> {
			if (db.find("users", "phone", r.p("phone")) == null)
				return "-2";
			code(db, r.p("phone"));
			return "1";
		});
		s.acts.put("postFindm", r -> {
			JSONObject u = db.find("users", "phone", r.p("phone"));
			if (u == null)
				return "-2";
			if (!codeOk(db, r.p("phone"), r.p("verifyCode")))
				return "-4";
			u.put("password", r.p("password"));
			return "1";
		});
		s.acts.put("postpassword", r -> {
			JSONObject u = db.find("users", "id", r.p("userid"));
			if (u == null)
				return "-1";
			if (!u.optString("password").equals(r.p("oldpassword")))
				return "-2";
			u.put("password", r.p("newpassword"));
			return "1";
		});
		s.acts.put("rebindphone", r -> {
			JSONObject u = db.find("users", "id", r.p("userid"));
			if (u == null)
				return "-1";
			if (db.find("users", "phone", r.p("phone")) != null)
				return "-2";
			if (!codeOk(db, r.p("phone"), r.p("verifyCode")))
				return "-4";
			u.put("phone", r.p("phone"));
			return "1";
		});
		// 修改个人信息（multipart: 头像 image[0]）
		s.acts.put("postgaiInformation", r -> {
			JSONObject u = db.find("users", "id", r.p("userid"));
			if (u == null)
				return "-1";
			JSONObject other = db.find("users", "nickname", r.p("nickname"));
			if (other != null && other != u)
				return "-3";
			u.put("nickname", r.p("nickname")).put("gender", r.p("gender"));
			if (!r.images.isEmpty())
				u.put("head", r.images.get(0));
			return "1";
		});
		s.acts.put("getInformation", r -> {
			JSONObject u = db.find("users", "id", r.p("userid"));
			if (u == null)
				return "-1";
			JSONObject region = db.find("regions", "id", u.optInt("regionId"));
			return new JSONObject().put("informationhead", u.optString("head")).put("informationgender", u.optString("gender", "0"))
					.put("informationname", u.optString("nickname")).put("informationphone", u.optString("phone"))
					.put("informationid", u.getInt("id"))
					.put("myRegionName", region == null ? JSONObject.NULL : region.optString("regionName"));
		});
		// 我的小区：regionids[0] 为默认小区，其余为归属小区；可带头像 image[0]。回复默认小区ID
		s.acts.put("postuserregion", r -> {
			JSONObject u = db.find("users", "id", r.p("userid"));
			if (u == null)
				return "-1";
			List<JSONObject> old = db.where("belongs", "userid", u.getInt("id"));
			db.delete("belongs", "userid", u.getInt("id"));
			for (int i = 0; r.has("regionids[" + i + "]"); i++) {
				String rid = r.p("regionids[" + i + "]");
				int style = 0;
				for (JSONObject b : old)
					if (b.optString("regionid").equals(rid))
						style = b.optInt("belongsstyle");
				db.insert("belongs", new JSONObject().put("userid", u.getInt("id")).put("regionid", Integer.parseInt(rid))
						.put("muren", i == 0 ? 1 : 0).put("belongsstyle", style));
			}
			u.put("regionId", r.has("regionids[0]") ? Integer.parseInt(r.p("regionids[0]")) : 0);
			if (!r.images.isEmpty())
				u.put("head", r.images.get(0));
			return String.valueOf(u.getInt("regionId"));
		});
		s.acts.put("getbelongsregion", r -> {
			JSONArray list = new JSONArray();
			for (JSONObject b : db.where("belongs", "userid", r.p("userid"))) {
				JSONObject region = db.find("regions", "id", b.optInt("regionid"));
				list.put(new JSONObject().put("regionid", b.optInt("regionid"))
						.put("regionname", region == null ? "" : region.optString("regionName"))
						.put("belongsstyle", b.optInt("belongsstyle")).put("muren", b.optInt("muren")));
			}
			return new JSONObject().put("regionlist", list);
		});
		// 搜索小区：名称包含搜索字的第一个小区
		s.acts.put("searchregion", r -> {
			for (JSONObject g : db.rows("regions")) {
				if (!g.optString("regionName").contains(r.p("regionname")))
					continue;
				JSONObject o = Db.pick(g, "thumb", "regionName", "cityname", "certification", "address").put("regionid", g.getInt("id"));
				if (belongs(db, r.p("userid"), g.getInt("id")))
					o.put("belongss", 1);
				return o;
			}
			return "-1";
		});
		s.acts.put("feedback", r -> {
			db.insert("feedbacks", new JSONObject().put("userid", r.p("userid")).put("feedbackstyle", r.p("feedbackstyle"))
					.put("feedbackmail", r.p("feedbackmail")).put("feedbackcontent", r.p("feedbackcontent")).put("addtime", Db.now()));
			return "1";
		});
	}

	/** The code kept for a phone, made (6 digits) when it has none. */
	static String code(Db db, String phone) throws Exception {
		JSONObject c = db.find("codes", "phone", phone);
		if (c == null)
			c = db.insert("codes", new JSONObject().put("phone", phone).put("code", String.valueOf(100000 + new java.util.Random().nextInt(900000))));
		return c.getString("code");
	}

	/** Whether the code is the one kept for the phone; a used code is dropped. */
	static boolean codeOk(Db db, String phone, String code) {
		JSONObject c = db.find("codes", "phone", phone);
		if (c == null || !c.optString("code").equals(code.trim()))
			return false;
		db.rows("codes").remove(c);
		return true;
	}

	static boolean belongs(Db db, String userId, int regionId) {
		for (JSONObject b : db.where("belongs", "userid", userId))
			if (b.optInt("regionid") == regionId)
				return true;
		return false;
	}

	/** A user's name and head picture, "" when the user is gone. */
	static String nick(Db db, Object userId) {
		JSONObject u = db.find("users", "id", userId);
		return u == null ? "" : u.optString("nickname");
	}

	static String head(Db db, Object userId) {
		JSONObject u = db.find("users", "id", userId);
		return u == null ? "" : u.optString("head");
	}
}
