/*
 * Downloads an update package with DownloadFileTask into a folder under external storage. On
 * success it opens the saved file with the package-installer MIME type; on error it shows the
 * task's text as a long toast.
 */
package com.bridanix.mobile.jgdc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class CheckUpdate {
	/**
	 * 前台下载新版本（进度框），完成后打开安装界面
	 */
	public static void update(final Context context, String url, String dir) {
		File parent = new File(Environment.getExternalStorageDirectory() + "/" + dir);
		// The name is the text after the URL's last slash, so .../app.apk gives app.apk, which
		// must match where the task saves the file.
		final File file = new File(parent, url.substring(url.lastIndexOf("/") + 1));
		DownloadFileTask task = new DownloadFileTask(context);
		task.setDownLoadListener(new DownloadFileTask.OnDownLoadListener() {
			@Override
			public void onDownLoadCompleted() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}

			@Override
			public void onDownLoadError(String s) {
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
		});
		task.execute(url, parent.getPath());
	}
}
