package com.meldenor.a.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.meldenor.a.viewer.utils.ViewerAPIResult;

import java.io.File;

public class ViewerStartupActivity extends MeldenorViewerActivity {
	@Override
	public void onCreate(Bundle icicle) {
		// Storage folder setup runs before any login starts. If storage is not writable a dialog
		// is shown, and its OK closes the app, so no login or home redirect follows.
		super.onCreate(icicle);
		setContentView(R.layout.viewer_startup);

		SharedPreferences settings = getSharedPreferences(
				"login",
				Context.MODE_PRIVATE);

		configureSDCard();
		if (!externalStorageWritable()) {
			return;
		}
		userName = settings.getString("username", null);
		password = settings.getString("password", null);
		guestUser = settings.getBoolean("guest", false);
		facebookUser = settings.getBoolean(
				"facebook", false);

		if (facebookUser) {
			facebookToken = settings.getString(
					"facebookToken", null);
		} else {
			facebookToken = null;
		}

		// No token, can't use it!
		if (facebookUser && (facebookToken == null))
			facebookUser = false;

		// A saved name without a password (cleared after a failed log-in) needs the log-in screen.
		if (userName != null && !facebookUser && password == null) {
			goToLoginActivity();
			finish();
			return;
		}

		// Either login path needs a stored username. A Facebook flag without a token falls through
		// to username/password login.
		if ((userName != null) && internetConnection()) {
			if (facebookUser)
				facebookLogin(facebookToken);
			else
				login(userName, password);

			// A failure to show the progress dialog is ignored, since the login request has
			// already been started.
			try {
				super.showProgressDialog(R.string.loadingMessage);
			} catch (Exception e) {
				// ignore
			}
		} else {
			// No username or no connectivity. Go to home page.
			Intent intent = new Intent(this, ViewerHomeActivity.class);
			// If the home activity is already in the task, the activities above it are closed
			// instead of a second copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void loginSuccessful(ViewerAPIResult result, boolean facebook,
			String token) {
		super.loginSuccessful(result, facebook, token);
		// no further flows needed...
		startActivity(new Intent(this, ViewerHomeActivity.class));
		finish();
	}

	/**
	 * A saved log-in that fails shows the error; its OK opens the log-in screen.
	 */
	@Override
	public void loginFailed(ViewerAPIResult result) {
		cancelProgressDialog();
		super.loginFailed(result);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				goToLoginActivity();
				finish();
			}
		});
	}

	@SuppressWarnings("unused")
	private void startSignup() {
		Intent intent = new Intent(this, ViewerSignupActivity.class);
		startActivity(intent);
		finish();
	}

	private void configureSDCard() {
		try {
			if (externalStorageWritable()) {
				String SDCardStoragePath = getString(R.string.SDCardStoragePath);
				File sdCard = Environment.getExternalStorageDirectory();
				File workingDirectory = new File(sdCard.getAbsolutePath()
						+ SDCardStoragePath);

				if (workingDirectory != null) {
					if (!workingDirectory.isDirectory()) {
						workingDirectory.mkdirs();
					}
				}
			} else {
				Log.e(this + "",
						"SD Card setup failed:SD card not writable.");

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Close the dialog and finish the activity
						okDialogIsShowing = false;
						dialog.dismiss();
						ViewerStartupActivity.this.finish();
					}
				};

				showDialog(getString(R.string.appNeedsWritableSDCard), listener);
			}

		} catch (Exception e) {
			Log.e(this + "", "SD Card setup failed:" + e.getMessage());
		}
	}
}
