package com.amazonaws.mobilehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A helper object to interact with views as needed by the
 * content of this application
 */
public final class ViewHelper {

	/**
	 * Shows a dialog box with a neutral button.
	 *
	 * @param parent the parent activity.
	 * @param title the title to display.
	 * @param message the message to display.
	 */
	public static void showDialog(final Activity parent, final String title, final String message) {
		// A null parent makes this return without showing anything, so callers get no signal that
		// the dialog was skipped.
		if (parent == null) return;
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Passing a null listener gives a button whose only effect is to dismiss the dialog.
		alertDialog.setNeutralButton(android.R.string.ok,null);
		// The builder is bound to the parent activity, so this must run on that activity's UI
		// thread while it is still alive.
		alertDialog.show();
	}

	/**
	 * Shows a dialog box with positive and negative buttons.
	 *
	 * @param parent the parent activity.
	 * @param title the title to display.
	 * @param message the message to display.
	 * @param positiveText the text to display in the positive button.
	 * @param positiveListener the click listener for the positive button (can be null).
	 * @param negativeText the text to display in the negative button.
	 * @param negativeListener the click listener for the negative button (can be null).
	 */
	public static void showDialog(final Activity parent, final String title, final String message,
			final String positiveText, final DialogInterface.OnClickListener positiveListener,
			final String negativeText, final DialogInterface.OnClickListener negativeListener) {
		// A null parent makes this return without showing anything, just as the single-button
		// variant does.
		if (parent == null) return;
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(parent);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Either listener may be null; that button then only dismisses the dialog.
		alertDialog.setPositiveButton(positiveText, positiveListener);
		alertDialog.setNegativeButton(negativeText, negativeListener);
		alertDialog.show();
	}

}
