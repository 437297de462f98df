/*
 * Serves as a common parent for the app's activities, giving them input checks for EditText
 * fields, navigation helpers with slide animations, and alert dialogs. Each check method that
 * fails shows a short toast, moves focus to the field at fault and returns false, so callers can
 * chain checks and stop at the first false. Navigation starts the target activity and then sets
 * the slide-in transition. finishActivity and the back key close with the reverse slide.
 */
package com.bridanix.mobile.jgdc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

public class BaseActivity extends FragmentActivity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the activity itself as a Context for subclasses; it stays null until onCreate
		// runs.
		mContext = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returns true when the field is absent, when it holds a whole number that Integer.parseInt
	 * accepts after trimming, or when it is blank and nullCheck is false. A blank field with
	 * nullCheck true fails, and so does text such as "12.5" or "99999999999" (past int range);
	 * each failure shows a toast, focuses the field and returns false.
	 */
	protected boolean checkIntEditText(EditText et, boolean nullCheck) {
		boolean result = false;
		if (et != null) {
			if (et.getText().toString() == null
					|| "".equals(et.getText().toString().trim())) {
				if (nullCheck) {
					Toast.makeText(this, R.string.toast_edit_null,
							Toast.LENGTH_SHORT).show();
					et.requestFocus();
				} else {
					result = true;
				}
			} else {
				try {
					Integer.parseInt(et.getText().toString().trim());
				} catch (Exception e) {
					Toast.makeText(this, R.string.toast_edit_invalid,
							Toast.LENGTH_SHORT).show();
					et.requestFocus();
					return result;
				}
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	protected boolean checkIntEditText(EditText et) {
		return checkIntEditText(et, true);
	}

	/**
	 * Same rules as checkIntEditText but parsed with Float.parseFloat, so "12.5" passes while
	 * "abc" fails.
	 */
	protected boolean checkFloatEditText(EditText et, boolean nullCheck) {
		boolean result = false;
		if (et != null) {
			if (et.getText().toString() == null
					|| "".equals(et.getText().toString().trim())) {
				if (nullCheck) {
					Toast.makeText(this, R.string.toast_edit_null,
							Toast.LENGTH_SHORT).show();
					et.requestFocus();
				} else {
					result = true;
				}
			} else {
				try {
					Float.parseFloat(et.getText().toString().trim());
				} catch (Exception e) {
					Toast.makeText(this, R.string.toast_edit_invalid,
							Toast.LENGTH_SHORT).show();
					et.requestFocus();
					return result;
				}
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	protected boolean checkFloatEditText(EditText et) {
		return checkFloatEditText(et, true);
	}

	/**
	 * Fails only on a blank field, one that is empty after trimming; a null field counts as
	 * passing.
	 */
	protected boolean checkNullEditText(EditText et) {
		boolean result = true;
		if (et != null) {
			if (et.getText().toString() == null
					|| "".equals(et.getText().toString().trim())) {
				Toast.makeText(this, R.string.toast_edit_null,
						Toast.LENGTH_SHORT).show();
				et.requestFocus();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks in order: first field blank, second field blank, then trimmed texts differ, so "abc "
	 * matches "abc". Only the first failure is reported.
	 */
	protected boolean checkRepeat(EditText et, EditText repeat) {
		boolean result = false;
		if (!checkNullEditText(et)) {
			et.requestFocus();
		} else if (!checkNullEditText(repeat)) {
			repeat.requestFocus();
		} else if (!et.getText().toString().trim()
				.equals(repeat.getText().toString().trim())) {
			repeat.requestFocus();
			Toast.makeText(this, R.string.toast_edit_invalid_repeat,
					Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Accepts any trimmed text of 15 or 18 characters and does not look at its content, so "123"
	 * fails on length alone.
	 */
	protected boolean checkIdCard(EditText et) {
		boolean result = false;
		if (!checkNullEditText(et)) {
			et.requestFocus();
		} else {
			int length = et.getText().toString().trim().length();
			if (length != 15 && length != 18) {
				et.requestFocus();
				Toast.makeText(this, R.string.toast_edit_invalid_id,
						Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Requires exactly 11 characters after trimming, and does not check that they are digits. A
	 * blank field gets its own toast, separate from the wrong-length one.
	 */
	protected boolean checkMobileNumber(EditText et) {
		boolean result = false;
		if (et.getText().toString() != null
				&& !"".equals(et.getText().toString().trim())) {
			if (et.getText().toString().trim().length() != 11) {
				et.requestFocus();
				Toast.makeText(this, R.string.toast_edit_invalid_phone,
						Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		} else {
			Toast.makeText(this, R.string.toast_edit_null_phone,
					Toast.LENGTH_SHORT).show();
			et.requestFocus();
		}
		return result;
	}

	/**
	 * Works on a plain string without trimming, so spaces count toward the 11. Null, empty and
	 * wrong length all show the same toast.
	 */
	protected boolean checkMobileNumber2(String phone) {
		boolean result = false;
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.toast_edit_invalid_phone,
					Toast.LENGTH_SHORT).show();
		} else {
			if (phone.length() != 11) {
				Toast.makeText(this, R.string.toast_edit_invalid_phone,
						Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * The transition is set right after startActivity so that it applies to this switch. With
	 * closeFlag set, the current activity finishes and leaves the back stack.
	 */
	protected void toActivity(Class<?> cls, boolean closeFlag) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		if (closeFlag) {
			finish();
		}
	}

	protected void toActivity(Class<?> cls, Bundle bundle,
			boolean closeFlag) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		// A null bundle starts the activity with no extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		if (closeFlag) {
			finish();
		}
	}
	
	protected void toActivity(Class<?> cls) {
		toActivity(cls, false);
	}

	/**
	 * The result arrives in onActivityResult with the given requestCode; the current activity
	 * stays open.
	 */
	protected void toActivityForResult(Class<?> cls, Bundle bundle,
			int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Public so that other code can close the activity with the backward slide; the transition
	 * call must follow finish to take effect.
	 */
	public void finishActivity() {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * OK is always added, even with a null listener, so the dialog can always be closed. Cancel
	 * appears only when a negative listener is given, and touches outside do not dismiss the
	 * dialog.
	 */
	protected void showAlert(int resTitle, int resMessage,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				resTitle).setMessage(resMessage);
		builder.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.cancel, negative);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showAlert(String title, String message,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				title).setMessage(message);
		builder.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.cancel, negative);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showAlert(int resTitle, int resMessage) {
		showAlert(resTitle, resMessage, null, null);
	}

	protected void showAlert(String title, String message) {
		showAlert(title, message, null, null);
	}

	/**
	 * Uses the shared hint string as the title.
	 */
	protected void showAlert(int resMessage) {
		showAlert(R.string.hint, resMessage);
	}

	protected void showAlert(String message) {
		showAlert(getString(R.string.hint), message);
	}

	/**
	 * Uses the given context rather than this activity, and a long duration, unlike the check
	 * toasts.
	 */
	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 拦截手机回退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs finishActivity to get the reverse slide. Because super is never called, no key
		// reaches the default handling, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
		}
		return false;
	}
}
