/*
 * The chat server's gifts (REST 1012-21-*): the catalogue, each user's score (points), the gifts
 * each user holds (received, until exchanged for points) and the record of every gift given.
 * Sending costs the sender the gift's price; exchanging turns every held gift into its price in
 * points. Replies follow GiftProcessResult (code 0 ok / 1 score too low / 2 no such gift or user /
 * 3 nothing to exchange, score after, amount moved) and the string rows of PROTOCOL.md.
 */
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class Gifts {
	private static final int CODE_OK = 0;
	private static final int CODE_SCORE_NOT_ENOUGH = 1;
	private static final int CODE_NO_SUCH = 2;
	private static final int CODE_NOTHING_TO_EXCHANGE = 3;

	/** Score of a user who never had one. */
	static final int START_SCORE = 100;

	/** Catalogue rows: gift_ident, gift_name, price, res_drawable_id, res_dialogue. */
	private static final String[][] CATALOGUE = {
		{ "rose", "Rose", "1", "gifts_1", "A rose for you" },
		{ "coffee", "Coffee", "3", "gifts_2", "Let us have a coffee" },
		{ "cake", "Cake", "5", "gifts_3", "Something sweet for you" },
		{ "bear", "Teddy bear", "10", "gifts_4", "A hug from me" },
		{ "ring", "Ring", "20", "gifts_5", "You are special" },
		{ "car", "Sports car", "50", "gifts_6", "Let us go for a ride" },
		{ "yacht", "Yacht", "80", "gifts_7", "Sail away with me" },
		{ "castle", "Castle", "99", "gifts_8", "A castle for you" },
	};

	private final Store store;

	Gifts(Store store) {
		this.store = store;
	}

	private static String[] gift(String ident) {
		for (String[] g : CATALOGUE)
			if (g[0].equals(ident))
				return g;
		return null;
	}

	/** Caller holds the store. */
	private int scoreOf(String uid) {
		Integer s = store.s.scores.get(uid);
		return s == null ? START_SCORE : s;
	}

	private static String result(int code, int score, int amount) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("score", score);
		o.addProperty("amount", amount);
		return Json.COMPACT.toJson(o);
	}

	/** 1012-21-7 {user_uid} → "<score>". */
	String score(JsonObject o) {
		synchronized (store) {
			return String.valueOf(scoreOf(Json.str(o, "user_uid")));
		}
	}

	/** 1012-21-8 {src_uid, dest_uid, gift_ident}. */
	String give(JsonObject o) {
		String src = Json.str(o, "src_uid");
		String dest = Json.str(o, "dest_uid");
		String[] g = gift(Json.str(o, "gift_ident"));
		synchronized (store) {
			if (g == null || store.user(src) == null || store.user(dest) == null || src.equals(dest))
				return result(CODE_NO_SUCH, store.user(src) == null ? 0 : scoreOf(src), 0);
			int price = Integer.parseInt(g[2]);
			int score = scoreOf(src);
			if (score < price)
				return result(CODE_SCORE_NOT_ENOUGH, score, 0);
			store.s.scores.put(src, score - price);
			Map<String, Integer> held = store.s.giftsHeld.computeIfAbsent(dest, k -> new LinkedHashMap<>());
			held.merge(g[0], 1, Integer::sum);
			Store.GiftRecord r = new Store.GiftRecord();
			r.giftIdent = g[0];
			r.fromUid = src;
			r.toUid = dest;
			r.time = System.currentTimeMillis();
			store.s.giftHistory.add(r);
			store.save();
			return result(CODE_OK, score - price, price);
		}
	}

	/** 1012-21-9 {src_uid}: every held gift becomes its price in points. */
	String exchange(JsonObject o) {
		String uid = Json.str(o, "src_uid");
		synchronized (store) {
			if (store.user(uid) == null)
				return result(CODE_NO_SUCH, 0, 0);
			Map<String, Integer> held = store.s.giftsHeld.get(uid);
			int amount = 0;
			if (held != null) {
				for (Map.Entry<String, Integer> e : held.entrySet()) {
					String[] g = gift(e.getKey());
					if (g != null)
						amount += Integer.parseInt(g[2]) * e.getValue();
				}
			}
			int score = scoreOf(uid);
			if (held == null || held.isEmpty())
				return result(CODE_NOTHING_TO_EXCHANGE, score, 0);
			store.s.giftsHeld.remove(uid);
			store.s.scores.put(uid, score + amount);
			store.save();
			return result(CODE_OK, score + amount, amount);
		}
	}

	/** 1012-21-22 {local_uid, gif_ident}: gifts given or received by the user (only that gift unless blank), newest first. */
	String history(JsonObject o) {
		String uid = Json.str(o, "local_uid");
		String ident = Json.str(o, "gif_ident");
		JsonArray a = new JsonArray();
		if (uid == null)
			return Json.COMPACT.toJson(a);
		synchronized (store) {
			for (int i = store.s.giftHistory.size() - 1; i >= 0; i--) {
				Store.GiftRecord r = store.s.giftHistory.get(i);
				if ((!Json.blank(ident) && !ident.equals(r.giftIdent)) || !(uid.equals(r.fromUid) || uid.equals(r.toUid)))
					continue;
				String[] g = gift(r.giftIdent);
				Store.User from = store.user(r.fromUid);
				Store.User to = store.user(r.toUid);
				JsonArray row = new JsonArray();
				row.add(r.giftIdent);
				row.add(g == null ? r.giftIdent : g[1]);
				row.add(r.fromUid);
				row.add(from == null ? r.fromUid : from.nickname);
				row.add(r.toUid);
				row.add(to == null ? r.toUid : to.nickname);
				row.add(String.valueOf(r.time));
				a.add(row);
			}
		}
		return Json.COMPACT.toJson(a);
	}

	/** 1012-21-23 {local_uid}: rows gift_ident, gift_name, price, res_drawable_id, quantity. */
	String held(JsonObject o) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			Map<String, Integer> held = store.s.giftsHeld.get(Json.str(o, "local_uid"));
			if (held != null) {
				for (Map.Entry<String, Integer> e : held.entrySet()) {
					String[] g = gift(e.getKey());
					if (g == null)
						continue;
					JsonArray row = new JsonArray();
					row.add(g[0]);
					row.add(g[1]);
					row.add(g[2]);
					row.add(g[3]);
					row.add(String.valueOf(e.getValue()));
					a.add(row);
				}
			}
		}
		return Json.COMPACT.toJson(a);
	}

	/** 1012-21-24: the catalogue rows. */
	String catalogue() {
		JsonArray a = new JsonArray();
		for (String[] g : CATALOGUE) {
			JsonArray row = new JsonArray();
			for (String v : g)
				row.add(v);
			a.add(row);
		}
		return Json.COMPACT.toJson(a);
	}
}
