/*
 * STAND-IN server (see StubServer): the acts of forum: boards, posts, replies, likes, my posts and comments.
 * Posts and replies share one id space (the app deletes either with gettiedelete&tie_id=), likes are rows {tieid, userid}.
 * A reply goes to huifuuserid when set, else to the post's author; "read" (0/1) marks whether that user has seen it.
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ForumActs {
	static final int PAGE = 10;

	static void register(final StubServer s) {
		final Db db = s.db;
		// 小区贴吧的版块；bbsurl 为该版块的贴子列表
		s.acts.put("getBBSlist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject b : db.where("boards", "regionId", r.p("regionid")))
				a.put(Db.pick(b, "bbstitle", "bbsstyle").put("bbsid", b.getInt("id"))
						.put("bbsurl", db.base + AccountActs.PORT + "bbstielist&bbsid=" + b.getInt("id")));
			return a;
		});
		s.acts.put("bbstielist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject p : Db.page(Db.newest(db.where("posts", "boardId", r.p("bbsid"))), r.i("pageNum", 0), PAGE)) {
				JSONObject o = new JSONObject().put("tiestylt", p.optInt("tiestylt")).put("tiecontent", p.optString("content"))
						.put("tiethumb", p.optString("thumbs").split("#")[0]).put("tieaddtime", p.optString("addtime"));
				if (p.optInt("tiestylt") == 1)
					o.put("tieurl", p.optString("tieurl")).put("tieuname", p.optString("tieuname"));
				else
					o.put("tieid", p.getInt("id")).put("huifucount", db.where("replies", "tieid", p.getInt("id")).size());
				a.put(o);
			}
			return a;
		});
		// 贴子详情，回复按页（旧的在前）
		s.acts.put("getBBStiexiang", r -> {
			JSONObject p = db.find("posts", "id", r.p("tieid"));
			if (p == null)
				return "-1";
			JSONObject board = db.find("boards", "id", p.opt("boardId"));
			List<JSONObject> replies = db.where("replies", "tieid", p.getInt("id"));
			JSONArray gen = new JSONArray();
			for (JSONObject g : Db.page(replies, r.i("pageNum", 0), PAGE))
				gen.put(new JSONObject().put("genid", g.getInt("id")).put("genconten", g.optString("content"))
						.put("genuname", AccountActs.nick(db, g.opt("userid"))).put("genaddtime", g.optString("addtime"))
						.put("genhuifuname", g.optString("huiname")).put("gentie_uid", g.optInt("userid"))
						.put("genheadimage", AccountActs.head(db, g.opt("userid"))));
			return new JSONObject().put("tieid", p.getInt("id")).put("tietitle", p.optString("title"))
					.put("tieimage", p.optString("images")).put("tiethumb", p.optString("thumbs"))
					.put("tieaddtime", p.optString("addtime")).put("tieconten", p.optString("content"))
					.put("tieuid", p.optInt("userid")).put("tieuname", AccountActs.nick(db, p.opt("userid")))
					.put("huifucount", replies.size()).put("tiepraise", db.where("likes", "tieid", p.getInt("id")).size())
					.put("tieclass", p.optInt("boardId")).put("classname", board == null ? "" : board.optString("bbstitle"))
					.put("tieheadimage", AccountActs.head(db, p.opt("userid"))).put("gentie", gen);
		});
		// 点赞：-2 已经赞过
		s.acts.put("getDianzan", r -> {
			if (db.find("posts", "id", r.p("tieid")) == null || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			for (JSONObject l : db.where("likes", "tieid", r.p("tieid")))
				if (l.optString("userid").equals(r.p("userid")))
					return "-2";
			db.insert("likes", new JSONObject().put("tieid", Integer.parseInt(r.p("tieid"))).put("userid", Integer.parseInt(r.p("userid"))));
			return String.valueOf(db.where("likes", "tieid", r.p("tieid")).size());
		});
		// 跟贴：回复主贴（huiname、huifuuserid 为空）或回复某条回复
		s.acts.put("postGenTie", r -> {
			if (db.find("posts", "id", r.p("tieid")) == null || db.find("users", "id", r.p("userid")) == null || r.p("tiecontent").isEmpty())
				return "-1";
			JSONObject g = db.insert("replies", new JSONObject().put("id", nextTieId(db)).put("tieid", Integer.parseInt(r.p("tieid")))
					.put("userid", Integer.parseInt(r.p("userid"))).put("content", r.p("tiecontent")).put("addtime", Db.now())
					.put("huiname", r.p("huiname")).put("huifuuserid", r.p("huifuuserid")).put("read", 0));
			return String.valueOf(g.getInt("id"));
		});
		// 发主贴（multipart，/app/ 路径；图片 image[0..8]）
		s.acts.put("postZhuTie", r -> {
			if (db.find("boards", "id", r.p("tieclass")) == null || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			String pics = String.join("#", r.images);
			JSONObject p = db.insert("posts", new JSONObject().put("id", nextTieId(db)).put("boardId", Integer.parseInt(r.p("tieclass")))
					.put("userid", Integer.parseInt(r.p("userid"))).put("title", r.p("tietitle")).put("content", r.p("tiecontent"))
					.put("thumbs", pics).put("images", pics).put("addtime", Db.now()).put("tiestylt", 0));
			return String.valueOf(p.getInt("id"));
		});
		// 删除主贴（连同其回复和赞）或一条回复
		s.acts.put("gettiedelete", r -> {
			String id = r.p("tie_id");
			if (db.find("posts", "id", id) != null) {
				db.delete("posts", "id", id);
				db.delete("replies", "tieid", id);
				db.delete("likes", "tieid", id);
			} else if (!db.delete("replies", "id", id)) {
				return "-1";
			}
			return "1";
		});
		s.acts.put("getlishi", r -> {
			if (db.find("users", "id", r.p("userid")) == null)
				return "-1";
			return new JSONObject().put("nickname", AccountActs.nick(db, r.p("userid"))).put("headimage", AccountActs.head(db, r.p("userid")));
		});
		// 我的贴子
		s.acts.put("mycall", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject p : Db.page(Db.newest(db.where("posts", "userid", r.p("userid"))), r.i("pageNum", 0), PAGE)) {
				JSONObject board = db.find("boards", "id", p.opt("boardId"));
				a.put(new JSONObject().put("tietype", board == null ? "" : board.optString("bbstitle")).put("content", p.optString("content"))
						.put("tie_addtime", p.optString("addtime"))
						.put("regionname", board == null ? "" : CommunityActs.regionName(db, board.opt("regionId")))
						.put("thumbs", p.optString("thumbs")).put("headimage", AccountActs.head(db, p.opt("userid")))
						.put("praisecount", db.where("likes", "tieid", p.getInt("id")).size())
						.put("replycount", db.where("replies", "tieid", p.getInt("id")).size())
						.put("tie_id", p.getInt("id")).put("nickname", AccountActs.nick(db, p.opt("userid"))));
			}
			return a;
		});
		// 我收到的评论：读取即标为已读
		s.acts.put("receivedComments", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject g : Db.page(received(db, r.p("userid")), r.i("pageNum", 0), PAGE)) {
				g.put("read", 1);
				a.put(new JSONObject().put("faname", AccountActs.nick(db, g.opt("userid"))).put("content", g.optString("content"))
						.put("tie_addtime", g.optString("addtime")).put("headimage", AccountActs.head(db, g.opt("userid")))
						.put("zhutieid", g.optInt("tieid")).put("faid", g.optInt("userid")));
			}
			return a;
		});
		// 我发出的评论
		s.acts.put("fachuComments", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject g : Db.page(Db.newest(db.where("replies", "userid", r.p("userid"))), r.i("pageNum", 0), PAGE))
				a.put(new JSONObject().put("beihuiname", g.optString("huiname").isEmpty() ? JSONObject.NULL : g.optString("huiname"))
						.put("content", g.optString("content")).put("tie_addtime", g.optString("addtime"))
						.put("tie_id", g.getInt("id")).put("zhutieid", g.optInt("tieid")));
			return new JSONObject().put("headimage", AccountActs.head(db, r.p("userid"))).put("nickname", AccountActs.nick(db, r.p("userid")))
					.put("list", a);
		});
	}

	/** Posts and replies share ids: the next one after both. */
	static int nextTieId(Db db) {
		int max = 0;
		for (JSONObject o : db.rows("posts"))
			max = Math.max(max, o.optInt("id"));
		for (JSONObject o : db.rows("replies"))
			max = Math.max(max, o.optInt("id"));
		return max + 1;
	}

	/** Replies addressed to a user (by others), newest first. */
	static List<JSONObject> received(Db db, String userId) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject g : Db.newest(db.rows("replies"))) {
			if (g.optString("userid").equals(userId))
				continue;
			String to = g.optString("huifuuserid");
			if (to.isEmpty()) {
				JSONObject p = db.find("posts", "id", g.opt("tieid"));
				to = p == null ? "" : p.optString("userid");
			}
			if (to.equals(userId))
				l.add(g);
		}
		return l;
	}

	static int unreadReplies(Db db, String userId) {
		int n = 0;
		for (JSONObject g : received(db, userId))
			if (g.optInt("read") == 0)
				n++;
		return n;
	}
}
