/*
 * Describes a file or short video sent in chat (message types 5 and 6): its name, MD5 (the key the
 * file server knows it by), length in bytes and local path. It travels as Gson JSON in the message
 * body (with a null path on the wire); the receiver sets its own local path.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class FileMeta implements Serializable
{
	private static final String TAG = FileMeta.class.getSimpleName();

	private String fileName;
	private String fileMd5;
	private long fileLength;
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/** Returns this object, so the call can be chained into serialization. */
	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}

	/**
	 * @return the parsed object, or null for null, empty or malformed JSON
	 */
	public static FileMeta fromJSON(String jsonOfFileMeta)
	{
		try
		{
			return new Gson().fromJson(jsonOfFileMeta, FileMeta.class);
		}
		catch (Exception e)
		{
			Log.w(TAG, "not a FileMeta JSON: " + jsonOfFileMeta, e);
			return null;
		}
	}
}
