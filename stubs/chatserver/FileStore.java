/*
 * The chat server's files, under <data>/files/<kind>/: avatars, chat images (+ th_ thumbnails made
 * with javax.imageio), voices, location previews, profile photos (+ th_) and voice intros, short
 * videos and their thumbs, big files (named by md5) and drawn group avatars. Chunked uploads wait
 * in <data>/chunks/<kind>-<md5>/ until every chunk is in, then are joined. <data>/apk/<versionCode>.apk
 * (if any) is the newest client offered by the update check.
 */
package chatserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class FileStore {
	static final String AVATAR = "avatar";
	static final String IMAGE = "image";
	static final String VOICE = "voice";
	static final String LOCATION = "location";
	static final String PHOTO = "photo";
	static final String PVOICE = "pvoice";
	static final String SHORTVIDEO = "shortvideo";
	static final String SHORTVIDEO_THUMB = "shortvideo_thumb";
	static final String BIGFILE = "bigfile";
	static final String GROUP_AVATAR = "group_avatar";
	static final String THUMB_PREFIX = "th_";

	private static final int THUMB_MAX = 240;
	private static final int GROUP_AVATAR_SIZE = 200;
	private static final Pattern MD5 = Pattern.compile("[A-Za-z0-9_-]{1,128}");
	private static final Pattern APK = Pattern.compile("\\d+\\.apk");

	private final File filesDir;
	private final File chunksDir;
	private final File apkDir;
	private final Store store;
	private final ServerLog log;
	private final Object avatarLock = new Object();

	FileStore(File dataDir, Store store, ServerLog log) {
		this.filesDir = new File(dataDir, "files");
		this.chunksDir = new File(dataDir, "chunks");
		this.apkDir = new File(dataDir, "apk");
		this.store = store;
		this.log = log;
	}

	/** The file of this kind and name; null when the name could leave the folder. */
	File file(String kind, String name) {
		if (name == null || name.isEmpty() || name.length() > 255 || name.startsWith(".")
				|| name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0)
			return null;
		return new File(new File(filesDir, kind), name);
	}

	/** Writes the stream to the file (through a temp file); returns the size. */
	long save(File f, InputStream in) throws IOException {
		f.getParentFile().mkdirs();
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			in.transferTo(out);
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return f.length();
	}

	/** th_<name> beside an image: scaled down to THUMB_MAX, or a copy when it cannot be decoded. */
	void makeThumbnail(File image) throws IOException {
		File thumb = new File(image.getParentFile(), THUMB_PREFIX + image.getName());
		BufferedImage src = ImageIO.read(image);
		if (src == null) {
			Files.copy(image.toPath(), thumb.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		double scale = Math.min(1.0, (double) THUMB_MAX / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		boolean png = image.getName().toLowerCase().endsWith(".png");
		BufferedImage dst = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (!png) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
		}
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ImageIO.write(dst, png ? "png" : "jpg", thumb);
	}

	void deleteProfileBinary(int resType, String name) {
		String kind = resType == 0 ? PHOTO : PVOICE;
		File f = file(kind, name);
		if (f != null) {
			f.delete();
			new File(f.getParentFile(), THUMB_PREFIX + f.getName()).delete();
		}
	}

	// ---- group avatars -------------------------------------------------------------------------

	/**
	 * The group's avatar, drawn from its first four members' avatars (or colours) when not yet made.
	 * Locks: the store, then avatarLock (the order the REST calls use).
	 */
	File groupAvatar(String gid) throws IOException {
		File f = file(GROUP_AVATAR, gid + ".jpg");
		if (f == null)
			return null;
		synchronized (store) {
			synchronized (avatarLock) {
				Store.Group g = store.group(gid);
				if (g == null)
					return null;
				if (!f.isFile())
					drawGroupAvatar(g, f);
				return f;
			}
		}
	}

	private void drawGroupAvatar(Store.Group grp, File f) throws IOException {
		List<String> uids = new ArrayList<>();
		List<File> avatars = new ArrayList<>();
		for (String uid : grp.members.keySet()) {
			if (uids.size() == 4)
				break;
			Store.User u = store.user(uid);
			uids.add(uid);
			avatars.add(u == null || u.avatarFileName == null ? null : file(AVATAR, u.avatarFileName));
		}
		int n = Math.max(1, uids.size());
		int cols = n == 1 ? 1 : 2;
		int rows = n <= 2 ? 1 : 2;
		int gap = 4;
		int cw = (GROUP_AVATAR_SIZE - gap * (cols + 1)) / cols;
		int ch = (GROUP_AVATAR_SIZE - gap * (rows + 1)) / rows;
		BufferedImage img = new BufferedImage(GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(new Color(0xDDDDDD));
		g.fillRect(0, 0, GROUP_AVATAR_SIZE, GROUP_AVATAR_SIZE);
		for (int i = 0; i < uids.size(); i++) {
			int x = gap + (i % cols) * (cw + gap);
			int y = gap + (i / cols) * (ch + gap);
			BufferedImage a = null;
			if (avatars.get(i) != null && avatars.get(i).isFile()) {
				try {
					a = ImageIO.read(avatars.get(i));
				} catch (IOException ignored) {
				}
			}
			if (a != null) {
				g.drawImage(a, x, y, cw, ch, null);
			} else {
				// a colour of its own for each user without an avatar
				g.setColor(Color.getHSBColor(((uids.get(i).hashCode() * 0x9E3779B9) >>> 24) / 255f, 0.45f, 0.85f));
				g.fillRect(x, y, cw, ch);
			}
		}
		g.dispose();
		f.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", f);
	}

	/** Members or their avatars changed: the avatar is drawn again on the next download. */
	void groupAvatarChanged(String gid) {
		synchronized (avatarLock) {
			File f = file(GROUP_AVATAR, gid + ".jpg");
			if (f != null)
				f.delete();
		}
	}

	// ---- client update -------------------------------------------------------------------------

	/** <data>/apk/<versionCode>.apk with the highest version code, or null. */
	File latestApk() {
		File[] apks = apkDir.listFiles((d, n) -> APK.matcher(n).matches());
		File best = null;
		if (apks != null) {
			for (File f : apks)
				if (best == null || Long.parseLong(f.getName().replace(".apk", "")) > Long.parseLong(best.getName().replace(".apk", "")))
					best = f;
		}
		return best;
	}

	File apk(String name) {
		return name != null && APK.matcher(name).matches() ? new File(apkDir, name) : null;
	}

	// ---- big files and short videos (chunked) --------------------------------------------------

	File bigFile(String md5) {
		return md5 != null && MD5.matcher(md5).matches() ? file(BIGFILE, md5) : null;
	}

	/** A short video by file name, else by md5. */
	File shortVideo(String fileName, String md5) {
		File f = file(SHORTVIDEO, fileName);
		if (f != null && f.isFile())
			return f;
		String name;
		synchronized (store) {
			name = md5 == null ? null : store.s.shortVideos.get(md5);
		}
		return name == null ? null : file(SHORTVIDEO, name);
	}

	private File chunkDir(boolean video, String md5) {
		return new File(chunksDir, (video ? "video-" : "file-") + md5);
	}

	/** 1-based number of the first chunk not yet stored. */
	private static int nextChunk(File dir) {
		int n = 1;
		while (new File(dir, n + ".part").isFile())
			n++;
		return n;
	}

	/** Stores one chunk (1-based of chunks); the last missing one joins them into the file. */
	synchronized void putChunk(boolean video, String md5, String fileName, int chunk, int chunks, InputStream in) throws IOException {
		if (md5 == null || !MD5.matcher(md5).matches() || chunk < 1 || chunks < 1 || chunk > chunks)
			throw new IOException("bad chunk " + chunk + "/" + chunks + " of " + md5);
		File target = video ? file(SHORTVIDEO, fileName) : file(BIGFILE, md5);
		if (target == null)
			throw new IOException("bad file name " + fileName);
		File dir = chunkDir(video, md5);
		save(new File(dir, chunk + ".part"), in);
		if (nextChunk(dir) <= chunks)
			return;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		target.getParentFile().mkdirs();
		File tmp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			for (int i = 1; i <= chunks; i++) {
				try (InputStream p = new DigestInputStream(new FileInputStream(new File(dir, i + ".part")), md)) {
					p.transferTo(out);
				}
			}
		}
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		File[] parts = dir.listFiles();
		if (parts != null)
			for (File p : parts)
				p.delete();
		dir.delete();
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest())
			hex.append(String.format("%02x", b & 0xff));
		if (!hex.toString().equalsIgnoreCase(md5))
			log.info("note: joined file " + target.getName() + " has md5 " + hex + ", announced " + md5);
		if (video) {
			synchronized (store) {
				store.s.shortVideos.put(md5, fileName);
				store.save();
			}
		}
		log.info((video ? "short video " : "big file ") + target.getName() + " complete (" + target.length() + " bytes, " + chunks + " chunks)");
	}

	/** REST 1015-23-7 {file_md5, user_uid, file_type 0 file / 1 short video}: how far an upload got. */
	synchronized String bigFileInfo(JsonObject o) {
		String md5 = Json.str(o, "file_md5");
		boolean video = Json.integer(o, "file_type", 0) == 1;
		JsonObject r = new JsonObject();
		if (md5 == null || !MD5.matcher(md5).matches()) {
			r.addProperty("retCode", "0");
			return Json.COMPACT.toJson(r);
		}
		File done = video ? shortVideo(null, md5) : bigFile(md5);
		File dir = chunkDir(video, md5);
		if (done != null && done.isFile()) {
			r.addProperty("retCode", "1");
		} else if (dir.isDirectory() && nextChunk(dir) > 1) {
			r.addProperty("retCode", "2");
			r.addProperty("chunkCount", String.valueOf(nextChunk(dir)));
		} else {
			r.addProperty("retCode", "0");
		}
		return Json.COMPACT.toJson(r);
	}
}
