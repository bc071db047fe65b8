/*
 * Shows one received large file and lets the user download, pause, resume or open it from a single
 * button. File name, save directory, md5, byte length and a download permission flag come from the
 * launching Intent. The on-disk file and the shared BigFileDownloadManager are then queried to
 * choose among four FileStatus values, and refreshUI renders each one. The manager can be busy
 * with another file, so every click path and every observer callback first asks
 * isCurrentFile(fileMd5) before acting on the manager's status. The observer receives events only
 * between onResume and onPause.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

/**
 * 大文件查阅界面.
 */
public class BigFileViewerActivity extends DataLoadableActivity
{
	private static final String TAG = BigFileViewerActivity.class.getSimpleName();

	/** 发送者传过来的文件名（只含文件名，不含路径）. */
	private String fileName;
	/** 本地存放目录（一般直接存放在下载目录中即可）. */
	private String fileDir;
	/** 文件的md5字串. */
	private String fileMd5;
	/** 文件的字节长度. */
	private long fileLength;
	/** 是否允许下载（不允许时点击按钮将直接打开本地文件）. */
	private boolean canDownload = false;

	/** 文件类型图标. */
	private ImageView mViewFileIcon = null;
	/** 文件名. */
	private TextView mViewFileName = null;
	/** 如果是下载状态，该view是该项显示的就是当前文件已下载的字节/总字节数.
	 * 否则显示的文件总大小. */
	private TextView mViewFileSize = null;
	/** 下载进度显示. */
	private ProgressBar mDownloadProgress = null;
	/** 操作按钮，可进行"下载、暂停下载、查阅"操作.
	 * <p>
	 * 此按钮的文本会体现当前的操作. */
	private Button mBtnOpr = null;
	/** 用于提示下载错误等状态的提示信息. */
	private TextView mViewHint = null;

