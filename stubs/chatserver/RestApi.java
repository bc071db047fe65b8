/*
 * The chat server's REST calls (POST /rest_post): reads the app's DataFromClient JSON, picks the
 * call by processorId-jobDispatchId-actionId and answers {"success","code","returnValue"} where
 * returnValue is a JSON string (nested JSON double-encoded) or null. Business refusals are success
 * with a code string, as the app expects (P2 §2). Account, friend, group and profile calls change
 * the Store; group calls also send the IM notices 46–51 through ImServer.
 */
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class RestApi {
	static final String APP_KEY = "selsatec-chat-android";
	private static final long SMS_VALID_MS = 10 * 60 * 1000;
	private static final int RANDOM_FIND_MAX = 30;
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** A business refusal sent as success=false with this text as returnValue. */
	static final class Refused extends RuntimeException {
		Refused(String msg) {
			super(msg);
		}
	}

	private static final class SmsCode {
		final String code;
		final long time;

		SmsCode(String code, long time) {
			this.code = code;
			this.time = time;
		}
	}

	private final Store store;
	private final ImServer im;
	private final FileStore files;
	private final Gifts gifts;
	private final ServerLog log;
	private final String rootUrl;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, SmsCode> smsCodes = new ConcurrentHashMap<>();

	RestApi(Store store, ImServer im, FileStore files, Gifts gifts, ServerLog log, String rootUrl) {
		this.store = store;
		this.im = im;
		this.files = files;
		this.gifts = gifts;
		this.log = log;
		this.rootUrl = rootUrl;
	}

	/** One request (DataFromClient JSON) → the reply (DataFromServer JSON). */
	String handle(String requestJson) {
		JsonObject req = Json.object(requestJson);
		if (req == null)
			return reply(false, "not a DataFromClient JSON object");
		int p = Json.integer(req, "processorId", -9999999);
		int j = Json.integer(req, "jobDispatchId", -9999999);
		int a = Json.integer(req, "actionId", -9999999);
		String nd = Json.str(req, "newData");
		String id = p + "-" + j + "-" + a;
		try {
			String rv = dispatch(p, j, a, nd);
			return reply(true, rv);
		} catch (Refused e) {
			log.info("REST " + id + " refused: " + e.getMessage());
			return reply(false, e.getMessage());
		} catch (RuntimeException e) {
			log.warn("REST " + id + " failed", e);
			return reply(false, "server error: " + e);
		}
	}

	private static String reply(boolean success, String returnValue) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		o.addProperty("code", 0);
		o.addProperty("returnValue", returnValue);
		return Json.GSON.toJson(o);
	}

	private String dispatch(int p, int j, int a, String nd) {
		if (p == 1009)
			return login(nd);
		if (p == -2)
			return logout(nd);
		if (p == 1010)
			return Json.COMPACT.toJson(updateInfo(nd));
		switch (p + "-" + j + "-" + a) {
			case "1008-1-27": return getSms(obj(nd));
			case "1008-1-7": return register(obj(nd));
			case "1008-1-8": return changeBaseInfo(obj(nd));
			case "1008-1-9": return changePassword(obj(nd));
			case "1008-1-22": return changeProfileText(obj(nd), "whats_up");
			case "1008-1-24": return changeProfileText(obj(nd), "user_desc");
			case "1008-2-7": return roster(nd);
			case "1008-2-8": return changeRemark(obj(nd));
			case "1008-3-7": return inviteByMail(obj(nd));
			case "1008-3-8": return userInfo(obj(nd));
			case "1008-3-9": return forgotPassword(nd);
			case "1008-3-23": return randomUsers(obj(nd));
			case "1008-4-7": return pendingFriendRequests(nd);
			case "1008-4-8": return offlineMessages(obj(nd));
			case "1008-5-7": return deleteFriend(obj(nd));
			case "1008-10-7": return deleteProfileBinary(obj(nd));
			case "1008-10-8": return profileBinaryCounts(obj(nd));
			case "1008-10-9": return profileBinaries(obj(nd));
			case "1008-10-22": return photoPreview(obj(nd));
			case "1012-21-7": return gifts.score(obj(nd));
			case "1012-21-8": return gifts.give(obj(nd));
			case "1012-21-9": return gifts.exchange(obj(nd));
			case "1012-21-22": return gifts.history(obj(nd));
			case "1012-21-23": return gifts.held(obj(nd));
			case "1012-21-24": return gifts.catalogue();
			case "1015-23-7": return files.bigFileInfo(obj(nd));
			case "1016-24-7": return createGroup(obj(nd));
			case "1016-24-8": return renameGroup(obj(nd));
			case "1016-24-9": return changeNicknameInGroup(obj(nd));
			case "1016-24-22": return changeGroupNotice(obj(nd));
			case "1016-24-23": return removeMembers(obj(nd));
			case "1016-24-24": return addMembers(obj(nd));
			case "1016-24-25": return transferGroup(obj(nd));
			case "1016-24-26": return dismissGroup(obj(nd));
			case "1016-25-7": return groupsOf(nd);
			case "1016-25-8": return groupInfo(obj(nd));
			case "1016-25-9": return groupMembers(nd);
			default:
				throw new Refused("unknown call " + p + "-" + j + "-" + a);
		}
	}

	private static JsonObject obj(String nd) {
		JsonObject o = Json.object(nd);
		if (o == null)
			throw new Refused("newData is not a JSON object");
		return o;
	}

	private Store.User userOrRefuse(String uid) {
		Store.User u = store.user(uid);
		if (u == null)
			throw new Refused("no user " + uid);
		return u;
	}

	private Store.Group groupOrRefuse(String gid) {
		Store.Group g = store.group(gid);
		if (g == null)
			throw new Refused("no group " + gid);
		return g;
	}

	private static String json(JsonElement e) {
		return Json.COMPACT.toJson(e);
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	// ---- login / logout / update -------------------------------------------------------------

	/** AutoUpdateInfoFromServer: an update exists when dataDir/apk holds <versionCode>.apk above the client's. */
	private JsonObject updateInfo(String clientVersion) {
		int current = 0;
		try {
			current = Integer.parseInt(trim(clientVersion));
		} catch (RuntimeException ignored) {
		}
		File apk = files.latestApk();
		int latest = apk == null ? current : Integer.parseInt(apk.getName().replace(".apk", ""));
		JsonObject o = new JsonObject();
		o.addProperty("needUpdate", apk != null && latest > current);
		o.addProperty("latestClientAPKVercionCode", latest);
		o.addProperty("latestClientAPKFileSize", apk == null ? 0 : apk.length());
		o.addProperty("latestClientAPKURL", apk == null ? null : rootUrl + "/apk/" + apk.getName());
		return o;
	}

	private String login(String nd) {
		JsonObject li = obj(nd);
		String clientVersion = Json.str(li, "clientVersion");
		if (!APP_KEY.equals(Json.str(li, "appKey")))
			return loginFailed("-1", clientVersion);
		String name = trim(Json.str(li, "loginName"));
		String psw = Json.str(li, "loginPsw");
		String crypt = Json.str(li, "loginPswCrypt");
		synchronized (store) {
			Store.User u;
			if ("1".equals(Json.str(li, "loginType"))) {
				if (name == null || !PHONE.matcher(name).matches())
					return loginFailed("-2", clientVersion);
				u = store.userByPhone(name);
				if (u == null)
					return loginFailed("-4", clientVersion);
				if (!takeSms(name, trim(psw)))
					return loginFailed("-3", clientVersion);
			} else {
				if (name != null && name.contains("@")) {
					if (!MAIL.matcher(name).matches())
						return loginFailed("-5", clientVersion);
					u = store.userByMail(name);
				} else {
					u = store.user(name);
					if (u == null)
						u = store.userByPhone(name);
				}
				boolean ok = u != null
						&& ((!Json.blank(psw) && Store.pswHash(u.uid, psw).equals(u.pswHash))
							|| (!Json.blank(crypt) && crypt.equals(u.pswHash)));
				// no such account and wrong password get the same answer
				if (!ok)
					return loginFailed("-6", clientVersion);
			}
			u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			u.latestLoginTime = System.currentTimeMillis();
			store.save();
			log.info("REST login of " + u.uid);
			JsonObject r = new JsonObject();
			r.add("update_info", updateInfo(clientVersion));
			r.add("authed_info", store.userEntity(u, u.uid, true));
			return json(r);
		}
	}

	private String loginFailed(String code, String clientVersion) {
		JsonObject r = new JsonObject();
		r.add("update_info", updateInfo(clientVersion));
		r.addProperty("authed_code", code);
		return json(r);
	}

	/** REST logout: the login token stops being valid (the IM logout follows on its own link). */
	private String logout(String nd) {
		JsonObject o = obj(nd);
		synchronized (store) {
			Store.User u = store.user(Json.str(o, "uid"));
			if (u != null) {
				u.token = null;
				store.save();
				log.info("REST logout of " + u.uid);
			}
		}
		return "1";
	}

	// ---- SMS / register / account ------------------------------------------------------------

	/** No SMS can be sent: the code is kept per phone and written to the server log. */
	private String getSms(JsonObject o) {
		String phone = trim(Json.str(o, "phone_num"));
		String biz = Json.str(o, "biz_type");
		JsonObject r = new JsonObject();
		if (phone == null || !PHONE.matcher(phone).matches()) {
			r.addProperty("code", "-3");
			r.addProperty("desc", "invalid phone number");
			return json(r);
		}
		boolean registered;
		synchronized (store) {
			registered = store.userByPhone(phone) != null;
		}
		if ("0".equals(biz) && !registered) {
			r.addProperty("code", "-2");
			r.addProperty("desc", "phone not registered");
		} else if ("1".equals(biz) && registered) {
			r.addProperty("code", "-1");
			r.addProperty("desc", "phone already registered");
		} else {
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone, new SmsCode(code, System.currentTimeMillis()));
			log.info("SMS code " + code + " for phone " + phone + " (biz " + biz + ")");
			r.addProperty("code", "1");
			r.addProperty("desc", "sent");
		}
		return json(r);
	}

	private boolean smsMatches(String phone, String code) {
		SmsCode c = phone == null ? null : smsCodes.get(phone);
		return c != null && code != null && c.code.equals(code) && System.currentTimeMillis() - c.time < SMS_VALID_MS;
	}

	/** Checks and uses up the phone's code. */
	private boolean takeSms(String phone, String code) {
		if (!smsMatches(phone, code))
			return false;
		smsCodes.remove(phone);
		return true;
	}

	private String register(JsonObject o) {
		boolean needPhone = "true".equals(Json.str(o, "neadPhone"));
		String phone = trim(Json.str(o, "phoneNum"));
		String sms = trim(Json.str(o, "phoneSms"));
		String mail = trim(Json.str(o, "user_mail"));
		String nick = trim(Json.str(o, "nickname"));
		String psw = Json.str(o, "user_psw");
		JsonObject r = new JsonObject();
		synchronized (store) {
			String code = null;
			if (needPhone && (phone == null || !PHONE.matcher(phone).matches()))
				code = "-4";
			else if (needPhone && store.userByPhone(phone) != null)
				code = "-3";
			else if (needPhone && !smsMatches(phone, sms))
				code = "-2";
			else if (mail == null || !MAIL.matcher(mail).matches())
				code = "-1";
			else if (store.userByMail(mail) != null)
				code = "0";
			if (code != null) {
				r.addProperty("new_uid", code);
				return json(r);
			}
			if (Json.blank(psw))
				throw new Refused("empty password");
			if (needPhone)
				smsCodes.remove(phone);
			Store.User u = store.addUser(mail.toLowerCase(), needPhone ? phone : null,
					Json.blank(nick) ? mail.substring(0, mail.indexOf('@')) : nick,
					"1".equals(Json.str(o, "user_sex")) ? "1" : "0", psw);
			store.save();
			log.info("registered " + u.uid + " (" + u.mail + ")");
			r.addProperty("new_uid", u.uid);
			return json(r);
		}
	}

	private String changeBaseInfo(JsonObject o) {
		synchronized (store) {
			Store.User u = userOrRefuse(Json.str(o, "uid"));
			String nick = trim(Json.str(o, "nickName"));
			if (Json.blank(nick))
				return "0";
			u.nickname = nick;
			String sex = Json.str(o, "sex");
			if ("1".equals(sex) || "0".equals(sex))
				u.sex = sex;
			store.save();
			return "1";
		}
	}

	private String changePassword(JsonObject o) {
		synchronized (store) {
			Store.User u = userOrRefuse(Json.str(o, "uid"));
			String oldPsw = Json.str(o, "old_psw");
			if (oldPsw == null || !Store.pswHash(u.uid, oldPsw).equals(u.pswHash))
				return "2";
			String psw = Json.str(o, "psw");
			if (Json.blank(psw))
				throw new Refused("empty password");
			u.pswHash = Store.pswHash(u.uid, psw);
			store.save();
			return "1";
		}
	}

	private String changeProfileText(JsonObject o, String key) {
		synchronized (store) {
			Store.User u = userOrRefuse(Json.str(o, "uid"));
			if ("whats_up".equals(key))
				u.whatsUp = Json.str(o, key);
			else
				u.userDesc = Json.str(o, key);
			store.save();
			return "1";
		}
	}

	// ---- friends -------------------------------------------------------------------------------

	private String roster(String uid) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			userOrRefuse(uid);
			for (String f : store.friendsOf(uid).keySet()) {
				Store.User u = store.user(f);
				if (u != null)
					a.add(store.userEntity(u, uid, im.isOnline(f)));
			}
		}
		return json(a);
	}

	private String changeRemark(JsonObject o) {
		synchronized (store) {
			String uid = Json.str(o, "user_uid");
			Store.FriendLink l = store.friendsOf(uid).get(Json.str(o, "friend_user_uid"));
			if (l == null)
				throw new Refused("not a friend");
			l.remark = Json.str(o, "remark");
			l.mobileNum = Json.str(o, "mobile_num");
			l.moreDesc = Json.str(o, "more_desc");
			store.save();
			return "1";
		}
	}

	/** No mail can be sent: the invitation is written to the log. */
	private String inviteByMail(JsonObject o) {
		log.info("mail not sent (no mail service): invitation to " + Json.str(o, "receiver_mail")
				+ " from " + Json.str(o, "local_nickname") + " (" + Json.str(o, "local_uid") + ")");
		return null;
	}

	/** Sets a new password for the mail's account and writes the mail carrying it to the log (no mail
	 *  can be sent); an unknown mail changes nothing and gets the same empty answer. */
	private String forgotPassword(String mail) {
		synchronized (store) {
			Store.User u = store.userByMail(trim(mail));
			if (u == null)
				return null;
			String psw = String.format("%08d", random.nextInt(100000000));
			u.pswHash = Store.pswHash(u.uid, psw);
			store.save();
			log.info("mail not sent (no mail service): to " + u.mail + ": your password was reset, new password: " + psw);
			return null;
		}
	}

	private String userInfo(JsonObject o) {
		synchronized (store) {
			Store.User u = "1".equals(Json.str(o, "use_mail"))
					? store.userByMail(trim(Json.str(o, "friend_mail")))
					: store.user(trim(Json.str(o, "friend_uid")));
			if (u == null)
				return null;
			return json(store.userEntity(u, Json.str(o, "my_uid"), im.isOnline(u.uid)));
		}
	}

	private String randomUsers(JsonObject o) {
		String me = Json.str(o, "local_uid");
		String sex = Json.str(o, "sex_condition");
		String onlineCond = Json.str(o, "online_condition");
		List<JsonObject> found = new ArrayList<>();
		synchronized (store) {
			for (Store.User u : store.s.users.values()) {
				if (u.uid.equals(me))
					continue;
				if (("1".equals(sex) || "0".equals(sex)) && !sex.equals(u.sex))
					continue;
				boolean online = im.isOnline(u.uid);
				if (("1".equals(onlineCond) && !online) || ("0".equals(onlineCond) && online))
					continue;
				found.add(store.userEntity(u, me, online));
			}
		}
		if (found.isEmpty())
			return null;
		Collections.shuffle(found, random);
		JsonArray a = new JsonArray();
		for (JsonObject u : found.subList(0, Math.min(RANDOM_FIND_MAX, found.size())))
			a.add(u);
		return json(a);
	}

	private String pendingFriendRequests(String uid) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			for (Store.FriendRequest r : store.requestsTo(uid)) {
				Store.User u = store.user(r.fromUid);
				if (u == null)
					continue;
				JsonObject e = store.userEntity(u, uid, im.isOnline(u.uid));
				e.addProperty("ex1", r.desc);
				e.addProperty("ex10", String.valueOf(r.time));
				a.add(e);
			}
		}
		return json(a);
	}

	/** Offline messages of user_uid (from from_user_uid only, when given); returned ones are deleted. */
	private String offlineMessages(JsonObject o) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			List<JsonObject> l = store.takeOffline(Json.str(o, "user_uid"), Json.str(o, "from_user_uid"));
			if (!l.isEmpty())
				store.save();
			for (JsonObject m : l)
				a.add(m);
		}
		return json(a);
	}

	private String deleteFriend(JsonObject o) {
		synchronized (store) {
			String me = Json.str(o, "local_uid");
			String f = Json.str(o, "friend_uid");
			userOrRefuse(me);
			if (!store.areFriends(me, f))
				throw new Refused("not a friend");
			store.unfriend(me, f);
			store.save();
			return "1";
		}
	}

	// ---- profile photos / voice intros -----------------------------------------------------------

	private static JsonArray binaryRow(Store.ProfileBinary b) {
		JsonArray r = new JsonArray();
		r.add(b.fileName);
		r.add(b.resourceId);
		r.add(String.valueOf(b.size));
		r.add(String.valueOf(b.time));
		return r;
	}

	private String deleteProfileBinary(JsonObject o) {
		String id = Json.str(o, "resourceId");
		synchronized (store) {
			Store.ProfileBinary found = null;
			for (Store.ProfileBinary b : store.s.binaries)
				if (b.resourceId.equals(id))
					found = b;
			if (found == null)
				throw new Refused("no resource " + id);
			store.s.binaries.remove(found);
			store.save();
			files.deleteProfileBinary(found.resType, found.fileName);
			return "1";
		}
	}

	private String profileBinaryCounts(JsonObject o) {
		String uid = Json.str(o, "user_uid");
		JsonArray a = new JsonArray();
		synchronized (store) {
			a.add(String.valueOf(store.binariesOf(uid, 0).size()));
			a.add(String.valueOf(store.binariesOf(uid, 1).size()));
		}
		return json(a);
	}

	private String profileBinaries(JsonObject o) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			for (Store.ProfileBinary b : store.binariesOf(Json.str(o, "user_uid"), Json.integer(o, "res_type", 0)))
				a.add(binaryRow(b));
		}
		return json(a);
	}

	private String photoPreview(JsonObject o) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			for (Store.ProfileBinary b : store.binariesOf(Json.str(o, "user_uid"), 0)) {
				if (a.size() == 4)
					break;
				a.add(binaryRow(b));
			}
		}
		return json(a);
	}

	// ---- groups --------------------------------------------------------------------------------

	private String groupsOf(String uid) {
		JsonArray a = new JsonArray();
		synchronized (store) {
			for (Store.Group g : store.groupsOf(uid))
				a.add(store.groupEntity(g, uid));
		}
		return json(a);
	}

	private String groupInfo(JsonObject o) {
		synchronized (store) {
			Store.Group g = store.group(Json.str(o, "gid"));
			return g == null ? null : json(store.groupEntity(g, Json.str(o, "my_user_id")));
		}
	}

	private String groupMembers(String gid) {
		synchronized (store) {
			Store.Group g = store.group(gid);
			if (g == null)
				return null;
			JsonArray a = new JsonArray();
			for (String uid : g.members.keySet())
				a.add(store.memberEntity(g, uid));
			return json(a);
		}
	}

	/** Uids of rows [gid, uid, nickname] (or of GroupMemberEntity objects), existing users only. */
	private LinkedHashSet<String> memberUids(String membersJson) {
		LinkedHashSet<String> uids = new LinkedHashSet<>();
		JsonElement e = Json.parse(membersJson);
		if (e == null || !e.isJsonArray())
			return uids;
		for (JsonElement row : e.getAsJsonArray()) {
			String uid = null;
			if (row.isJsonArray() && row.getAsJsonArray().size() > 1)
				uid = row.getAsJsonArray().get(1).getAsString();
			else if (row.isJsonObject())
				uid = Json.str(row.getAsJsonObject(), "user_uid");
			if (uid != null && store.user(uid) != null)
				uids.add(uid);
		}
		return uids;
	}

	private static String quoteNames(Store store, Store.Group g, Iterable<String> uids) {
		StringBuilder sb = new StringBuilder();
		for (String uid : uids) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append('"').append(store.nameInGroup(g, uid)).append('"');
		}
		return sb.toString();
	}

	/** typeu 46 to an added member: the group as that member sees it + who invited. */
	private void tellInvited(Store.Group g, String uid, String inviterName) {
		JsonObject body = store.groupEntity(g, uid);
		body.addProperty("inviteBeUid", uid);
		body.addProperty("initveBeNickName", inviterName);
		body.addProperty("parentFp", ImServer.newFp());
		im.notify(uid, "0", 46, json(body));
	}

	private static List<String> others(Store.Group g, java.util.Collection<String> excluded) {
		List<String> l = new ArrayList<>();
		for (String uid : g.members.keySet())
			if (!excluded.contains(uid))
				l.add(uid);
		return l;
	}

	private String createGroup(JsonObject o) {
		String owner = Json.str(o, "owner_uid");
		synchronized (store) {
			Store.User ou = store.user(owner);
			LinkedHashSet<String> uids = memberUids(Json.str(o, "members"));
			uids.remove(owner);
			if (ou == null || uids.isEmpty() || uids.size() + 1 > Store.MAX_GROUP_MEMBERS)
				return "0";
			String ownerName = Json.blank(Json.str(o, "owner_nickname")) ? ou.nickname : Json.str(o, "owner_nickname");
			StringBuilder name = new StringBuilder(ou.nickname);
			int n = 1;
			for (String uid : uids) {
				if (n++ == 3)
					break;
				name.append(", ").append(store.user(uid).nickname);
			}
			Store.Group g = store.addGroup(owner, name.toString());
			store.addMember(g, owner, null);
			for (String uid : uids)
				store.addMember(g, uid, null);
			store.save();
			log.info("group " + g.gid + " created by " + owner + " with " + uids);
			for (String uid : uids)
				tellInvited(g, uid, ownerName);
			return json(store.groupEntity(g, owner));
		}
	}

	private String renameGroup(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "gid"));
			String by = Json.str(o, "modify_by_uid");
			String name = trim(Json.str(o, "group_name"));
			if (!g.members.containsKey(by))
				throw new Refused("not a member");
			if (Json.blank(name))
				throw new Refused("empty group name");
			g.name = name;
			store.save();
			JsonObject n = new JsonObject();
			n.addProperty("gid", g.gid);
			n.addProperty("nnewGroupName", name);
			n.addProperty("notificationContent", "\"" + store.nameInGroup(g, by) + "\" changed the group name to \"" + name + "\"");
			for (String uid : others(g, Collections.singleton(by)))
				im.notify(uid, "0", 51, json(n));
			return "1";
		}
	}

	private String changeNicknameInGroup(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "gid"));
			Store.Member m = g.members.get(Json.str(o, "user_uid"));
			if (m == null)
				throw new Refused("not a member");
			String nick = trim(Json.str(o, "nickname_ingroup"));
			m.nicknameInGroup = Json.blank(nick) ? null : nick;
			store.save();
			return "1";
		}
	}

	private String changeGroupNotice(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "g_id"));
			String by = Json.str(o, "g_notice_updateuid");
			if (!g.ownerUid.equals(by))
				return "2";
			g.notice = Json.str(o, "g_notice");
			g.noticeUpdateTime = System.currentTimeMillis();
			g.noticeUpdateUid = by;
			g.noticeUpdateNick = store.nameInGroup(g, by);
			store.save();
			im.groupNotice(g, 47, "\"" + g.noticeUpdateNick + "\" updated the group notice: " + (g.notice == null ? "" : g.notice),
					others(g, Collections.singleton(by)), true);
			return "1";
		}
	}

	/** Owner removes members, or a member quits (one row: himself). */
	private String removeMembers(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "gid"));
			String opr = Json.str(o, "del_opr_uid");
			LinkedHashSet<String> uids = memberUids(Json.str(o, "members"));
			uids.retainAll(g.members.keySet());
			boolean quit = uids.size() == 1 && uids.contains(opr);
			if (uids.isEmpty())
				return "1";
			if (!quit && !g.ownerUid.equals(opr))
				return "0";
			if (!quit)
				uids.remove(opr);
			if (uids.isEmpty())
				return "1";
			String oprName = store.nameInGroup(g, opr);
			String removedNames = quoteNames(store, g, uids);
			for (String uid : uids)
				g.members.remove(uid);
			if (g.members.isEmpty()) {
				store.s.groups.remove(g.gid);
				store.save();
				files.groupAvatarChanged(g.gid);
				return "1";
			}
			if (!g.members.containsKey(g.ownerUid))
				g.ownerUid = g.members.keySet().iterator().next();
			store.save();
			files.groupAvatarChanged(g.gid);
			if (quit) {
				im.groupNotice(g, 50, "\"" + oprName + "\" left the group", others(g, uids), true);
			} else {
				im.groupNotice(g, 49, "You were removed from the group by \"" + oprName + "\"", uids, false);
				List<String> excluded = new ArrayList<>(uids);
				excluded.add(opr);
				im.groupNotice(g, 50, "\"" + oprName + "\" removed " + removedNames + " from the group", others(g, excluded), true);
			}
			return "1";
		}
	}

	/** src_from "0": a member invites; "1" / "2": the row's user joins by QR code / group card shared by invite_uid. */
	private String addMembers(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "invite_to_gid"));
			String src = Json.str(o, "src_from");
			String inviter = Json.str(o, "invite_uid");
			boolean selfJoin = "1".equals(src) || "2".equals(src);
			if (!selfJoin && !g.members.containsKey(inviter))
				throw new Refused("not a member");
			LinkedHashSet<String> uids = memberUids(Json.str(o, "members"));
			uids.removeAll(g.members.keySet());
			if (uids.isEmpty())
				return "1";
			if (g.members.size() + uids.size() > Store.MAX_GROUP_MEMBERS)
				throw new Refused("the group is full");
			for (String uid : uids)
				store.addMember(g, uid, null);
			store.save();
			files.groupAvatarChanged(g.gid);
			Store.User iu = store.user(inviter);
			String inviterName = g.members.containsKey(inviter) ? store.nameInGroup(g, inviter)
					: (Json.blank(Json.str(o, "invite_nickname")) ? (iu == null ? inviter : iu.nickname) : Json.str(o, "invite_nickname"));
			String names = quoteNames(store, g, uids);
			String text;
			List<String> excluded = new ArrayList<>(uids);
			if (selfJoin) {
				text = names + " joined the group by the " + ("1".equals(src) ? "QR code" : "group card") + " shared by \"" + inviterName + "\"";
			} else {
				text = "\"" + inviterName + "\" invited " + names + " to join the group";
				excluded.add(inviter);
				for (String uid : uids)
					tellInvited(g, uid, inviterName);
			}
			im.groupNotice(g, 50, text, others(g, excluded), true);
			return "1";
		}
	}

	private String transferGroup(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "g_id"));
			String oldOwner = Json.str(o, "old_owner_uid");
			String newOwner = Json.str(o, "new_owner_uid");
			if (!g.ownerUid.equals(oldOwner))
				return "2";
			if (!g.members.containsKey(newOwner))
				return "3";
			g.ownerUid = newOwner;
			store.save();
			im.groupNotice(g, 47, "\"" + store.nameInGroup(g, oldOwner) + "\" made \"" + store.nameInGroup(g, newOwner) + "\" the group owner",
					others(g, Collections.singleton(oldOwner)), true);
			return "1";
		}
	}

	private String dismissGroup(JsonObject o) {
		synchronized (store) {
			Store.Group g = groupOrRefuse(Json.str(o, "g_id"));
			String owner = Json.str(o, "owner_uid");
			if (!g.ownerUid.equals(owner))
				return "2";
			String text = "The group was dismissed by \"" + store.nameInGroup(g, owner) + "\"";
			List<String> rest = others(g, Collections.singleton(owner));
			store.s.groups.remove(g.gid);
			store.save();
			files.groupAvatarChanged(g.gid);
			im.groupNotice(g, 48, text, rest, false);
			return "1";
		}
	}
}
