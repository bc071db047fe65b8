/*
 * Uploads one small file (voice, image, thumbnail, location preview, avatar, photo) to an upload
 * controller of the server: a POST whose body is the raw file bytes, with every given property
 * (user_uid, file_name, ...) sent as a request header, its value URL-encoded in UTF-8. The server
 * answers "1" when it stored the file. Blocking: call it from a background thread.
 */
package com.selsatec.chat.network.http;

import android.util.Log;

import com.selsatec.android.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpFileUploadHelper
{
	private final static String TAG = HttpFileUploadHelper.class.getSimpleName();

	/**
	 * @param filePath full path of the local file to send
	 * @param fileName the file's name on the server (used in the log; callers also put it into the
	 *                 properties as file_name)
	 * @param serverURL the upload controller's URL
	 * @param requestProperties sent as request headers
	 * @return true when the server stored the file
	 */
	public static Boolean uploadFile(String filePath, String fileName, String serverURL, HashMap<String, String> requestProperties)
	{
		File file = (filePath == null ? null : new File(filePath));
		if (file == null || !file.isFile() || serverURL == null)
		{
			Log.w(TAG, "【文件上传】无效的参数，filePath=" + filePath + ", serverURL=" + serverURL);
			return false;
		}

		HttpURLConnection conn = null;
		try
		{
			conn = HttpsUtils.getHttpURLConnectionAuto(serverURL);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (requestProperties != null)
			{
				for (Map.Entry<String, String> e : requestProperties.entrySet())
				{
					if (e.getKey() != null && e.getValue() != null)
						conn.setRequestProperty(e.getKey(), URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			conn.setFixedLengthStreamingMode(file.length());

			try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream())
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}

			int httpCode = conn.getResponseCode();
			String reply = null;
			if (httpCode == HttpURLConnection.HTTP_OK)
			{
				try (InputStream is = conn.getInputStream())
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[256];
					int n;
					while ((n = is.read(buf)) != -1)
						bos.write(buf, 0, n);
					reply = bos.toString("UTF-8").trim();
				}
			}

			boolean ok = "1".equals(reply);
			Log.i(TAG, "【文件上传】" + fileName + " → " + serverURL + "：HTTP " + httpCode + "，返回：" + reply + (ok ? "，上传成功。" : "，上传失败！"));
			return ok;
		}
		catch (Exception e)
		{
			Log.w(TAG, "【文件上传】" + fileName + "上传出错：" + e.getMessage(), e);
			return false;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