	/** 大文件下载器的观察者实现类.
	 * <p>
	 * 此观察者用于给界面UI组件一些通知用的，比如下载进度、下载暂停/停止等. */
	private BigFileDownloadManager.BigFileDownloadObserver downloadObserver = null;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Hands the manager the observer built in initObservers; together with the null set in
		// onPause, download events reach this screen only while it is in the foreground.
		imc().getBigFileDownloadManager().setDownloadObserver(downloadObserver);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		imc().getBigFileDownloadManager().setDownloadObserver(null);
	}

	@Override
	protected void initDataFromIntent()
	{
		// Values are read by position 0 to 4, so this order must match what IntentFactory packs:
		// name, directory, md5, length, download flag.
		ArrayList intentDatas = IntentFactory.parseBigFileViewerIntent(getIntent());
		// Reduces the sender's name to its last path element, so a name such as "a/b/c.pdf"
		// becomes "c.pdf" and cannot steer the save path outside fileDir.
		this.fileName = toPlainFileName((String)intentDatas.get(0));
		this.fileDir = (String)intentDatas.get(1);
		this.fileMd5 = (String)intentDatas.get(2);
		this.fileLength = (Long)intentDatas.get(3);
		this.canDownload = (Boolean)intentDatas.get(4);
		
		Log.w(TAG, "【文件查看】Intent传进来的参数：fileName="+fileName+", fileDir="+fileDir
				+", fileMd5="+fileMd5+", fileLen="+fileLength);
		
		// 容错
		if(this.fileLength < 0)
			this.fileLength = 0;
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.big_file_viewer_activity_titleBar;
		setContentView(R.layout.big_file_viewer_activity);
		
		mViewFileIcon = (ImageView)findViewById(R.id.big_file_viewer_activity_fileiconView);
		mViewFileName = (TextView)findViewById(R.id.big_file_viewer_activity_filenameView);
		mViewFileSize = (TextView)findViewById(R.id.big_file_viewer_activity_filesizeView);
		mDownloadProgress = (ProgressBar)findViewById(R.id.big_file_viewer_activity_downloadbar);
		mBtnOpr = (Button)findViewById(R.id.big_file_viewer_activity_oprBtn);
		mViewHint = (TextView)findViewById(R.id.big_file_viewer_activity_hintView);
		
		// 静态ui初始化
		mDownloadProgress.setVisibility(View.GONE);
		mViewHint.setVisibility(View.GONE);

		// 标题
		setTitle("文件信息");

		// 仅为容错，传进来的参数数据错误
		if(!checkInitParams())
		{
			finish();
		}

		// 显示文件名（永远显示它，不管是否下载完成等）
		mViewFileIcon.setImageDrawable(getResources().getDrawable(BigFileViewerActivity.getFileIconDrawableId(this.fileName)));
		mViewFileName.setText(this.fileName);

		// 避开系统导航栏
		XToolKits.avoidNavigationBars(findViewById(R.id.big_file_viewer_activity_rootLL));

		// The observer must exist before onResume registers it, so it is built here during view
		// setup.
		initObservers();

		// 加载UI
		initFileStatusForUI();
	}

	@Override
	protected void initListeners()
	{
		mBtnOpr.setOnClickListener(v -> 
		{
			// 可以下载的情况下
			if(canDownload)
			{
				BigFileDownloadManager bfdm = BigFileViewerActivity.this.imc().getBigFileDownloadManager();

				// 判断当前任务是否为本activity的任务
				// 当前任务是本activity的任务
				if(bfdm.isCurrentFile(fileMd5))
				{
					// 判断文件下载情况
					// 表明文件在文件系统中已经存在并且大小与服务器一致
					if(isLocalFileCompelte())
					{
						Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
						doOpen();
					}
					// 走到这里表明文件未下载完成（或未下载）
					else
					{
						Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="+bfdm.getFileStatus()+")");
						
						// Maps the manager's status to the action the button text advertised:
						// downloading pauses, not-complete or paused starts or resumes, complete
						// opens.
						switch (bfdm.getFileStatus())
						{
							case FILE_COMPLETE:
								doOpen();
								break;
							case FILE_NOT_COMPLETE:
								doDownload();
								break;
							case FILE_DOWNLOADING:
								doPause();
								break;
							case FILE_DOWNLOAD_PAUSE:
								doDownload();
								break;
							default:
								break;
						}
						
						// Re-reads the status after the action, so the button reflects the state
						// the action produced rather than the one it started from.
						refreshUI(bfdm.getFileStatus());
					}
				}
				// 当前任务不是本activity的任务
				else
				{
					// 如果当前文件是下载完成状态
					if(isLocalFileCompelte())
					{
						Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
						doOpen();
					}
					else
					{
						Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
						doDownload();
					}
				}
			}
			else
			{
				doOpen();
			}
		});
	}

	/**
	 * 初始化各观察者.
	 */
	private void initObservers()
	{
		downloadObserver = new BigFileDownloadManager.BigFileDownloadObserver()
		{
			// Captured once when the observer is created; all callbacks below share this manager
			// reference.
			BigFileDownloadManager bfdm = BigFileViewerActivity.this.imc().getBigFileDownloadManager();
			
			@Override
			protected void onPreExecute(String fileMd5InManager)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					// Refreshes first so the button switches to its downloading form before the
					// bar is shown, which also seeds the bar with the percentage already on disk.
					_refreshUI();
					showDownloadPregress(true);
					showHint(null);
				}
				else
				{
					//	本event非本activity产生的
					Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
				}
			}

			@Override
			protected void onProgressUpdate(String fileMd5InManager, Integer... progress)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					_refreshUI();
					// progress[0] is taken as the bar's value; only the first vararg element is
					// used.
					mDownloadProgress.setProgress(progress[0]);
					// 同步刷新"已下载大小/文件总大小"的显示
					showLocalFileSize();
				}
			}

			@Override
			protected void onPostExecute_onException(String fileMd5InManager, Exception exception)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
					_refreshUI();
					showHint("文件下载无法继续，请检查您的网络.");
					Log.d(TAG, "【文件查看】文件下载停止了，原因是："+exception.getMessage());
				}
				else
				{
					//	本event非本activity产生的
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
				}
			}

			@Override
			protected void onPostExecute_onSucess(String fileMd5InManager, String fileSavedPath)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					_refreshUI();
				}
				else
				{
					//	本event非本activity产生的
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
				}
			}
			
			@Override
			protected void onCancel(String fileMd5InManager)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					_refreshUI();
				}
				else
				{
					//	本event非本activity产生的
					Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
				}
			}
			
			@Override
			protected void onPause(String fileMd5InManager)
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					//	本event是本activity产生的， 属本activity应该处理的情况
					Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					_refreshUI();
				}
				else
				{
					//	本event非本activity产生的
					Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
				}
			}
			
			/** 封装后UI刷新的统一入口，用于所有下载事件. */
			private void _refreshUI()
			{
				// 判断当前任务是否为本activity的任务
				if(bfdm.isCurrentFile(BigFileViewerActivity.this.fileMd5))
				{
					// Always renders the manager's live status rather than anything implied by the
					// callback that fired, so every event ends in the same consistent UI.
					refreshUI(bfdm.getFileStatus());
				}
			}
		};
	}
	
	/** 
	 * 根据文件下载状态进行UI控件做有关事项.
	 */
	private void initFileStatusForUI()
	{
		// Chooses the first status to show. A complete local file wins; otherwise the manager's
		// status is used if it owns this md5, and FILE_NOT_COMPLETE is used if it does not.
		if(canDownload)
		{
			File localFile = getLocalFilePath();
			if(isLocalFileCompelte())
			{
				refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
			}
			// 文件未下载完成
			else
			{
				Log.i(TAG, localFile.getAbsolutePath() + " 未下载完成。。。"); 

				BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
				// 如果当前文件就是后台下载中文件
				if(bfdm.isCurrentFile(fileMd5))
				{
					refreshUI(bfdm.getFileStatus());

					// Only an active or paused task for this file shows the bar; a not-complete
					// status leaves it hidden.
					if(bfdm.isDownloading() || bfdm.isPause())
						showDownloadPregress(true);
				}
				// 非正在下载的情况
				else
				{
					refreshUI(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);

					// 暂停下载的情况
					if(getLocalFileCurrentLength() > 0)
					{
						showDownloadPregress(true);
					}
				}
			}
		}
		// 无须下载的情况
		else
		{
			refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
		}
	}

	/**
	 * 综合逻辑处理UI显示统一入口.
	 * 
	 * @param status 文件下载状态
	 */
	private void refreshUI(BigFileDownloadManager.FileStatus status)
	{
		// There is no default branch, so a status outside these four leaves the button unchanged
		// and only updates the size text.
		switch (status)
		{
			case FILE_COMPLETE:
				mBtnOpr.setText("打开文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightgreen_capsule);
				mDownloadProgress.setVisibility(View.GONE);
				break;
			case FILE_NOT_COMPLETE:
				mBtnOpr.setText("下载文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				mDownloadProgress.setVisibility(View.GONE);
				break;
			case FILE_DOWNLOADING:
				mBtnOpr.setText("暂停下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
			case FILE_DOWNLOAD_PAUSE:
				mBtnOpr.setText("点击继续下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
		}

		// Runs for every status so the size text always matches the file's current length on disk.
		showLocalFileSize();
	}
	
	/** 
	 * 显示下载中的信息.
	 * 
	 * @param hint 如果为非空对象将被显示，否则组件将隐藏
	 */
	private void showHint(String hint)
	{
		// 只给非空时显示
		if(!CommonUtils.isStringEmpty(hint, true))
			mViewHint.setVisibility(View.VISIBLE);
		else
			mViewHint.setVisibility(View.GONE);
		// 为null的情况就是要清空界面需求，此时上面的处理将把本字段隐藏
		mViewHint.setText(hint);
	}

	private void showLocalFileSize()
	{
		// 当前已下载的本地文件长度
		long curentDownloadLength = getLocalFileCurrentLength();
		// 如果当前文件未大于0或者刚好是要下载的文件总大小时，则显示文件总大小即可
		if(curentDownloadLength <= 0 || curentDownloadLength == fileLength)
			// 注意：返回字串时会有2位小数点的处理
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		else
			// 注意：返回字串时会有2位小数点的处理
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(curentDownloadLength, 2)
					+"/"+CommonUtils.getConvenientFileSize(fileLength, 2));
	}

	/**
	 * 获得本地的文件的保存路径.
	 * 
	 * @see #fileDir
	 * @see #fileName
	 * 
	 * @return
	 */
	private File getLocalFilePath()
	{
		// fileDir is joined with an explicit separator, so it works whether or not fileDir already
		// ends in a slash.
		return new File(this.fileDir+File.separator+this.fileName);
	}

	/**
	 * 只保留文件名部分（去掉其中的任何路径成分）.
	 *
	 * @param name 传进来的文件名
	 * @return 文件名，无有效文件名时返回空字串
	 */
	private static String toPlainFileName(String name)
	{
		if(name == null)
			return null;
		String n = new File(name).getName();
		// File.getName returns the text after the last separator; "." and ".." are mapped to "" so
		// they never name a directory entry.
		return (".".equals(n) || "..".equals(n)) ? "" : n;
	}

	/**
	 * 获得本地文件当前字节长度.
	 */
	private long getLocalFileCurrentLength()
	{
		File localFile = getLocalFilePath();
		// File.length returns 0 for a file that does not exist, which callers treat as nothing
		// downloaded yet.
		return localFile.length();
	}

	/**
	 * 本地文件是否已下载完整：文件存在且大小等于服务器端大小.
	 * 
	 * @return
	 */
	private boolean isLocalFileCompelte()
	{
		File localFile = getLocalFilePath();
		// Completeness is judged by byte length alone; fileMd5 is not compared against the
		// content.
		return (localFile.exists() && localFile.length() == this.fileLength);
	}
	
	/**
	 * 检查intent中要下载文件的必要信息是否完整.
	 * 
	 * @return true表示信息完整，否则false
	 */
	private boolean checkInitParams()
	{
		// 仅为容错，传进来的参数数据错误
		if(CommonUtils.isStringEmpty(fileName) 
				|| CommonUtils.isStringEmpty(fileDir) 
				|| this.fileLength <= 0)
		{
			WidgetUtils.showWithDialog(this, "提示", "无效的文件信息参数！");
			Log.w(TAG, "【文件查看】"+"fileName="+fileName+", fileDir="+fileDir+", fileMd5="+fileMd5+", fileLen="+fileLength);
			return false;
		}
		
		return true;
	}

	/**
	 * 显示或隐藏ProgressBar.
	 * 
	 * @param show true表示显示，否则隐藏
	 */
	private void showDownloadPregress(boolean show)
	{
		// 显示
		if(show)
		{
			mDownloadProgress.setVisibility(View.VISIBLE);

			// 当前已下载的本地文件长度
			long curentDownloadLength = getLocalFileCurrentLength();
			int percent = 0;
			// 容错：本地文件已不小于文件总长度时按100%显示
			if(curentDownloadLength >= this.fileLength)
				percent = 100;
			else
				percent = (int)(100 * curentDownloadLength / this.fileLength);  
			mDownloadProgress.setProgress(percent);
		}
		// 隐藏
		else
		{
			mDownloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * 开始下载本执行入口用于用户手动点击下载按钮.
	 * <p>
	 * <br>
	 * 如果用户当前其它文件正在后台下载，将弹出确认提示框，用户选择AlertDialog.BUTTON_POSITIVE
	 * 后本界面要下载的文件的下载才会继续，否则取消.
	 */
	private void doDownload()
	{
		BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
		
		Log.d(TAG, "【文件查看】[doDownload] bfdm="+bfdm+", bfdm.fileStatus="+bfdm.getFileStatus());
		bfdm.printDebug();
		
		// 当前任务不是本activity的任务（本分支中将弹出下载任务冲突提示框）
		if(!bfdm.isCurrentFile(fileMd5)
				// 当前下载是否已经在下载的事实
				&& bfdm.isDownloading()
			)
		{
			Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");

			new AlertDialog.Builder(BigFileViewerActivity.this)
				.setTitle(R.string.general_prompt)
				.setMessage("\"" +bfdm.getFileName()+"\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？")
				.setPositiveButton(R.string.general_yes, (dialog, which) -> 
				{
					// 杀掉正在下载的文件的下载线程
					bfdm.cancelTask(true);

					// 开始本文件的下载
					doDownloadImpl(bfdm);

				}).setNegativeButton(R.string.general_no, null).show();
		}
		// 表示为当前任务 or 下载管理器中不存在未完成的下载任务，就直接执行本文件的下载
		else
		{
			doDownloadImpl(bfdm);
		}
	}

	/**
	 * 开始下载的实现方法.
	 * 
	 * @param bfdm
	 */
	private void doDownloadImpl(BigFileDownloadManager bfdm)
	{
		// 仅为容错，传进来的参数数据错误
		if(!checkInitParams())
		{
			return;
		}
		
		if(bfdm != null)
		{
			// 当前已下载的本地文件长度
			long currentLength = getLocalFileCurrentLength();
			
			if(currentLength <= 0)
			{
				currentLength = 0;
			}
			// 代码到这里表示本地已有部分下载数据
			else
			{
				// 容错（当前本地文件大小大于服务器大小）
				if(currentLength > this.fileLength)
				{
					showHint("下载无法完成，原因是：文件大小异常.");
					Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength=" + currentLength + " > fileLength" + "=" + fileLength);
					return;
				}
			}

			// 调起下载任务
			bfdm.startTask(fileMd5, currentLength, fileDir, fileName, this.fileLength);
		}
	}
	
	/**
	 * 暂停下载.
	 */
	private void doPause()
	{
		BigFileDownloadManager bfdm = imc().getBigFileDownloadManager();
		// Pauses whatever task the manager holds; the click handler calls this only when the
		// manager's current file is this one.
		bfdm.pauseTask();

		refreshUI(bfdm.getFileStatus());
	}
	
	/**
	 * 打开文件.
	 */
	private void doOpen()
	{
		File localFile = this.getLocalFilePath();
		if(localFile.exists())
		{
			boolean success = OpenFileUtil.openFile(this, localFile.getAbsolutePath());
			// openFile returns false when no installed app can handle the file, and that case gets
			// its own message.
			if(!success)
			{
				WidgetUtils.showWithDialog(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
			}
		}
		else
		{
			WidgetUtils.showWithDialog(this, "友情提示", "文件不存在，请稍后再试！");
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is loaded from a server; all data for this screen comes from the Intent and the
		// local file.
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{
		// void
	}

	/**
	 * 获得文件对应的比较大的icon的ResId.
	 * 
	 * @param filename
	 * @return
	 */
	public static int getFileIconDrawableId(String filename)
	{
		int result = R.drawable.file_type_unknow_big;
		String ext = FileHelper.getFileExName(filename);
		
    	if(ext==null)
    		return result;

    	// Lowercasing lets an extension returned as "PDF" match "pdf"; an extension not listed
    	// below keeps the unknown-type icon.
    	ext = ext.toLowerCase();
		if("xls".equals(ext)
				||"xlsx".equals(ext))
		{
			result = R.drawable.file_type_excel_big;
		}
		else if("gif".equals(ext))
		{
			result = R.drawable.file_type_gif_big;
		}
		else if("html".equals(ext)
				||"htm".equals(ext))
		{
			result = R.drawable.file_type_html_big;
		}
		else if("jpg".equals(ext)
				||"jpeg".equals(ext))
		{
			result = R.drawable.file_type_jpg_big;
		}
		else if("mp4".equals(ext))
		{
			result = R.drawable.file_type_mp4_big;
		}
		else if("pdf".equals(ext))
		{
			result = R.drawable.file_type_pdf_big;
		}
		else if("png".equals(ext))
		{
			result = R.drawable.file_type_png_big;
		}
		else if("ppt".equals(ext)
				||"pptx".equals(ext))
		{
			result = R.drawable.file_type_ppt_big;
		}
		else if("rar".equals(ext))
		{
			result = R.drawable.file_type_rar_big;
		}
		else if("txt".equals(ext))
		{
			result = R.drawable.file_type_txt_big;
		}
		else if("apk".equals(ext))
		{
			result = R.drawable.file_type_apk_big;
		}
		else if("doc".equals(ext) 
				|| "docx".equals(ext))
		{
			result = R.drawable.file_type_word_big;
		}
		else if("zip".equals(ext)
				|| "7z".equals(ext)
				|| "gz".equals(ext)
				|| "tar".equals(ext))
		{
			result = R.drawable.file_type_zip_big;
		}
		
		return result;
	}
}
