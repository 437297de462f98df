/*
 * Downloads one URL into a directory on a background thread, optionally showing a blocking dialog
 * with either a percentage bar or an animated spinner. The constructor builds and shows the dialog
 * at once, so the task should be created on the main thread just before execute. doInBackground
 * streams the response to disk and publishes percentages, which onProgressUpdate draws only in the
 * percentage mode. It returns null on success or an error message, and onPostExecute closes the
 * dialog and passes the result to the listener.
 */
package com.bridanix.mobile.jgdc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {
	public interface OnDownLoadListener {
		public void onDownLoadCompleted();

		public void onDownLoadError(String s);
	}

	private static final int BUFFER_LEN = 1024;
	private Context mContext = null;
	private String mFileName;// 要下载的文件名
	private String mParentPath;// 存贮文件的父目录
	/**
	 * When true, no dialog is built, so the dialog and its views stay null.
	 */
	private boolean mIsSlient;// 下载不显示进度框
	/**
	 * Set only with the percentage layout; it guards use of tv_down and pb_down, which exist only
	 * there.
	 */
	private boolean mIsShowProgress;
	private Dialog dialog = null;
	private TextView tv_tips = null;
	private TextView tv_down = null;
	private ProgressBar pb_down = null;
	private OnDownLoadListener downLoadListener = null;

	/**
	 * Selects the dialog layout: a percentage bar, or a spinner with its text hidden.
	 */
	public static final int SHOW_DOWNLOAD_PROGRESS = 1;
	public static final int HIDE_DOWNLOAD_PREOGRESS = 2;

	public DownloadFileTask(Context context) {
		this(context, false, context.getString(R.string.downloading),
				SHOW_DOWNLOAD_PROGRESS, R.style.ProgressDialog);
	}

	/**
	 * Passes an empty message, which only the percentage layout would show.
	 */
	public DownloadFileTask(Context context, int progressType) {
		this(context, false, "", progressType, R.style.ProgressDialog);
	}

	public DownloadFileTask(Context context, String msg) {
		this(context, false, msg, SHOW_DOWNLOAD_PROGRESS,
				R.style.ProgressDialog);
	}

	public DownloadFileTask(Context context, boolean isSlient, String msg,
			int progressType, int dialogStyle) {
		mContext = context;
		mIsSlient = isSlient;
		if (!mIsSlient) {
			dialog = new Dialog(mContext, dialogStyle);
			View view = null;
			if (progressType == SHOW_DOWNLOAD_PROGRESS) {
				mIsShowProgress = true;
				view = LayoutInflater.from(mContext).inflate(
						R.layout.downloader, null);
				tv_tips = (TextView) view.findViewById(R.id.tv_tips);
				tv_tips.setText(msg);
				tv_down = (TextView) view.findViewById(R.id.tv_down);
				tv_down.setText("0%");
				pb_down = (ProgressBar) view.findViewById(R.id.pb_down);
				pb_down.setProgress(1);
				pb_down.setMax(100);
			} else if (progressType == HIDE_DOWNLOAD_PREOGRESS) {
				mIsShowProgress = false;
				view = LayoutInflater.from(mContext).inflate(
						R.layout.dlg_progress, null);
				TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
				tv_msg.setVisibility(View.GONE);// 进度框不显示文字，只看到指示的进度框
				ImageView loadingImage = (ImageView) view
						.findViewById(R.id.iv_loading);
				AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage
						.getBackground();
				animationDrawable.start();
			}
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			// Neither back nor touches outside close the dialog; only onPostExecute does.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	// params[0]下载地址,params[1]父目录
	@Override
	protected String doInBackground(String... params) {
		String downloadGet = params[0];
		mFileName = downloadGet.substring(downloadGet.lastIndexOf("/") + 1);
		mParentPath = params[1];
		File file = new File(mParentPath);
		if (!file.exists()) {
			FileUtils.mkDirs(mParentPath);
		}
		String filaName = mParentPath + File.separator + mFileName;

		try {
			URL myFileUrl = new URL(downloadGet);
			URLConnection conn = myFileUrl.openConnection();
			conn.connect();

			InputStream is = conn.getInputStream();
			int fileSize = conn.getContentLength(); // 根据响应获取文件大小
			// A zero or negative length (-1 when the server sends none) ends the download, since
			// the percentage divides by it.
			if (fileSize <= 0) {
				is.close();
				return "无法获知文件大小 ";
			}
			if (is == null) {
				return "stream is null";
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filaName);
				byte buf[] = new byte[BUFFER_LEN];
				int ch = -1;
				long downSize = 0;
				while ((ch = is.read(buf)) > 0) {
					fos.write(buf, 0, ch);
					downSize += ch;
					// Long arithmetic keeps the product from overflowing; e.g. 512 of 2048 bytes
					// gives 25. The cap holds if more bytes arrive than announced.
					int downPencet = (int) (100 * downSize / fileSize);// 计算下载比率
					if (downPencet > 100) {
						downPencet = 100;
					}
					publishProgress(downPencet);
				}
			} finally {
				try {
					is.close();
					fos.close();
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
						return "未知下载错误";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "未知下载错误";
		}

		// Null tells onPostExecute that the download succeeded.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (!mIsSlient && mIsShowProgress) {
			tv_down.setText(values[0] + "%");
			pb_down.setProgress(values[0]);
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		if (!mIsSlient) {
			// Runs on the main thread once the work ends, whether it succeeded or not.
			dialog.cancel();
		}
		// 返回null，表示下载完成，返回其他，表示下载出现错误
		if (null != result) {
			if (null != downLoadListener) {
				downLoadListener.onDownLoadError(result);
			}
		} else {
			if (null != downLoadListener) {
				downLoadListener.onDownLoadCompleted();
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Optional; it must be set before the task finishes for the result to be delivered.
	 */
	public void setDownLoadListener(OnDownLoadListener l) {
		this.downLoadListener = l;
	}
}
