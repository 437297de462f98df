/*
 * Runs the update screen once from system properties and prints what happens, for watching the
 * flow by hand rather than asserting it. VersionActivity starts with the code, url, force and
 * isFrom properties as extras. It then optionally presses an alert button, a view by id name or
 * the back key, and waits for any download dialog to end. Any service the screen started is then
 * run until its notification has a title.
 */
package com.bridanix.mobile.jgdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: Robolectric stands in for the device and its storage.
 * mvn test -Dtest=Launcher -Dcode=2 -Durl=http://127.0.0.1:8000/app.apk -Dforce=0 -DisFrom=home [-Dpress=ok|cancel|btn_sure|btn_cancle|back]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** Lets the main looper run until done holds, or 30 seconds pass. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Sleeping 20 ms between idles gives other threads time to post to the looper. When time
		// runs out it returns without throwing, so callers inspect the state themselves.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
	}

	/**
	 * The download counts as over when no dialog exists, the latest one is hidden, or it lacks the
	 * tv_down view of the progress dialog; this holds at once when no download was started.
	 */
	static boolean downloadOver() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.tv_down) == null;
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersionActivity.class);
		// Each property becomes a string extra; one left unset is stored as a null string.
		for (String key : new String[] {"code", "url", "force", "isFrom"}) {
			intent.putExtra(key, System.getProperty(key));
		}
		VersionActivity activity = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
		// Only the latest alert is read; it is null when the screen showed none, as for code 1 in
		// VersionUpdateTest.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null) {
			System.out.println("alert: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
		}
		String press = System.getProperty("press", "");
		// ok and cancel click the alert's positive or negative button. back sends a back key and
		// prints the slide animation names. Any other non-empty value is looked up as a view id
		// name in the activity, such as btn_sure.
		if (press.equals("ok") || press.equals("cancel")) {
			alert.getButton(press.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if (press.equals("back")) {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			System.out.println("slide: " + activity.getResources().getResourceEntryName(shadowOf(activity).getPendingTransitionEnterAnimationResourceId())
					+ " " + activity.getResources().getResourceEntryName(shadowOf(activity).getPendingTransitionExitAnimationResourceId()));
		} else if (!press.isEmpty()) {
			activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName())).performClick();
		}
		runUntil(Launcher::downloadOver);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A progress dialog found after the wait, hidden or still showing, has its tips and
		// tv_down texts printed.
		if (dialog != null && dialog.findViewById(R.id.tv_down) != null) {
			View view = dialog.getWindow().getDecorView();
			System.out.println("download dialog: " + text(view, R.id.tv_tips) + " " + text(view, R.id.tv_down));
		}
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only records the service intent, so the service is built and started by hand
		// from it.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			System.out.println("service started: " + service.getComponent().getShortClassName() + " " + service.getExtras());
			UpdateService updateService = Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1).get();
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// A title on notification 0 is taken as the sign that the service posted its final
			// notification.
			runUntil(() -> shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE) != null);
			View progress = updateService.contentView.apply(app, new FrameLayout(app));
			System.out.println("notification: " + text(progress, R.id.notificationTitle) + " " + text(progress, R.id.tvProcess));
			Notification done = shadowOf(manager).getNotification(0);
			System.out.println("notification: " + done.extras.get(Notification.EXTRA_TITLE) + " " + done.extras.get(Notification.EXTRA_TEXT));
			System.out.println("service stopped itself: " + shadowOf(updateService).isStoppedBySelf());
			// A tap intent carrying data is printed as the install offer.
			if (done.contentIntent != null && shadowOf(done.contentIntent).getSavedIntent().getData() != null) {
				System.out.print("on tap ");
				printInstall(shadowOf(done.contentIntent).getSavedIntent());
			}
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("screen closed: " + activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) {
			printInstall(started);
		}
	}

	private static CharSequence text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText();
	}

	/**
	 * Prints the intent's action, MIME type and the size of the file its URI points at; the size
	 * is 0 when no such file exists.
	 */
	private static void printInstall(Intent intent) {
		File file = new File(intent.getData().getPath());
		System.out.println("install intent: " + intent.getAction() + " " + intent.getType() + " " + file + " (" + file.length() + " bytes)");
	}
}
