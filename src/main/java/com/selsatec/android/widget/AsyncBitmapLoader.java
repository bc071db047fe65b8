/*
 * Loads chat images for list rows. loadBitmap returns the bitmap at once when it is in the memory
 * cache; otherwise it returns null and, in the background, decodes <dir><localFileName> (first
 * downloading it from the URL over HTTP(S) when the file isn't there), downsampled to about the
 * requested size. The ImageCallBack then gets the bitmap (now cached, so the next loadBitmap for
 * the same file returns it) or the failure, on the main thread. A file is loaded at most once at
 * a time.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.selsatec.android.HttpsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBitmapLoader
{
	private static final String TAG = AsyncBitmapLoader.class.getSimpleName();
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	/** 图片文件保存的目录（以"/"结尾） */
	private final String localDirHasSlash;
	/** 内存缓存（键是本地文件名，大小按KB计） */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount() / 1024;
		}
	};
	/** 正在加载中的文件名（仅主线程访问） */
	private final Set<String> loading = new HashSet<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AsyncBitmapLoader(String localDirHasSlash)
	{
		this.localDirHasSlash = localDirHasSlash;
	}

	/**
	 * 不缩放地加载图片.
	 *
	 * @see #loadBitmap(ImageView, String, String, ImageCallBack, int, int)
	 */
	public Bitmap loadBitmap(ImageView imageView, String imageUrl, String localFileName, ImageCallBack callBack)
	{
		return loadBitmap(imageView, imageUrl, localFileName, callBack, 0, 0);
	}

	/**
	 * 加载图片.
	 *
	 * @param imageUrl 本地没有该文件时的下载地址（可为null）
	 * @param localFileName 本地文件名（在构造时给出的目录下；为null时直接回调失败）
	 * @param reqWidth 期望宽度（像素，0表示不缩放）
	 * @param reqHeight 期望高度（像素，0表示不缩放）
	 * @return 已缓存的位图；没有时返回null，加载结果将通过callBack通知
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageUrl, final String localFileName
			, final ImageCallBack callBack, final int reqWidth, final int reqHeight)
	{
		if(localFileName == null)
		{
			mainHandler.post(() -> callBack.imageLoadFaild(imageView));
			return null;
		}
		Bitmap cached = memoryCache.get(localFileName);
		if(cached != null)
			return cached;
		if(!loading.add(localFileName))
			return null;

		EXECUTOR.execute(() -> {
			Bitmap bmp = null;
			try
			{
				File f = new File(localDirHasSlash + localFileName);
				if(!f.exists() && imageUrl != null)
					download(imageUrl, f);
				if(f.exists())
					bmp = decodeSampled(f.getAbsolutePath(), reqWidth, reqHeight);
			}
			catch (Exception e)
			{
				Log.w(TAG, "image " + localFileName + " not loaded: " + e.getMessage());
			}

			final Bitmap result = bmp;
			mainHandler.post(() -> {
				loading.remove(localFileName);
				if(result != null)
				{
					memoryCache.put(localFileName, result);
					callBack.imageLoad(imageView, result);
				}
				else
				{
					callBack.imageLoadFaild(imageView);
				}
			});
		});
		return null;
	}

	/** Downloads url into dest (through a temporary file, so a broken download leaves nothing). */
	private static void download(String url, File dest) throws Exception
	{
		File dir = dest.getParentFile();
		if(dir != null && !dir.exists())
			dir.mkdirs();
		File tmp = new File(dest.getAbsolutePath() + ".part");
		HttpURLConnection conn = HttpsUtils.getHttpURLConnectionAuto(url);
		try
		{
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp))
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			if(!tmp.renameTo(dest))
				throw new Exception("can't move " + tmp + " to " + dest);
		}
		finally
		{
			conn.disconnect();
			tmp.delete();
		}
	}

	/** Decodes the file, skipping pixels so that it is still at least reqWidth x reqHeight. */
	private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		if(reqWidth > 0 && reqHeight > 0)
		{
			while(opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight)
				sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 图片加载结果回调（主线程）. */
	public interface ImageCallBack
	{
		void imageLoad(ImageView imageView, Bitmap bitmap);

		void imageLoadFaild(ImageView imageView);
	}
}
