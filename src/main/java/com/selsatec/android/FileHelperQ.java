/*
 * Helpers for files picked through the Storage Access Framework or MediaStore (scoped storage,
 * Android 10 "Q" and later), which arrive as content Uris rather than paths: read a Uri's
 * name, MIME type, size and modification time, and copy its bytes into a private file.
 */
package com.selsatec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selsatec.chat.MyApplication;
import com.selsatec.epc.common.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelperQ
{
	/**
	 * On Android 10 and later the tag ends in "[Q]", which separates scoped-storage log lines.
	 */
	private final static String TAG = FileHelperQ.class.getSimpleName() + AndriodVersion.QFlag();

	/**
	 * 取得Uri指向的文件的信息。
	 *
	 * @return 无法取得时返回null
	 */
	public static FileInfo getFileInfoByUri(Context context, Uri uri)
	{
		if(context == null || uri == null)
			return null;
		try
		{
			if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			{
				File f = new File(uri.getPath());
				if(!f.exists())
					return null;
				String ext = FileHelper.getFileExName(f.getName()).toLowerCase();
				return new FileInfo(f.getName(), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
						, f.length(), f.lastModified());
			}

			ContentResolver cr = context.getContentResolver();
			String name = null;
			long size = -1;
			long lastModified = 0;
			// A null projection returns every column the provider offers. Any column that is
			// absent or null keeps its default: name null, size -1, time 0.
			try(Cursor c = cr.query(uri, null, null, null, null))
			{
				// An empty cursor or a failed query means no information, so null is returned
				// rather than a FileInfo full of defaults.
				if(c == null || !c.moveToFirst())
					return null;
				int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if(i >= 0 && !c.isNull(i))
					name = c.getString(i);
				i = c.getColumnIndex(OpenableColumns.SIZE);
				if(i >= 0 && !c.isNull(i))
					size = c.getLong(i);
				// Only providers that supply this document column give a time; otherwise
				// lastModified stays 0.
				i = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
				if(i >= 0 && !c.isNull(i))
					lastModified = c.getLong(i);
			}
			// The MIME type comes from the resolver and may be null when the provider does not
			// report one.
			return new FileInfo(name, cr.getType(uri), size, lastModified);
		}
		catch (Exception e)
		{
			Log.w(TAG, "getFileInfoByUri failed (" + uri + "): " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 将Uri指向的数据复制到文件dest（目录不存在时会被创建）。
	 *
	 * @return true表示复制成功
	 */
	public static boolean copyFile(Uri src, File dest)
	{
		if(src == null || dest == null)
			return false;
		File parent = dest.getParentFile();
		if(parent != null && !parent.exists())
			parent.mkdirs();
		// The stream is opened through the application's resolver, not through a caller's context.
		// openInputStream can return null, which counts as failure.
		try(InputStream in = MyApplication.getInstance2().getContentResolver().openInputStream(src);
			OutputStream out = new FileOutputStream(dest))
		{
			if(in == null)
				return false;
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "copyFile failed (" + src + " -> " + dest + "): " + e.getMessage(), e);
			// A partly written destination is removed, so a failed copy does not leave a truncated
			// file.
			dest.delete();
			return false;
		}
	}

	/**
	 * Uri指向的文件的信息。
	 */
	public static class FileInfo
	{
		private final String name;
		private final String type;
		/**
		 * -1 when the size is unknown.
		 */
		private final long size;
		/**
		 * 0 when the provider gave no modification time.
		 */
		private final long lastModified;

		FileInfo(String name, String type, long size, long lastModified)
		{
			this.name = name;
			this.type = type;
			this.size = size;
			this.lastModified = lastModified;
		}

		/** 文件名（不含目录） */
		public String getName()
		{
			return name;
		}

		/** MIME类型，未知时为null */
		public String getType()
		{
			return type;
		}

		/** 字节数，未知时为-1 */
		public long getSize()
		{
			return size;
		}

		/** 最后修改时间（毫秒），未知时为0 */
		public long getLastModified()
		{
			return lastModified;
		}
	}
}
