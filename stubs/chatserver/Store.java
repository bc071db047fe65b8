/*
 * The chat server's data: users (uid numbers given at register, password hash, mail, phone, profile
 * fields), REST login tokens, friends with their remarks, pending friend requests, groups and their
 * members, offline messages, profile binaries (photos / voice intros) and short-video names by md5.
 * Kept in memory and written to state.json in the data folder after every change. Callers hold the
 * Store's monitor (synchronized (store) { ... }) around every read and change.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

final class Store {
	static final String WORLD_CHAT_GID = "-1";
	static final int MAX_FRIENDS = 500;
	static final int MAX_GROUP_MEMBERS = 500;

	/** A registered user. */
	static final class User {
		String uid;
		String mail;
		String phone;
		String nickname;
		String sex;
		String pswHash;
		long registerTime;
		long latestLoginTime;
		String latestLoginIp;
		String avatarFileName;
		String whatsUp;
		String userDesc;
		/** Token of the last REST login (the IM login must present it); null after logout. */
		String token;
	}

	/** One side of a friendship: what the owner noted about that friend. */
	static final class FriendLink {
		String remark;
		String mobileNum;
		String moreDesc;
		String picFileName;
		long since;
	}

	/** A friend request waiting for the receiver's answer. */
	static final class FriendRequest {
		String fromUid;
		String toUid;
		String desc;
		long time;
	}

	static final class Member {
		String nicknameInGroup;
		long joinTime;
	}

	static final class Group {
		String gid;
		String name;
		String ownerUid;
		String notice;
		long noticeUpdateTime;
		String noticeUpdateUid;
		String noticeUpdateNick;
		long createTime;
		String createUserName;
		LinkedHashMap<String, Member> members = new LinkedHashMap<>();
	}

	/** A profile photo (resType 0) or voice intro (resType 1) of a user. */
	static final class ProfileBinary {
		String resourceId;
		String uid;
		int resType;
		String fileName;
		long size;
		long time;
	}

	/** Everything saved in state.json. */
	static final class State {
		long nextUid = 100001;
		long nextGid = 500001;
		long nextResourceId = 1;
		LinkedHashMap<String, User> users = new LinkedHashMap<>();
		/** owner uid -> friend uid -> link */
		LinkedHashMap<String, LinkedHashMap<String, FriendLink>> friends = new LinkedHashMap<>();
		ArrayList<FriendRequest> friendRequests = new ArrayList<>();
		LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
		/** receiver uid -> OfflineMsgDTO objects, oldest first */
		LinkedHashMap<String, ArrayList<JsonObject>> offline = new LinkedHashMap<>();
		ArrayList<ProfileBinary> binaries = new ArrayList<>();
		/** short video md5 -> its file name */
		LinkedHashMap<String, String> shortVideos = new LinkedHashMap<>();
		/** uid -> score (points) */
		LinkedHashMap<String, Integer> scores = new LinkedHashMap<>();
		/** uid -> gift ident -> count held */
		LinkedHashMap<String, LinkedHashMap<String, Integer>> giftsHeld = new LinkedHashMap<>();
		/** every gift given, oldest first */
		ArrayList<GiftRecord> giftHistory = new ArrayList<>();
	}

	static final class GiftRecord {
		String giftIdent;
		String fromUid;
		String toUid;
		long time;
	}

	private final File stateFile;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	final State s;

	Store(File dataDir) throws IOException {
		stateFile = new File(dataDir, "state.json");
		State loaded = null;
		if (stateFile.isFile())
			loaded = gson.fromJson(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8), State.class);
		s = loaded != null ? loaded : new State();
	}

	/** Writes the whole state (to a temp file, then renamed over state.json). */
	void save() {
		try {
			File tmp = new File(stateFile.getPath() + ".tmp");
			Files.write(tmp.toPath(), gson.toJson(s).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("cannot save " + stateFile + ": " + e, e);
		}
	}

	// ---- users ---------------------------------------------------------------------------------

	User user(String uid) {
		return uid == null ? null : s.users.get(uid);
	}

	User userByMail(String mail) {
		if (mail == null)
			return null;
		for (User u : s.users.values())
			if (mail.equalsIgnoreCase(u.mail))
				return u;
		return null;
	}

	User userByPhone(String phone) {
		if (phone == null)
			return null;
		for (User u : s.users.values())
			if (phone.equals(u.phone))
				return u;
		return null;
	}

	User addUser(String mail, String phone, String nickname, String sex, String psw) {
		User u = new User();
		u.uid = String.valueOf(s.nextUid++);
		u.mail = mail;
		u.phone = phone;
		u.nickname = nickname;
		u.sex = sex;
		u.pswHash = pswHash(u.uid, psw);
		u.registerTime = System.currentTimeMillis();
		s.users.put(u.uid, u);
		return u;
	}

	User userByToken(String token) {
		if (token == null)
			return null;
		for (User u : s.users.values())
			if (token.equals(u.token))
				return u;
		return null;
	}

	/** What the client keeps as "crypt password" for auto-login; the server stores only this. */
	static String pswHash(String uid, String psw) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("chat:" + uid + ":" + psw).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- friends -------------------------------------------------------------------------------

	LinkedHashMap<String, FriendLink> friendsOf(String uid) {
		LinkedHashMap<String, FriendLink> m = s.friends.get(uid);
		return m != null ? m : new LinkedHashMap<>();
	}

	boolean areFriends(String a, String b) {
		return friendsOf(a).containsKey(b);
	}

	void makeFriends(String a, String b) {
		link(a, b);
		link(b, a);
	}

	private void link(String owner, String friend) {
		LinkedHashMap<String, FriendLink> m = s.friends.computeIfAbsent(owner, k -> new LinkedHashMap<>());
		if (!m.containsKey(friend)) {
			FriendLink l = new FriendLink();
			l.since = System.currentTimeMillis();
			m.put(friend, l);
		}
	}

	void unfriend(String a, String b) {
		friendsOf(a).remove(b);
		friendsOf(b).remove(a);
		if (s.friends.containsKey(a) && s.friends.get(a).isEmpty())
			s.friends.remove(a);
		if (s.friends.containsKey(b) && s.friends.get(b).isEmpty())
			s.friends.remove(b);
	}

	// ---- friend requests -----------------------------------------------------------------------

	FriendRequest request(String fromUid, String toUid) {
		for (FriendRequest r : s.friendRequests)
			if (r.fromUid.equals(fromUid) && r.toUid.equals(toUid))
				return r;
		return null;
	}

	/** Adds a request or renews the one already pending between the same two users. */
	FriendRequest putRequest(String fromUid, String toUid, String desc) {
		removeRequest(fromUid, toUid);
		FriendRequest r = new FriendRequest();
		r.fromUid = fromUid;
		r.toUid = toUid;
		r.desc = desc;
		r.time = System.currentTimeMillis();
		s.friendRequests.add(r);
		return r;
	}

	void removeRequest(String fromUid, String toUid) {
		s.friendRequests.removeIf(r -> r.fromUid.equals(fromUid) && r.toUid.equals(toUid));
	}

	/** Requests to uid, newest first. */
	List<FriendRequest> requestsTo(String uid) {
		ArrayList<FriendRequest> l = new ArrayList<>();
		for (FriendRequest r : s.friendRequests)
			if (r.toUid.equals(uid))
				l.add(0, r);
		return l;
	}

	// ---- groups --------------------------------------------------------------------------------

	Group group(String gid) {
		return gid == null ? null : s.groups.get(gid);
	}

	Group addGroup(String ownerUid, String name) {
		Group g = new Group();
		g.gid = String.valueOf(s.nextGid++);
		g.name = name;
		g.ownerUid = ownerUid;
		g.createTime = System.currentTimeMillis();
		User owner = user(ownerUid);
		g.createUserName = owner == null ? ownerUid : owner.nickname;
		s.groups.put(g.gid, g);
		return g;
	}

	void addMember(Group g, String uid, String nicknameInGroup) {
		if (g.members.containsKey(uid))
			return;
		Member m = new Member();
		m.nicknameInGroup = nicknameInGroup;
		m.joinTime = System.currentTimeMillis();
		g.members.put(uid, m);
	}

	List<Group> groupsOf(String uid) {
		ArrayList<Group> l = new ArrayList<>();
		for (Group g : s.groups.values())
			if (g.members.containsKey(uid))
				l.add(g);
		return l;
	}

	/** The name shown for a member in a group: in-group nickname, else the user's nickname. */
	String nameInGroup(Group g, String uid) {
		Member m = g == null ? null : g.members.get(uid);
		if (m != null && m.nicknameInGroup != null && !m.nicknameInGroup.trim().isEmpty())
			return m.nicknameInGroup;
		User u = user(uid);
		return u == null ? uid : u.nickname;
	}

	// ---- offline messages ----------------------------------------------------------------------

	/** Keeps an OfflineMsgDTO for toUid; a message with the same fp (a resend) is kept once. */
	void addOffline(String toUid, JsonObject msg) {
		ArrayList<JsonObject> l = s.offline.computeIfAbsent(toUid, k -> new ArrayList<>());
		String fp = Json.str(msg, "msg_content2");
		if (fp != null) {
			for (JsonObject o : l)
				if (fp.equals(Json.str(o, "msg_content2")) && Json.eq(msg, o, "chat_type"))
					return;
		}
		l.add(msg);
	}

	/** Removes and returns uid's offline messages (only those sent by fromUid when it is not null). */
	List<JsonObject> takeOffline(String uid, String fromUid) {
		ArrayList<JsonObject> out = new ArrayList<>();
		ArrayList<JsonObject> l = s.offline.get(uid);
		if (l == null)
			return out;
		for (Iterator<JsonObject> it = l.iterator(); it.hasNext(); ) {
			JsonObject o = it.next();
			if (fromUid == null || fromUid.equals(Json.str(o, "user_uid"))) {
				out.add(o);
				it.remove();
			}
		}
		if (l.isEmpty())
			s.offline.remove(uid);
		return out;
	}

	// ---- profile binaries ----------------------------------------------------------------------

	ProfileBinary addBinary(String uid, int resType, String fileName, long size) {
		ProfileBinary b = new ProfileBinary();
		b.resourceId = String.valueOf(s.nextResourceId++);
		b.uid = uid;
		b.resType = resType;
		b.fileName = fileName;
		b.size = size;
		b.time = System.currentTimeMillis();
		s.binaries.add(b);
		return b;
	}

	/** uid's binaries of one type, newest first. */
	List<ProfileBinary> binariesOf(String uid, int resType) {
		ArrayList<ProfileBinary> l = new ArrayList<>();
		for (ProfileBinary b : s.binaries)
			if (b.uid.equals(uid) && b.resType == resType)
				l.add(0, b);
		return l;
	}

	// ---- JSON views (field names = the app's DTO fields) -----------------------------------------

	/**
	 * UserEntity of u as seen by viewerUid: self gets token, password hash and phone; a friend gets
	 * the viewer's remark fields.
	 */
	JsonObject userEntity(User u, String viewerUid, boolean online) {
		JsonObject o = new JsonObject();
		boolean self = u.uid.equals(viewerUid);
		o.addProperty("user_uid", u.uid);
		o.addProperty("nickname", u.nickname);
		o.addProperty("user_sex", u.sex);
		o.addProperty("register_time", formatTime(u.registerTime, "yyyy-MM-dd"));
		if (u.latestLoginTime > 0)
			o.addProperty("latest_login_time", String.valueOf(u.latestLoginTime));
		o.addProperty("userAvatarFileName", u.avatarFileName);
		o.addProperty("liveStatus", online ? 1 : 0);
		o.addProperty("whatsUp", u.whatsUp);
		o.addProperty("userDesc", u.userDesc);
		o.addProperty("maxFriend", String.valueOf(MAX_FRIENDS));
		o.addProperty("userType", "0");
		FriendLink l = viewerUid == null ? null : friendsOf(viewerUid).get(u.uid);
		if (self || l != null)
			o.addProperty("user_mail", u.mail);
		if (self) {
			o.addProperty("token", u.token);
			o.addProperty("userPsw", u.pswHash);
			o.addProperty("phoneNum", u.phone);
			o.addProperty("latest_login_ip", u.latestLoginIp);
		}
		if (l != null) {
			o.addProperty("friendRemark", l.remark);
			o.addProperty("friendMobileNum", l.mobileNum);
			o.addProperty("friendMoreDesc", l.moreDesc);
			o.addProperty("friendPicFileName", l.picFileName);
		}
		return o;
	}

	/** GroupEntity of g; imIsInGroup and nickname_ingroup are those of viewerUid. */
	JsonObject groupEntity(Group g, String viewerUid) {
		JsonObject o = new JsonObject();
		o.addProperty("g_id", g.gid);
		o.addProperty("g_name", g.name);
		boolean in = viewerUid != null && g.members.containsKey(viewerUid);
		o.addProperty("imIsInGroup", in ? "1" : "0");
		o.addProperty("g_status", "1");
		o.addProperty("g_owner_user_uid", g.ownerUid);
		o.addProperty("g_owner_name", nameInGroup(g, g.ownerUid));
		o.addProperty("g_notice", g.notice);
		if (g.noticeUpdateTime > 0)
			o.addProperty("g_notice_updatetime", formatTime(g.noticeUpdateTime, "yyyy-MM-dd HH:mm"));
		o.addProperty("g_notice_updateuid", g.noticeUpdateUid);
		o.addProperty("g_notice_updatenick", g.noticeUpdateNick);
		o.addProperty("max_member_count", String.valueOf(MAX_GROUP_MEMBERS));
		o.addProperty("g_member_count", String.valueOf(g.members.size()));
		if (in)
			o.addProperty("nickname_ingroup", g.members.get(viewerUid).nicknameInGroup);
		o.addProperty("create_time", formatTime(g.createTime, "yyyy-MM-dd HH:mm"));
		o.addProperty("create_user_name", g.createUserName);
		return o;
	}

	/** GroupMemberEntity of uid in g. */
	JsonObject memberEntity(Group g, String uid) {
		JsonObject o = new JsonObject();
		User u = user(uid);
		o.addProperty("g_id", g.gid);
		o.addProperty("user_uid", uid);
		o.addProperty("nickname", u == null ? uid : u.nickname);
		Member m = g.members.get(uid);
		o.addProperty("nickname_ingroup", m == null ? null : m.nicknameInGroup);
		o.addProperty("userAvatarFileName", u == null ? null : u.avatarFileName);
		return o;
	}

	static String formatTime(long ms, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}
}
