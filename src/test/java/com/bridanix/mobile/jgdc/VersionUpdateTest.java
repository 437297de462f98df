/*
 * Drives the whole update flow against a local HTTP server whose package is 50,000 seeded random
 * bytes, so each downloaded file can be compared byte for byte. VersionActivity is opened with
 * version code, URL and force extras. The tests cover a current code, the new-version alert and
 * its buttons, foreground downloads with install, download errors, and the background
 * UpdateService with its notifications. Downloads are awaited with Launcher.runUntil, which idles
 * the main looper until the progress dialog is gone or a listener was called.
 */
package com.bridanix.mobile.jgdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	/**
	 * Nothing is expected to accept connections on port 1, so downloads from it fail.
	 */
	private static final String NOTHING_LISTENS = "http://127.0.0.1:1/app.apk";
	/**
	 * Filled with the same bytes on every run by the fixed seed in serve; every response body
	 * carries exactly these bytes.
	 */
	private final byte[] apk = new byte[50000];
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String url;

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Random(7).nextBytes(apk);
		// Port 0 lets the system pick a free port, which is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// no-length.apk is sent chunked, without Content-Length; missing.apk is a 404 page
			String path = exchange.getRequestURI().getPath();
			// Paths are matched by substring, so url.replace("app", ...) on app.apk selects the
			// mode; a 404 response still carries the full bytes as its body.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("no-length") ? 0 : apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Starts the screen with all four extras as strings and isFrom fixed; the tests expect code 1
	 * to close the screen and code 2 to offer the update.
	 */
	private VersionActivity open(String code, String downloadUrl, String force) {
		Intent intent = new Intent(app, VersionActivity.class).putExtra("code", code)
				.putExtra("url", downloadUrl).putExtra("force", force).putExtra("isFrom", "test");
		return Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
	}

	/**
	 * Checks for an install view intent on app.apk in the download folder, and that the saved file
	 * equals the served bytes.
	 */
	private void assertInstallIntent(Intent install) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), Constants.Common.downloadDir + "/app.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void installedVersionClosesScreen() {
		assertTrue(open("1", url, "0").isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newVersionAlertsAndCancelCloses() {
		VersionActivity activity = open("2", url, "0");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(alert).getTitle().toString());
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message.startsWith(activity.getString(R.string.dialog_newupdate)));
		assertFalse(message.contains("null"));
		assertFalse(activity.isFinishing());
		// Both the alert's negative button and the screen's own btn_cancle close it, and
		// cancelling starts no service.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		activity = open("2", url, "0");
		activity.findViewById(R.id.btn_cancle).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alertOkAndForceDownloadWithProgressThenInstall() throws Exception {
		open("2", url, "0");
		// First path: OK on the alert starts the foreground download. Second path: force 1 starts
		// it with no press at all.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Taken right after the click and before the wait, so the dialog is still held once it has
		// been dismissed.
		Dialog downloader = ShadowDialog.getLatestDialog();
		Launcher.runUntil(Launcher::downloadOver);
		assertEquals("100%", ((TextView) downloader.findViewById(R.id.tv_down)).getText().toString());
		assertInstallIntent(shadowOf(app).getNextStartedActivity());

		// The first run's file is deleted so that the forced run must write it again for the byte
		// check to mean anything.
		new File(Environment.getExternalStorageDirectory(), Constants.Common.downloadDir + "/app.apk").delete();
		open("2", url, "1");
		Launcher.runUntil(Launcher::downloadOver);
		assertInstallIntent(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedForegroundDownloadTellsErrorAndInstallsNothing() throws Exception {
		// no-length arrives without Content-Length, which the task reports by toast; the
		// unreachable host gives a different toast, and no install starts.
		open("2", url.replace("app", "no-length"), "1");
		Launcher.runUntil(Launcher::downloadOver);
		assertEquals("无法获知文件大小 ", ShadowToast.getTextOfLatestToast());

		open("2", NOTHING_LISTENS, "1");
		Launcher.runUntil(Launcher::downloadOver);
		assertEquals("未知下载错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Runs UpdateService on the intent by hand and checks that the progress view starts at 0%. It
	 * then waits for notification 0 to gain a title and expects the service to have stopped
	 * itself.
	 */
	private Notification runService(Intent intent) throws Exception {
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("已下载0%", ((TextView) service.contentView.apply(app, null).findViewById(R.id.tvProcess)).getText().toString());
		Launcher.runUntil(() -> shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE) != null);
		assertTrue(shadowOf(service).isStoppedBySelf());
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void backgroundDownloadNotifiesAndOffersInstall() throws Exception {
		// btn_sure picks the background path: the screen closes, a toast shows, and UpdateService
		// starts with app_name and down_url extras.
		VersionActivity activity = open("2", url, "0");
		activity.findViewById(R.id.btn_sure).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("正在后台下载最新版本，请稍候...", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(activity.getString(R.string.app_name), started.getStringExtra("app_name"));
		assertEquals(url, started.getStringExtra("down_url"));

		Notification done = runService(started);
		assertEquals("下载成功，点击安装", done.extras.getString(Notification.EXTRA_TEXT));
		assertInstallIntent(shadowOf(done.contentIntent).getSavedIntent());

		// A 404 URL ends with a failure text on the same notification id.
		Notification failed = runService(new Intent(app, UpdateService.class).putExtra("app_name", "jgdc").putExtra("down_url", url.replace("app", "missing")));
		assertEquals("下载失败", failed.extras.getString(Notification.EXTRA_TEXT));

		// restarted by the system with no intent: nothing to download
		UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
		assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void downloadTaskSpinnerAndSilentModes() throws Exception {
		// These downloads go to a separate modes folder so they do not touch the update screen's
		// file.
		String dir = new File(Environment.getExternalStorageDirectory(), "modes").getPath();
		// A single slot records the last listener call: "completed", or the error text.
		String[] heard = new String[1];
		DownloadFileTask.OnDownLoadListener listener = new DownloadFileTask.OnDownLoadListener() {
			@Override
			public void onDownLoadCompleted() {
				heard[0] = "completed";
			}

			@Override
			public void onDownLoadError(String s) {
				heard[0] = s;
			}
		};
		VersionActivity activity = open("2", url, "0");
		// HIDE_DOWNLOAD_PREOGRESS shows its dialog at once, with tv_msg hidden and the loading
		// animation running; the dialog is hidden again after the failed download.
		DownloadFileTask spinner = new DownloadFileTask(activity, DownloadFileTask.HIDE_DOWNLOAD_PREOGRESS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_msg).getVisibility());
		assertTrue(((AnimationDrawable) dialog.findViewById(R.id.iv_loading).getBackground()).isRunning());
		spinner.setDownLoadListener(listener);
		spinner.execute(NOTHING_LISTENS, dir);
		Launcher.runUntil(() -> heard[0] != null);
		assertEquals("未知下载错误", heard[0]);
		assertFalse(dialog.isShowing());

		heard[0] = null;
		// This constructor call adds no new dialog, since the latest is still the spinner's, yet
		// it downloads and writes app.apk in full.
		DownloadFileTask silent = new DownloadFileTask(activity, true, "", DownloadFileTask.SHOW_DOWNLOAD_PROGRESS, R.style.ProgressDialog);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		silent.setDownLoadListener(listener);
		silent.execute(url, dir);
		Launcher.runUntil(() -> heard[0] != null);
		assertEquals("completed", heard[0]);
		assertArrayEquals(apk, Files.readAllBytes(new File(dir, "app.apk").toPath()));
	}
}
