/*
 * Downloads an app package named by the starting intent into external storage, then offers it for
 * install through a notification. onStartCommand derives the file name and then calls createFile,
 * createNotification and createThread in that order, since the thread needs updateFile and the
 * notification fields the first two set. A worker thread runs downloadUpdateFile, which redraws
 * the shared RemoteViews progress in 5% steps, and hands the outcome to a Handler. The Handler
 * replaces the progress notification under the same id with an install or failure notice, then
 * stops the service.
 */
package com.bridanix.mobile.jgdc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
	RemoteViews contentView;
	private Intent updateIntent;
	private PendingIntent pendingIntent;
	private String app_name;
	/**
	 * Static, so its value is shared by every instance, and the worker thread reads it.
	 */
	private static  String down_url="";
	private static final int DOWN_OK = 1;
	private static final int DOWN_ERROR = 0;
	/**
	 * Every notify call uses this id, so each one replaces the previous notification.
	 */
	private int notification_id = 0;
	/**
	 * Public and static; only createFile sets it, and only when storage is mounted.
	 */
	public static File updateDir = null;
	public static File updateFile = null;
	private Notification notification;
	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base return value at the end can make the system restart the service with a null
		// intent; this branch stops it and asks for no further restart.
		if (intent == null) {// 进程被杀后系统重启服务，没有下载任务
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		app_name = intent.getStringExtra("app_name");// 应用名
		down_url = intent.getStringExtra("down_url");// 下载地址
		Log.i("app_name", app_name);
		Log.i("down_url", down_url);

		// 创建文件
		int index = down_url.lastIndexOf("/");
		int pointIndex = down_url.lastIndexOf(".");
		// Takes the text between the last slash and the last dot when the dot comes after the
		// slash, e.g. ".../app-v2.apk" gives "app-v2"; with no such dot it takes everything after
		// the slash. createFile adds ".apk".
		String fileName = down_url.substring(index + 1, pointIndex > index ? pointIndex : down_url.length());
		createFile(fileName);
		createNotification();
		createThread();
		return super.onStartCommand(intent, flags, startId);
	}

	public void createThread() {
		// 子线程下载
		final Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWN_OK:
					Notification.Builder builder = new Notification.Builder(UpdateService.this);
					Uri uri = Uri.fromFile(updateFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// The APK MIME type on the file URI makes tapping the notification open the
					// package installer.
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
					builder.setContentTitle("提示");
					builder.setContentText("下载成功，点击安装");
					builder.setSmallIcon(R.drawable.ic_logo_small);
					builder.setContentIntent(pendingIntent);
					Notification notification = builder.getNotification();
					// 点击通知消息自动取消通知
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(notification_id, notification);
					stopSelf();
					break;
				case DOWN_ERROR:
					// Reuses the pendingIntent built in createNotification, whose intent names no
					// target.
					Notification notify = new Notification.Builder(UpdateService.this).setContentTitle("提示").setContentText("下载失败").setSmallIcon(R.drawable.ic_logo_small).setContentIntent(pendingIntent).getNotification();
					notify.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(notification_id, notify);
					stopSelf();
					break;
				default:
					stopService(updateIntent);
					break;
				}
			}
		};
		final Message message = new Message();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 执行下载任务
					long downloadSize = downloadUpdateFile(down_url, updateFile.toString());
					// Only a positive byte count reports success. Any exception, including one for
					// a status other than 200, reports DOWN_ERROR.
					if (downloadSize > 0) {
						// 下载成功
						message.what = DOWN_OK;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					message.what = DOWN_ERROR;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	public void createNotification() {
		// 创建通知
		notificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Uses the field-based Notification with a custom RemoteViews layout so the bar can be
		// redrawn in place.
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = app_name + "下载";
		notification.when = System.currentTimeMillis();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// 通知栏界面显示内容
		contentView = new RemoteViews(getPackageName(), R.layout.item_notification);
		contentView.setTextViewText(R.id.notificationTitle, app_name + "正在下载");
		contentView.setTextViewText(R.id.tvProcess, "已下载0%");
		contentView.setProgressBar(R.id.pbDownload, 100, 0, false);
		// 更新通知栏
		notification.contentView = contentView;
		updateIntent = new Intent();
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
		// on each call.
		pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notificationManager.notify(notification_id, notification);
	}

	/**
	 * Runs on the worker thread and returns the number of bytes written. It throws on any network,
	 * file or status failure so the caller can report it.
	 */
	public long downloadUpdateFile(String down_url, String file) throws Exception {
		int downloadCount = 0;
		// Apache HttpClient的类库
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(down_url);
		// 获得服务器响应
		HttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		// 获得下载数据的长度
		long totalSize = entity.getContentLength();
		// 获得下载文件流
		InputStream inputStearm = entity.getContent();
		BufferedInputStream bis = new BufferedInputStream(inputStearm);
		FileOutputStream outputStearm = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(outputStearm);
		// 下载文件流
		long count = 0;
		int buf_length = 1024;
		byte[] buffer = new byte[buf_length];
		try {
			// 服务器没有返回文件（如404）时按下载失败处理
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine().toString());
			}
			while (true) {
				int read = bis.read(buffer);
				if (read == -1) {
					break;
				}
				bos.write(buffer, 0, read);
				count += read;
				// Floating-point division gives the whole percent, e.g. 52,000 of 1,000,000 bytes
				// is 5.
				int precent = (int) (((double) count / totalSize) * 100);
				// 每下载完成5%更新一次
				int updateTotal = 5;
				// Notifies only after at least 5 more points, so a full download posts about 20
				// updates rather than one per 1 KB read.
				if (precent - downloadCount >= updateTotal) {
					downloadCount = precent;
					contentView.setTextViewText(R.id.tvProcess, "已下载" + downloadCount + "%");
					contentView.setProgressBar(R.id.pbDownload, 100, downloadCount, false);
					// Posting the same notification again makes the changed RemoteViews appear.
					notificationManager.notify(notification_id, notification);
				}
			}
			bos.flush();
		} finally {
			bos.close();
			outputStearm.flush();
			outputStearm.close();
			inputStearm.close();
			bis.close();
			// Shutting down the connection manager releases the client's connections.
			client.getConnectionManager().shutdown();
		}
		return count;
	}

	/**
	 * 创建文件夹
	 */
	public void createFile(String fileName) {
		// When storage is not mounted nothing is set, so updateFile keeps its earlier value, null
		// on first use; the worker then throws and reports DOWN_ERROR.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory() + "/" + Constants.Common.downloadDir);
			updateFile = new File(updateDir + "/" + fileName + ".apk");
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			// Deleting any old file gives each download an empty target.
			if (updateFile.exists()) {
				try {
					updateFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				updateFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
