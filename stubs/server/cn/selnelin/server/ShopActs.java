/*
 * STAND-IN server (see StubServer): the acts of shopping: stores, categories, goods, coupons, store news, likes, comments, orders, favourites, maps, store opening.
 * Tables: storeCategories {id, name, parent (0 = top)}, filters {id, kind (store|coupons|news), name, rule (new|hot|coupon|ongoing|comments)},
 * stores {id, userid, storeName, logo, tel, address, describe, metypeid, regionId, lon, lat, isweidian, storetype (0 store, 1 phone entry, 2 weidian),
 * url, status (1 audited), quantity (visits), callnumber}, goods {id, storeId, name, price, describe, image ('#'), show (1 on the shelf)},
 * coupons {id, storeId, title, due (yyyy-MM-dd), number (0 = unlimited), describe, image, stopped},
 * userCoupons {id, couponsId, userid, number, used}, news {id, storeId, content, image ('#'), addtime, quantity, likers [userid]},
 * comments {id, newsId, userid, content, addtime, unread}, orders {id, newsId, storeId, userid, content, addtime, keeperUnread, userUnread,
 * replies [{content, addtime, from (keeper|shopper)}]}, favourites {id, userid, storeId}.
 */
package cn.selnelin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ShopActs {
	static final int PAGE = 10;

	static void register(final StubServer s) {
		final Db db = s.db;

		// 首页: the region, its newest goods, notices, coupons and news
		s.acts.put("shouyezong", r -> {
			JSONObject g = db.find("regions", "id", r.p("Regionid"));
			if (g == null)
				return "-1";
			JSONObject o = new JSONObject().put("regionId", g.optInt("id")).put("regionName", g.optString("regionName"))
					.put("lng", g.optString("lng")).put("lat", g.optString("lat"));
			for (JSONObject b : db.where("belongs", "userid", r.p("userid")))
				if (b.optString("regionid").equals(g.optString("id")))
					o.put("belongss", 1);
			JSONArray shop = new JSONArray(), lines = new JSONArray(), coupons = new JSONArray(), news = new JSONArray();
			for (JSONObject gd : sift(db, "goods", "storeId", g.optString("id"), 0, 0, 0))
				if (gd.optInt("show") == 1 && shop.length() < 6)
					shop.put(new JSONObject().put("shop_id", gd.optInt("id")).put("shop_price", gd.optString("price")).put("thumb", first(gd.optString("image"))));
			for (JSONObject n : Db.newest(db.where("notices", "regionId", g.optString("id"))))
				if (lines.length() < 3)
					lines.put(new JSONObject().put("linesid", n.optInt("id")).put("linescontent", n.optString("title")).put("style", 1).put("linesthumb", n.optString("addr")));
			for (JSONObject c : sift(db, "coupons", "storeId", g.optString("id"), 0, 0, 0))
				if (!ended(c) && coupons.length() < 3)
					coupons.put(couponCard(db, c));
			for (JSONObject n : Db.page(sift(db, "news", "storeId", g.optString("id"), 0, 0, 0), 0, 3))
				news.put(newsCard(db, n));
			return o.put("shoplist", shop).put("headlines", lines).put("couponslist", coupons).put("newslist", news);
		});

		// 商家分类和筛选, with their version
		s.acts.put("storemerchant", r -> {
			int version = db.settings.optInt("storeLabelVersion");
			if (r.p("version").equals(String.valueOf(version)))
				return new JSONObject().put("update", 0);
			JSONArray metype = new JSONArray();
			for (JSONObject p : db.where("storeCategories", "parent", 0)) {
				JSONArray children = new JSONArray();
				for (JSONObject c : db.where("storeCategories", "parent", p.optInt("id")))
					children.put(new JSONObject().put("metypeid", c.optInt("id")).put("metypename", c.optString("name")));
				metype.put(new JSONObject().put("metypeids", p.optInt("id")).put("metypenames", p.optString("name")).put("metypearray", children));
			}
			JSONObject shuaxuan = new JSONObject();
			for (String kind : new String[] { "store", "coupons", "news" }) {
				JSONArray a = new JSONArray();
				for (JSONObject f : db.where("filters", "kind", kind))
					a.put(new JSONObject().put("shuaxuanid", f.optInt("id")).put("shuaxuanname", f.optString("name")));
				shuaxuan.put(kind, a);
			}
			return new JSONObject().put("update", 1).put("version", version).put("metype", metype).put("shuaxuan", shuaxuan);
		});

		s.acts.put("getstorelist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject st : Db.page(sift(db, "stores", null, r.p("Regionid"), r.i("style", 0), r.i("type", 0), r.i("smart", 0)), r.i("pageNum", 0), PAGE))
				a.put(storeCard(db, st));
			return a;
		});

		s.acts.put("couponslist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject c : Db.page(sift(db, "coupons", "storeId", r.p("regionid"), r.i("style", 0), r.i("type", 0), r.i("smart", 0)), r.i("pageNum", 0), PAGE))
				a.put(couponCard(db, c));
			return a;
		});

		s.acts.put("storecouponslist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject c : Db.page(Db.newest(db.where("coupons", "storeId", r.p("storeid"))), r.i("pageNum", 0), PAGE))
				a.put(couponCard(db, c));
			return a;
		});

		s.acts.put("shounewslist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject n : Db.page(sift(db, "news", "storeId", r.p("Regionid"), r.i("style", 0), r.i("type", 0), r.i("smart", 0)), r.i("pageNum", 0), PAGE))
				a.put(newsCard(db, n));
			return a;
		});

		s.acts.put("getStoreNamesearch", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject st : db.rows("stores"))
				if (st.optInt("storetype") != 1 && st.optString("storeName").contains(r.p("searchname")))
					a.put(new JSONObject().put("Storeid", st.optInt("id")).put("Storename", st.optString("storeName")).put("Storejian", st.optString("describe"))
							.put("Storeimage", st.optString("logo")).put("Storeurl", storeUrl(db, st)).put("storeuserid", st.optInt("userid")));
			return a;
		});

		// 卖场顶部资讯: the region's newest news with a picture
		s.acts.put("getNewsRegion", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject n : sift(db, "news", "storeId", r.p("regionid"), 0, 0, 0))
				if (!n.optString("image").isEmpty() && a.length() < 5) {
					JSONObject st = db.find("stores", "id", n.opt("storeId"));
					a.put(new JSONObject().put("NewsId", n.optInt("id")).put("NewsTitle", title(n)).put("NewsTime", n.optString("addtime"))
							.put("StoreURL", storeUrl(db, st)).put("storeID", st.optInt("id")).put("image", first(n.optString("image"))));
				}
			return a;
		});

		s.acts.put("getStyleStore", r -> {
			JSONArray a = new JSONArray();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject st : sift(db, "stores", null, r.p("regionid"), r.i("Stylestore", 0), 0, 0))
				if (st.optInt("storetype") == 0)
					l.add(st);
			for (JSONObject st : Db.page(l, r.i("pageNum", 0), PAGE)) {
				List<JSONObject> ns = Db.newest(db.where("news", "storeId", st.opt("id")));
				a.put(new JSONObject().put("storeId", st.optInt("id")).put("storeName", st.optString("storeName")).put("storeImage", st.optString("logo"))
						.put("storeNewsNum", ns.size()).put("NewNewsId", ns.isEmpty() ? 0 : ns.get(0).optInt("id")).put("url", storeUrl(db, st))
						.put("storeuserid", st.optInt("userid")));
			}
			return a;
		});

		// 商家主页: counts a visit
		s.acts.put("getStorezhuxin", r -> {
			JSONObject st = db.find("stores", "id", r.p("storeid"));
			if (st == null)
				return "-1";
			st.put("quantity", st.optInt("quantity") + 1);
			JSONObject o = new JSONObject().put("storeID", st.optInt("id")).put("storeLogo", st.optString("logo")).put("storeName", st.optString("storeName"))
					.put("storeBG", db.base + "img/storebg" + st.optInt("id") + ".png").put("storeIntro", st.optString("describe"))
					.put("storePhoneNum", st.optString("tel")).put("storeaddress", st.optString("address")).put("lon", num(st.optString("lon")))
					.put("lat", num(st.optString("lat"))).put("storeBigimage", st.optString("logo")).put("callnumber", st.optInt("callnumber"))
					.put("quantity", st.optInt("quantity")).put("collectscount", db.where("favourites", "storeId", st.optInt("id")).size());
			if (r.has("userid"))
				o.put("collect", favourite(db, r.p("userid"), st.optString("id")) == null ? 0 : 1);
			return o;
		});

		// 商家资讯: counts a view of each news shown
		s.acts.put("getStorezhunews", r -> {
			JSONObject st = db.find("stores", "id", r.p("storeid"));
			if (st == null)
				return "-1";
			JSONArray a = new JSONArray();
			for (JSONObject n : Db.page(Db.newest(db.where("news", "storeId", st.optInt("id"))), r.i("pageNum", 0), PAGE))
				a.put(newsCard(db, n.put("quantity", n.optInt("quantity") + 1)));
			return new JSONObject().put("storeLogo", st.optString("logo")).put("storeNew", a);
		});

		// 商家网页 (plain HTML)
		s.acts.put("getStorezhu", r -> {
			JSONObject st = db.find("stores", "id", r.p("storeid"));
			if (st == null)
				return "-1";
			StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + esc(st.optString("storeName")) + "</title></head><body>");
			b.append("<h1>" + esc(st.optString("storeName")) + "</h1><img src=\"" + st.optString("logo") + "\"/><p>" + esc(st.optString("describe")) + "</p>");
			b.append("<p>地址：" + esc(st.optString("address")) + "</p><p>电话：" + esc(st.optString("tel")) + "</p>");
			for (JSONObject n : Db.newest(db.where("news", "storeId", st.optInt("id"))))
				b.append("<p>" + n.optString("addtime") + " " + esc(n.optString("content")) + "</p>");
			return b.append("</body></html>").toString();
		});

		s.acts.put("getStore", r -> {
			JSONObject st = db.find("stores", "id", r.p("id"));
			if (st == null)
				return "-1";
			return new JSONObject().put("storeName", st.optString("storeName")).put("tel", st.optString("tel")).put("describe", st.optString("describe"))
					.put("address", st.optString("address")).put("storeImage", st.optString("logo")).put("metypeid", st.optInt("metypeid"))
					.put("regionid", st.optInt("regionId")).put("lon", st.optString("lon")).put("lat", st.optString("lat"))
					.put("isweidian", st.optInt("isweidian")).put("url", storeUrl(db, st));
		});

		// 开店/修改店铺 (multipart, the logo is image[0])
		s.acts.put("postShop", r -> {
			JSONObject st = r.p("storeid").isEmpty() ? new JSONObject() : db.find("stores", "id", r.p("storeid"));
			if (st == null || r.p("storeName").isEmpty() || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			int weidian = r.i("isweidian", 0);
			st.put("userid", r.i("userid", 0)).put("storeName", r.p("storeName")).put("tel", r.p("tel")).put("address", r.p("address"))
					.put("describe", r.p("describe")).put("isweidian", weidian).put("storetype", weidian == 1 ? 2 : 0).put("status", 1);
			// editing sends only what the keeper changed: an empty (or 0) field keeps the stored value
			for (String[] f : new String[][] { { "metypeid", "metypeid" }, { "regionid", "regionId" }, { "lon", "lon" }, { "lat", "lat" }, { "url", "url" } })
				if (!r.p(f[0]).isEmpty() && !"0".equals(r.p(f[0])) || !st.has(f[1]))
					st.put(f[1], f[1].endsWith("d") ? r.i(f[0], 0) : r.p(f[0]));
			if (!r.images.isEmpty())
				st.put("logo", r.images.get(0));
			if (!st.has("id"))
				db.insert("stores", st.put("quantity", 0).put("callnumber", 0));
			if (!st.has("logo"))
				st.put("logo", db.base + "img/store" + st.optInt("id") + ".png");
			return String.valueOf(st.optInt("id"));
		});

		// 我的店铺 with their unread comments and orders, and my unread orders
		s.acts.put("getmystroelist", r -> {
			int mine = 0;
			for (JSONObject o : db.where("orders", "userid", r.p("userid")))
				mine += o.optInt("userUnread");
			JSONArray a = new JSONArray();
			for (JSONObject st : db.where("stores", "userid", r.p("userid"))) {
				int ping = 0, orders = 0;
				for (JSONObject n : db.where("news", "storeId", st.optInt("id")))
					for (JSONObject c : db.where("comments", "newsId", n.optInt("id")))
						ping += c.optInt("unread");
				for (JSONObject o : db.where("orders", "storeId", st.optInt("id")))
					orders += o.optInt("keeperUnread");
				a.put(new JSONObject().put("storeId", st.optInt("id")).put("storeName", st.optString("storeName")).put("storeImage", st.optString("logo"))
						.put("storestyle", st.optInt("storetype")).put("storeurl", storeUrl(db, st)).put("pingcount", ping).put("dingdancount", orders)
						.put("status", st.optInt("status", 1)));
			}
			return new JSONObject().put("ddcountview", mine).put("myStore", a);
		});

		s.acts.put("getstoremap", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject st : db.where("stores", "regionId", r.p("regionid")))
				if (st.optInt("storetype") != 1)
					a.put(new JSONObject().put("storeID", st.optInt("id")).put("storeName", st.optString("storeName")).put("storeLon", num(st.optString("lon")))
							.put("storeLat", num(st.optString("lat"))).put("storetuxiang", st.optString("logo")));
			return new JSONObject().put("datastore", a);
		});

		s.acts.put("getstoremapinfo", r -> {
			JSONObject st = db.find("stores", "id", r.p("storeid"));
			if (st == null)
				return "-1";
			return new JSONObject().put("storeid", st.optInt("id")).put("storename", st.optString("storeName")).put("storedescribe", st.optString("describe"))
					.put("storetel", st.optString("tel")).put("storeURL", storeUrl(db, st)).put("storeuserid", st.optInt("userid"));
		});

		// 导入微店: a shop already imported from that link, else what the link itself names
		s.acts.put("getweidian", r -> {
			String url = r.p("url");
			if (url.isEmpty())
				return "-1";
			JSONObject st = db.find("stores", "url", url);
			if (st != null)
				return new JSONObject().put("stopname", st.optString("storeName")).put("shopimg", st.optString("logo")).put("shopdetail", st.optString("describe"));
			String key = url.replaceAll("[/?#]+$", "").replaceAll(".*[=/]", "");
			return new JSONObject().put("stopname", "微店" + key).put("shopimg", db.base + "img/weidian" + key + ".png").put("shopdetail", "来自" + url);
		});

		s.acts.put("addcallnumber", r -> {
			JSONObject st = db.find("stores", "id", r.p("storeid"));
			if (st == null)
				return "-1";
			st.put("callnumber", st.optInt("callnumber") + 1);
			return "1";
		});

		s.acts.put("collectionadd", r -> {
			if (db.find("stores", "id", r.p("storeid")) == null || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			if (favourite(db, r.p("userid"), r.p("storeid")) == null)
				db.insert("favourites", new JSONObject().put("userid", r.i("userid", 0)).put("storeId", r.i("storeid", 0)));
			return "1";
		});

		s.acts.put("collectiondel", r -> {
			JSONObject f = favourite(db, r.p("userid"), r.p("storeid"));
			if (f == null)
				return "-1";
			db.rows("favourites").remove(f);
			return "1";
		});

		s.acts.put("collectionlist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject f : Db.page(Db.newest(db.where("favourites", "userid", r.p("userid"))), r.i("pageNum", 0), PAGE)) {
				JSONObject st = db.find("stores", "id", f.opt("storeId"));
				if (st != null)
					a.put(storeCard(db, st));
			}
			return a;
		});

		// 商品: on the shelf (userstore_shoplist) or off it (down_shoplist)
		s.acts.put("userstore_shoplist", r -> goodsList(db, r, 1));
		s.acts.put("down_shoplist", r -> goodsList(db, r, 0));
		s.acts.put("shopup", r -> shelf(db, r, 1));
		s.acts.put("shopdown", r -> shelf(db, r, 0));

		s.acts.put("shop_view", r -> {
			JSONObject g = db.find("goods", "id", r.p("shop_id"));
			if (g == null)
				return "-1";
			JSONObject st = db.find("stores", "id", g.opt("storeId"));
			return new JSONObject().put("thumb", g.optString("image")).put("image", g.optString("image")).put("store_id", g.optInt("storeId"))
					.put("shop_price", g.optString("price")).put("shop_describe", g.optString("describe")).put("shop_name", g.optString("name"))
					.put("store_name", st == null ? "" : st.optString("storeName"));
		});

		s.acts.put("add_shop", r -> {
			if (db.find("stores", "id", r.p("store_id")) == null || r.p("shop_name").isEmpty())
				return "-1";
			return String.valueOf(db.insert("goods", new JSONObject().put("storeId", r.i("store_id", 0)).put("name", r.p("shop_name"))
					.put("price", r.p("shop_price")).put("describe", r.p("shop_describe")).put("image", String.join("#", r.images))
					.put("show", r.i("shop_show", 1))).optInt("id"));
		});

		s.acts.put("edit_shop", r -> {
			JSONObject g = db.find("goods", "id", r.p("shop_id"));
			if (g == null || r.p("shop_name").isEmpty())
				return "-1";
			g.put("name", r.p("shop_name")).put("price", r.p("shop_price")).put("describe", r.p("shop_describe"));
			if (!r.images.isEmpty())
				g.put("image", String.join("#", r.images));
			return "1";
		});

		s.acts.put("del_shop", r -> db.delete("goods", "id", r.p("shop_id")) ? "1" : "-1");

		// 优惠券
		s.acts.put("couponsAdd", r -> {
			if (db.find("stores", "id", r.p("storeid")) == null || r.p("couponsTitle").isEmpty())
				return "-1";
			String due = r.p("couponsDue");
			if (due.matches("\\d+"))
				due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(due) * (due.length() > 11 ? 1 : 1000)));
			return String.valueOf(db.insert("coupons", new JSONObject().put("storeId", r.i("storeid", 0)).put("title", r.p("couponsTitle")).put("due", due)
					.put("number", r.i("couponsNumber", 0)).put("describe", r.p("couponsDescribe"))
					.put("image", r.images.isEmpty() ? "" : r.images.get(0)).put("stopped", 0)).optInt("id"));
		});

		s.acts.put("stopcoupons", r -> {
			JSONObject c = db.find("coupons", "id", r.p("couponsid"));
			if (c == null)
				return "-1";
			c.put("stopped", 1);
			return "1";
		});

		// 领取: -2 already got, -3 ended, -4 none left
		s.acts.put("couponsReceive", r -> {
			JSONObject c = db.find("coupons", "id", r.p("couponsid"));
			if (c == null || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			List<JSONObject> got = db.where("userCoupons", "couponsId", c.optInt("id"));
			for (JSONObject u : got)
				if (u.optString("userid").equals(r.p("userid")))
					return "-2";
			if (ended(c))
				return "-3";
			if (c.optInt("number") > 0 && got.size() >= c.optInt("number"))
				return "-4";
			JSONObject u = db.insert("userCoupons", new JSONObject().put("couponsId", c.optInt("id")).put("userid", r.i("userid", 0)).put("used", 0));
			u.put("number", String.format("%03d%05d", c.optInt("id") % 1000, u.optInt("id")));
			return u.optString("number");
		});

		s.acts.put("usercouponslist", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject u : Db.page(Db.newest(db.where("userCoupons", "userid", r.p("userid"))), r.i("pageNum", 0), PAGE)) {
				JSONObject c = db.find("coupons", "id", u.opt("couponsId"));
				if (c == null)
					continue;
				JSONObject o = couponCard(db, c);
				o.remove("couponsid");
				a.put(o.put("couponsuserid", u.optInt("id")).put("couponsstyle", u.optInt("used") == 1 ? 1 : ended(c) ? 2 : 0));
			}
			return a;
		});

		s.acts.put("keepshoppercouponsShow", r -> {
			JSONObject c = db.find("coupons", "id", r.p("couponsid"));
			if (c == null)
				return "-1";
			int did = 0;
			List<JSONObject> got = db.where("userCoupons", "couponsId", c.optInt("id"));
			for (JSONObject u : got)
				did += u.optInt("used");
			return new JSONObject().put("couponsimage", c.optString("image")).put("couponsdescribe", c.optString("describe")).put("allcount", got.size()).put("didcount", did);
		});

		s.acts.put("usershopcouponsshow", r -> {
			JSONObject c = db.find("coupons", "id", r.p("couponsid"));
			if (c == null)
				return "-1";
			int mine = 2;
			for (JSONObject u : db.where("userCoupons", "couponsId", c.optInt("id")))
				if (u.optString("userid").equals(r.p("userid")))
					mine = 1;
			return new JSONObject().put("couponsimage", c.optString("image")).put("couponsdescribe", c.optString("describe")).put("usercoupons", mine);
		});

		s.acts.put("couponsShow", r -> {
			JSONObject u = db.find("userCoupons", "id", r.p("couponsuserid"));
			JSONObject c = u == null ? null : db.find("coupons", "id", u.opt("couponsId"));
			if (c == null)
				return "-1";
			JSONObject st = db.find("stores", "id", c.opt("storeId"));
			return new JSONObject().put("couponsimage", c.optString("image")).put("couponsdescribe", c.optString("describe"))
					.put("storename", st == null ? "" : st.optString("storeName")).put("couponsUsernumber", u.optString("number"));
		});

		// 验券: -2 another store's coupon, -3 ended, -4 wrong number, -5 already used; success marks it used
		s.acts.put("couponsing", r -> {
			if (r.p("storeid").isEmpty())
				return "-1";
			JSONObject u = db.find("userCoupons", "number", r.p("couponsUsernumber").replace("APPLIFE:", ""));
			JSONObject c = u == null ? null : db.find("coupons", "id", u.opt("couponsId"));
			if (c == null)
				return "-4";
			if (!c.optString("storeId").equals(r.p("storeid")))
				return "-2";
			if (ended(c))
				return "-3";
			if (u.optInt("used") == 1)
				return "-5";
			u.put("used", 1);
			return "1";
		});

		// 资讯: publish, like, comments
		s.acts.put("postnews", r -> {
			if (db.find("stores", "id", r.p("storeid")) == null || r.p("content").isEmpty() && r.images.isEmpty())
				return "-1";
			return String.valueOf(db.insert("news", new JSONObject().put("storeId", r.i("storeid", 0)).put("content", r.p("content"))
					.put("image", String.join("#", r.images)).put("addtime", Db.now()).put("quantity", 0).put("likers", new JSONArray())).optInt("id"));
		});

		s.acts.put("postZan", r -> {
			JSONObject n = db.find("news", "id", r.p("newsid"));
			if (n == null || r.p("userid").isEmpty())
				return "-1";
			JSONArray likers = n.optJSONArray("likers");
			if (likers == null)
				n.put("likers", likers = new JSONArray());
			for (int i = 0; i < likers.length(); i++)
				if (likers.optString(i).equals(r.p("userid")))
					return "-2";
			likers.put(r.i("userid", 0));
			return String.valueOf(likers.length());
		});

		// 评论列表; the storekeeper reading it marks them read
		s.acts.put("getPingList", r -> {
			JSONObject n = db.find("news", "id", r.p("newsid"));
			if (n == null)
				return "-1";
			JSONObject st = db.find("stores", "id", n.opt("storeId"));
			List<JSONObject> l = Db.newest(db.where("comments", "newsId", n.optInt("id")));
			JSONArray a = new JSONArray();
			for (JSONObject c : l)
				if (st != null && st.optString("userid").equals(r.p("userid")))
					c.put("unread", 0);
			for (JSONObject c : Db.page(l, r.i("pageNum", 0), PAGE)) {
				JSONObject u = db.find("users", "id", c.opt("userid"));
				a.put(new JSONObject().put("pingid", c.optInt("id")).put("newsid", c.optInt("newsId")).put("userid", c.optLong("userid"))
						.put("uname", u == null ? "" : u.optString("nickname")).put("pingcontent", c.optString("content"))
						.put("pingaddtime", c.optString("addtime")).put("uidhead", u == null ? "" : u.optString("head")));
			}
			return a;
		});

		s.acts.put("postPing", r -> {
			JSONObject n = db.find("news", "id", r.p("newsid"));
			JSONObject st = n == null ? null : db.find("stores", "id", n.opt("storeId"));
			if (st == null || r.p("content").isEmpty() || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			return String.valueOf(db.insert("comments", new JSONObject().put("newsId", n.optInt("id")).put("userid", r.i("userid", 0)).put("content", r.p("content"))
					.put("addtime", Db.now()).put("unread", st.optString("userid").equals(r.p("userid")) ? 0 : 1)).optInt("id"));
		});

		// 订单: a shopper's order on a news item, and its conversation
		s.acts.put("userstoremessgin", r -> {
			JSONObject n = db.find("news", "id", r.p("newid"));
			if (n == null || r.p("content").isEmpty() || db.find("users", "id", r.p("userid")) == null)
				return "-1";
			return String.valueOf(db.insert("orders", new JSONObject().put("newsId", n.optInt("id")).put("storeId", n.optInt("storeId")).put("userid", r.i("userid", 0))
					.put("content", r.p("content")).put("addtime", Db.now()).put("keeperUnread", 1).put("userUnread", 0).put("replies", new JSONArray())).optInt("id"));
		});

		// Fentype=2: the user's order on newsid; Fentype=1: the order usxinid. type 1 = the shopper reads, 2 = the storekeeper reads
		s.acts.put("showmessgin", r -> {
			JSONObject o = null;
			if (r.p("Fentype").equals("1"))
				o = db.find("orders", "id", r.p("usxinid"));
			else
				for (JSONObject x : db.where("orders", "newsId", r.p("newsid")))
					if (x.optString("userid").equals(r.p("userid")))
						o = x;
			if (o == null)
				return new JSONObject().put("onlyone", -1);
			o.put(r.p("type").equals("2") ? "keeperUnread" : "userUnread", 0);
			JSONObject u = db.find("users", "id", o.opt("userid")), st = db.find("stores", "id", o.opt("storeId"));
			List<JSONObject> replies = new ArrayList<JSONObject>();
			for (int i = 0; i < o.getJSONArray("replies").length(); i++)
				replies.add(o.getJSONArray("replies").getJSONObject(i));
			JSONArray list = new JSONArray();
			for (JSONObject x : Db.page(replies, r.i("pageNum", 0), PAGE)) {
				boolean keeper = x.optString("from").equals("keeper");
				list.put(new JSONObject().put("content", x.optString("content")).put("addtime", x.optString("addtime"))
						.put("faxin", keeper ? st.optString("storeName") : u.optString("nickname")).put("images", keeper ? st.optString("logo") : u.optString("head")));
			}
			return new JSONObject().put("onlyone", 1).put("faname", u.optString("nickname")).put("headimage", u.optString("head")).put("content", o.optString("content"))
					.put("addtime", o.optString("addtime")).put("fa_id", o.optInt("userid")).put("shou_id", st.optInt("userid")).put("zhu_id", o.optInt("id"))
					.put("storeid", o.optString("storeId")).put("list", list);
		});

		// typemessgin 1: the storekeeper writes to the shopper; 2: the shopper writes to the storekeeper
		s.acts.put("huifumessgin", r -> {
			JSONObject o = db.find("orders", "id", r.p("zhuxinid"));
			if (o == null || r.p("content").isEmpty())
				return "-1";
			boolean keeper = r.p("typemessgin").equals("1");
			o.getJSONArray("replies").put(new JSONObject().put("content", r.p("content")).put("addtime", Db.now()).put("from", keeper ? "keeper" : "shopper"));
			o.put(keeper ? "userUnread" : "keeperUnread", 1);
			return "1";
		});

		s.acts.put("usermessginlist", r -> orderList(db, Db.newest(db.where("orders", "userid", r.p("userid"))), r, "userUnread"));
		s.acts.put("storemessginlist", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : Db.newest(db.where("orders", "newsId", r.p("newsid"))))
				if (r.p("storeid").isEmpty() || o.optString("storeId").equals(r.p("storeid")))
					l.add(o);
			return orderList(db, l, r, "keeperUnread");
		});
	}

	/** Rows of stores (storeKey null) or of a table whose storeKey names a store, in a region ("" = any) and category (0 = any), cut or sorted by the filter smart. */
	static List<JSONObject> sift(Db db, String table, String storeKey, String region, int style, int type, int smart) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : db.rows(table)) {
			JSONObject st = storeKey == null ? o : db.find("stores", "id", o.opt(storeKey));
			if (st == null || !region.isEmpty() && !region.equals(st.optString("regionId")))
				continue;
			JSONObject cat = db.find("storeCategories", "id", st.opt("metypeid"));
			if (type != 0 && st.optInt("metypeid") != type || style != 0 && (cat == null || cat.optInt("parent") != style))
				continue;
			out.add(o);
		}
		JSONObject f = db.find("filters", "id", smart);
		final String rule = f != null ? f.optString("rule") : table.equals("stores") ? "" : "new";
		if (rule.equals("coupon"))
			out.removeIf(o -> !couponOn(db, o.opt("id")));
		else if (rule.equals("ongoing"))
			out.removeIf(o -> ended(o));
		else if (!rule.isEmpty())
			out.sort((a, b) -> rank(db, table, b, rule) - rank(db, table, a, rule));
		return out;
	}

	static int rank(Db db, String table, JSONObject o, String rule) {
		if (rule.equals("comments"))
			return db.where("comments", "newsId", o.opt("id")).size();
		if (!rule.equals("hot"))
			return o.optInt("id");
		if (table.equals("news"))
			return o.optJSONArray("likers") == null ? 0 : o.optJSONArray("likers").length();
		return table.equals("coupons") ? db.where("userCoupons", "couponsId", o.opt("id")).size() : o.optInt("quantity");
	}

	/** A coupon is over when stopped or past its day. */
	static boolean ended(JSONObject c) {
		return c.optInt("stopped") == 1 || c.optString("due").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
	}

	static boolean couponOn(Db db, Object storeId) {
		for (JSONObject c : db.where("coupons", "storeId", storeId))
			if (!ended(c))
				return true;
		return false;
	}

	static JSONObject favourite(Db db, String userid, String storeId) {
		for (JSONObject f : db.where("favourites", "userid", userid))
			if (f.optString("storeId").equals(storeId))
				return f;
		return null;
	}

	/** A store's page: a weidian's own link, else getStorezhu. */
	static String storeUrl(Db db, JSONObject st) {
		if (st.optInt("storetype") == 2 && !st.optString("url").isEmpty())
			return st.optString("url");
		return db.base + AccountActs.PORT + "getStorezhu&storeid=" + st.optInt("id");
	}

	static String first(String pictures) {
		return pictures.split("#")[0];
	}

	static String num(String v) {
		return v.isEmpty() ? "0" : v;
	}

	static String title(JSONObject news) {
		String c = news.optString("content");
		return c.length() > 20 ? c.substring(0, 20) : c;
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A store list row: a store card (storetype 0/2) or a phone entry (1). */
	static JSONObject storeCard(Db db, JSONObject st) throws Exception {
		int type = st.optInt("storetype");
		JSONObject o = new JSONObject().put("storetype", type).put("storeid", st.optInt("id")).put("storename", st.optString("storeName"));
		if (type == 1)
			return o.put("tel", st.optString("tel")).put("address", st.optString("address")).put("callnumber", st.optInt("callnumber"));
		List<JSONObject> ns = Db.newest(db.where("news", "storeId", st.optInt("id")));
		JSONObject cat = db.find("storeCategories", "id", st.opt("metypeid"));
		o.put("storestyle", type).put("thumb", st.optString("logo")).put("couponsonce", couponOn(db, st.optInt("id")) ? "1" : "0")
				.put("Newscontent", ns.isEmpty() ? "" : ns.get(0).optString("content")).put("quantity", st.optInt("quantity"))
				.put("storeuserid", st.optInt("userid")).put("metypename", cat == null ? JSONObject.NULL : cat.optString("name")).put("url", storeUrl(db, st));
		JSONArray shop = new JSONArray();
		for (JSONObject g : Db.newest(db.where("goods", "storeId", st.optInt("id"))))
			if (g.optInt("show") == 1 && shop.length() < 3)
				shop.put(new JSONObject().put("shop_price", g.optString("price")).put("thumb", first(g.optString("image"))));
		if (shop.length() > 0)
			o.put("shoplist", shop);
		return o;
	}

	/** A news row, with what every news list reads (store news, the shopping feed, the home page). */
	static JSONObject newsCard(Db db, JSONObject n) throws Exception {
		JSONObject st = db.find("stores", "id", n.opt("storeId"));
		List<JSONObject> orders = db.where("orders", "newsId", n.optInt("id")), comments = db.where("comments", "newsId", n.optInt("id"));
		int unreadOrders = 0, unreadComments = 0;
		for (JSONObject o : orders)
			unreadOrders += o.optInt("keeperUnread");
		for (JSONObject c : comments)
			unreadComments += c.optInt("unread");
		JSONArray likers = n.optJSONArray("likers");
		return new JSONObject().put("newID", n.optInt("id")).put("newTitle", title(n)).put("newContent", n.optString("content")).put("newURL", storeUrl(db, st))
				.put("praiseCount", likers == null ? 0 : likers.length()).put("commentCount", comments.size()).put("thumb", n.optString("image"))
				.put("image", n.optString("image")).put("newsThumb", first(n.optString("image"))).put("weiuscount", unreadOrders).put("ncount", unreadComments)
				.put("zonguscount", orders.size()).put("addtime", n.optString("addtime")).put("quantity", n.opt("quantity")).put("storeid", st.optInt("id"))
				.put("storeLogo", st.optString("logo")).put("storeName", st.optString("storeName")).put("storename", st.optString("storeName"))
				.put("storeuserid", st.optInt("userid"));
	}

	/** A coupon row: couponsstyle 1 = going on, 0 = over; couponscount = how many took it. */
	static JSONObject couponCard(Db db, JSONObject c) throws Exception {
		JSONObject st = db.find("stores", "id", c.opt("storeId"));
		return new JSONObject().put("couponsid", c.optInt("id")).put("couponsstyle", ended(c) ? 0 : 1)
				.put("couponscount", db.where("userCoupons", "couponsId", c.optInt("id")).size()).put("couponsthumb", c.optString("image"))
				.put("couponstitle", c.optString("title")).put("couponsnumber", c.optInt("number")).put("storename", st == null ? "" : st.optString("storeName"))
				.put("couponsdue", c.optString("due"));
	}

	static JSONArray goodsList(Db db, StubServer.Req r, int show) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject g : Db.newest(db.where("goods", "storeId", r.p("storeid"))))
			if (g.optInt("show") == show)
				l.add(g);
		JSONArray a = new JSONArray();
		for (JSONObject g : Db.page(l, r.i("pageNum", 0), r.i("listRows", PAGE)))
			a.put(new JSONObject().put("shop_name", g.optString("name")).put("shop_price", g.optString("price")).put("thumb", first(g.optString("image")))
					.put("shop_id", g.optInt("id")).put("shop_describe", g.optString("describe")));
		return a;
	}

	static String shelf(Db db, StubServer.Req r, int show) throws Exception {
		JSONObject g = db.find("goods", "id", r.p("shop_id"));
		if (g == null)
			return "-1";
		g.put("show", show);
		return "1";
	}

	/** Order rows; weidu is the reader's unread flag (userUnread or keeperUnread). */
	static JSONArray orderList(Db db, List<JSONObject> orders, StubServer.Req r, String unread) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : Db.page(orders, r.i("pageNum", 0), PAGE)) {
			JSONObject u = db.find("users", "id", o.opt("userid")), st = db.find("stores", "id", o.opt("storeId")), n = db.find("news", "id", o.opt("newsId"));
			a.put(new JSONObject().put("usxinid", o.optInt("id")).put("content", o.optString("content")).put("addtime", o.optString("addtime"))
					.put("faname", u == null ? "" : u.optString("nickname")).put("headimage", u == null ? "" : u.optString("head"))
					.put("shouname", st == null ? "" : st.optString("storeName")).put("weidu", o.optInt(unread))
					.put("newscontent", n == null ? JSONObject.NULL : n.optString("content")).put("newsid", o.optInt("newsId")));
		}
		return a;
	}
}
