/*
 * Shows the app's AlertDialogs through one shared builder that sets the title to Defs.appName and
 * the message text. Each show call returns at once; answers reach the caller later through the
 * given click listeners or the password callback. Every dialog except the plain alert is
 * non-cancelable, so it closes only through one of its buttons.
 */
package org.welvanex.fileaccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * The app's message, question and password dialogs, all titled with the app name.
 */
public class OwnDialog {

	/**
	 * Gets the typed text once OK is pressed; the text may be empty.
	 */
	public interface PasswordDialogCallback {
		void onFinished(String password);
	}

	private static AlertDialog.Builder builder(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Defs.appName);
		builder.setMessage(msg);
		return builder;
	}

	public static void createAlert(Context context, String msg) {
		// With a null listener, OK only closes the dialog.
		builder(context, msg).setPositiveButton("OK", null).show();
	}

	/**
	 * Closes the activity once the message is acknowledged.
	 */
	public static void createAlertAndFinish(final Activity activity, String msg) {
		// Non-cancelable, because closing the dialog with Back would leave the activity open.
		builder(activity, msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/**
	 * A question with Yes and No; the no listener may be null.
	 */
	public static void createChoice(Context context, String msg,
			DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		// Yes and No are the only way out, so exactly one of the two listeners runs, or neither if
		// the no listener is null and No is pressed.
		builder(context, msg).setCancelable(false).setPositiveButton("Yes", yes)
				.setNegativeButton("No", no).show();
	}

	public static void createPasswordDialog(Context context, String msg,
			final PasswordDialogCallback callback) {
		final EditText passwordView = new EditText(context);
		// The password variation masks the characters as they are typed.
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder(context, msg).setView(passwordView).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read at click time, so it is whatever the field holds when
						// OK is pressed.
						callback.onFinished(passwordView.getText().toString());
					}
				}).show();
	}
}
