/*
 * Exercises BaseActivity's shared helpers under Robolectric: EditText input checks, navigation
 * with its slide animations, alert dialogs and toasts. Input checks run on fields added to a
 * LinearLayout set as the content view. A rejection is judged by the return value, the latest
 * toast and which field holds focus. Navigation and dialog tests read the activity's shadow or the
 * latest AlertDialog, and idle the main looper after a button click so its listener has run.
 */
package com.bridanix.mobile.jgdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * Both are built anew before each test by open; form is the content view that every field is
	 * added to.
	 */
	private BaseActivity activity;
	private LinearLayout form;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		form = new LinearLayout(activity);
		activity.setContentView(form);
	}

	/**
	 * Makes a field holding text and adds it to the form, so it sits in the activity's view tree.
	 */
	private EditText field(String text) {
		EditText et = new EditText(activity);
		et.setText(text);
		form.addView(et);
		return et;
	}

	/**
	 * A rejection means all three at once: the check returned false, the latest toast shows the
	 * given string resource, and focus moved to the offending field.
	 */
	private void assertRejected(boolean result, int toast, EditText focused) {
		assertFalse(result);
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
		assertTrue(focused.isFocused());
	}

	@Test
	public void numberChecks() {
		// Surrounding spaces still pass, and a false second argument lets an empty field pass.
		assertTrue(activity.checkIntEditText(field(" 12 ")));
		assertTrue(activity.checkIntEditText(field(""), false));
		EditText et = field("1.5");
		// A decimal is invalid for the int check, while a field holding only a space counts as
		// empty and gets the null message instead.
		assertRejected(activity.checkIntEditText(et), R.string.toast_edit_invalid, et);
		et = field(" ");
		assertRejected(activity.checkIntEditText(et), R.string.toast_edit_null, et);

		assertTrue(activity.checkFloatEditText(field("1.5")));
		assertTrue(activity.checkFloatEditText(field(""), false));
		// A comma as decimal separator is rejected as invalid; with true as the second argument,
		// an empty field is reported as missing.
		et = field("1,5");
		assertRejected(activity.checkFloatEditText(et), R.string.toast_edit_invalid, et);
		et = field("");
		assertRejected(activity.checkFloatEditText(et, true), R.string.toast_edit_null, et);
	}

	@Test
	public void nullAndRepeatChecks() {
		assertTrue(activity.checkNullEditText(field("a")));
		// Whitespace-only text counts as empty for the null check.
		EditText et = field("  ");
		assertRejected(activity.checkNullEditText(et), R.string.toast_edit_null, et);

		// The test expects a trailing space on the first field to be ignored. A mismatch or an
		// empty repeat puts focus on the repeat field, not the first.
		assertTrue(activity.checkRepeat(field("pw1 "), field("pw1")));
		EditText repeat = field("pw2");
		assertRejected(activity.checkRepeat(field("pw1"), repeat), R.string.toast_edit_invalid_repeat, repeat);
		repeat = field("");
		assertRejected(activity.checkRepeat(field("pw1"), repeat), R.string.toast_edit_null, repeat);
	}

	@Test
	public void idCardAndPhoneChecks() {
		// A 15-digit number and an 18-character one ending in X both pass, while 16 digits fail as
		// invalid.
		assertTrue(activity.checkIdCard(field("110101800101001")));
		assertTrue(activity.checkIdCard(field("11010119800101001X")));
		EditText et = field("1101011980010100");
		assertRejected(activity.checkIdCard(et), R.string.toast_edit_invalid_id, et);
		et = field("");
		assertRejected(activity.checkIdCard(et), R.string.toast_edit_null, et);

		// Eleven digits pass and ten fail; a blank field gets its own phone-specific null message.
		assertTrue(activity.checkMobileNumber(field("13800138000")));
		et = field("1380013800");
		assertRejected(activity.checkMobileNumber(et), R.string.toast_edit_invalid_phone, et);
		et = field(" ");
		assertRejected(activity.checkMobileNumber(et), R.string.toast_edit_null_phone, et);

		// checkMobileNumber2 takes a plain string and has no field to focus, so only the result
		// and toast are checked. Toasts are reset first so each assertion sees the toast from that
		// call; null and twelve digits both count as invalid.
		assertTrue(activity.checkMobileNumber2("13800138000"));
		ShadowToast.reset();
		assertFalse(activity.checkMobileNumber2(null));
		assertEquals(activity.getString(R.string.toast_edit_invalid_phone), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertFalse(activity.checkMobileNumber2("138001380001"));
		assertEquals(activity.getString(R.string.toast_edit_invalid_phone), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads the enter and exit animation ids the activity last passed to
	 * overridePendingTransition.
	 */
	private void assertSlide(int enter, int exit) {
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(enter, shadow.getPendingTransitionEnterAnimationResourceId());
		assertEquals(exit, shadow.getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void navigationSlidesForward() {
		Bundle bundle = new Bundle();
		bundle.putString("key", "value");
		// Forward navigation copies the bundle's extras into the started intent and uses
		// push_right_in with push_left_out.
		activity.toActivity(VersionActivity.class, bundle, false);
		assertEquals("value", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
		assertSlide(R.anim.push_right_in, R.anim.push_left_out);

		// The request code reaches the started intent unchanged.
		activity.toActivityForResult(VersionActivity.class, bundle, 7);
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, forResult.requestCode);
		assertEquals(VersionActivity.class.getName(), forResult.intent.getComponent().getClassName());

		activity.toActivity(VersionActivity.class);
		assertEquals(VersionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The one-argument form leaves this screen open; passing true also finishes it.
		assertFalse(activity.isFinishing());
		activity.toActivity(VersionActivity.class, true);
		assertTrue(activity.isFinishing());
		assertSlide(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Test
	public void finishAndBackKeySlideBack() {
		// Closing, by finishActivity or by the back key, uses the reverse pair push_left_in and
		// push_right_out.
		activity.finishActivity();
		assertTrue(activity.isFinishing());
		assertSlide(R.anim.push_left_in, R.anim.push_right_out);

		// open() is called directly to get a fresh activity, because the first one is already
		// finishing.
		open();
		// The test expects onKeyDown to return false for the back key while still finishing the
		// screen.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		assertSlide(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Checks that the latest alert is showing with the given title and message and an OK positive
	 * button. Its negative button must be visible only when withCancel is set, and it must not
	 * close on a touch outside. The alert is returned so a caller can click a button.
	 */
	private AlertDialog assertAlert(String title, String message, boolean withCancel) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
		assertEquals(activity.getString(R.string.ok), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(withCancel ? View.VISIBLE : View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(alert).isCancelableOnTouchOutside());
		return alert;
	}

	@Test
	public void alertsAndToast() {
		String hint = activity.getString(R.string.hint);
		String update = activity.getString(R.string.dialog_newupdate);
		// A one-element array lets the lambda record the pressed button, since a lambda can only
		// capture effectively final locals.
		int[] pressed = new int[1];
		DialogInterface.OnClickListener listener = (dialog, which) -> pressed[0] = which;

		// The short forms use the hint string as title and show no cancel button; passing a
		// negative listener, even with a null positive one, adds the cancel button.
		activity.showAlert(R.string.dialog_newupdate);
		assertAlert(hint, update, false);
		activity.showAlert("内容");
		assertAlert(hint, "内容", false);
		activity.showAlert("标题", "内容", null, listener);
		assertAlert("标题", "内容", true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Button clicks reach the listener through the main looper, so it is idled before pressed
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, pressed[0]);

		// DialogUtils offers the same shapes as static methods taking the activity; its
		// five-argument form takes a title resource and separate positive and negative listeners.
		DialogUtils.showAlert(activity, "内容");
		assertAlert(hint, "内容", false);
		DialogUtils.showAlert(activity, R.string.dialog_newupdate);
		assertAlert(hint, update, false);
		DialogUtils.showAlert(activity, R.string.app_name, R.string.dialog_newupdate, listener, listener);
		assertAlert(activity.getString(R.string.app_name), update, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_POSITIVE, pressed[0]);

		activity.showToast(activity, "已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
	}
}
