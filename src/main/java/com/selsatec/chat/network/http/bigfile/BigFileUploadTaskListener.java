/*
 * Callbacks of one chunked upload (BigFileUploadTask), delivered on the UI thread. chunck is the
 * 1-based number of the next chunk to send (so chunck-1 chunks are on the server) and chuncks the
 * file's total number of chunks; percent is the share of chunks already sent.
 */
package com.selsatec.chat.network.http.bigfile;

public interface BigFileUploadTaskListener
{
	/** One more chunk reached the server. */
	void onUploading(String fileName, String fileMd5, String fileFullPath, int percent, int chunck, int chuncks);

	/** Every chunk reached the server. */
	void onUploadSuccess(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks);

	/** The upload stopped with an error (errorCode: HTTP status, or -1 for a local/IO error). */
	void onError(String fileName, String fileMd5, String fileFullPath, int errorCode, int chunck, int chuncks);

	/** The upload was paused. */
	void onPause(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks);
}
