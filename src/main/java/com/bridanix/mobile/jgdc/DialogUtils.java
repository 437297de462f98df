/*
 * Static versions of BaseActivity's alert helpers that take the Context to build the dialog from,
 * so code outside an activity subclass can show the same OK/Cancel alerts.
 */
package com.bridanix.mobile.jgdc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
	/**
	 * OK is always shown; Cancel appears only with a non-null negative listener. Touches outside
	 * do not close the dialog, though back still can, since setCancelable is left unchanged.
	 */
	public static void showAlert(Context context, int resTitle, int resMessage,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(
				resTitle).setMessage(resMessage);
		builder.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.cancel, negative);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showAlert(Context context, String title, String message,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(
				title).setMessage(message);
		builder.setPositiveButton(R.string.ok, positive);
		if (negative != null) {
			builder.setNegativeButton(R.string.cancel, negative);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showAlert(Context context, int resTitle, int resMessage) {
		showAlert(context, resTitle, resMessage, null, null);
	}

	public static void showAlert(Context context, String title, String message) {
		showAlert(context, title, message, null, null);
	}

	public static void showAlert(Context context, int resMessage) {
		showAlert(context, R.string.hint, resMessage);
	}

	/**
	 * Resolves the hint title through the given context before delegating.
	 */
	public static void showAlert(Context context, String message) {
		showAlert(context, context.getString(R.string.hint), message);
	}
}
