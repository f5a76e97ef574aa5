/*
 * A ListActivity base that, on create, copies the shared user, course, API, context and
 * resource-base values out of MeldenorViewerActivity statics and builds a media holder from them.
 * It tracks in splashShowing whether a splash layout covers the screen, keeps that flag across
 * recreation through the saved-state bundle, and removes the splash when the screen is restarted.
 * The alert, its showing flag and the progress dialog are static, so every instance shares one OK
 * dialog and one progress dialog. The splash, OK-dialog and progress-dialog helpers each replace
 * the earlier one rather than stacking a new one.
 */
package com.meldenor.a.viewer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.dataUtils.CourseListItem;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerUser;
import com.meldenor.a.viewer.utils.ViewerAPI;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import java.util.ArrayList;

/**
 * List-screen base for the viewer. It reuses the user, course, API and dialog state held in
 * MeldenorViewerActivity statics, and subclasses supply their layout through setMyContentView.
 */
public class MeldenorViewerListActivity extends ListActivity {
	/**
	 * Static, so each onCreate overwrites it with the R.string.api_url value for all instances.
	 */
	public static String apiUrl;
	/**
	 * One progress dialog for all instances; showProgressDialog cancels the current one before
	 * making a new one.
	 */
	public static ProgressDialog viewerProgressDialog;
	/**
	 * These two are copied once, when this class is first loaded. Later changes to the
	 * MeldenorViewerActivity fields do not show up here.
	 */
	public static boolean okDialogIsShowing = MeldenorViewerActivity.okDialogIsShowing;
	public static boolean progressDialogIsShowing = false;
	public static AlertDialog alert = MeldenorViewerActivity.alert;
	/**
	 * Set true by putUpSplash and false by tearDownSplash, and restored from the "splashShowing"
	 * key after recreation.
	 */
	protected boolean splashShowing;
	protected ViewerMediaHolder myMediaHolder;

	Context thisApplicationContext;
	ViewerAPI api;
	ViewerUser user;
	ViewerCourse currentCourse;
	ArrayList<CourseListItem> displayList;
	String urlResourceBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiUrl = getApiUrl();
		// These are whatever the MeldenorViewerActivity statics hold at this moment. If one is null
		// there, it is null here too.
		thisApplicationContext = MeldenorViewerActivity.thisApplicationContext;
		user = MeldenorViewerActivity.user;
		currentCourse = MeldenorViewerActivity.currentCourse;
		api = MeldenorViewerActivity.api;
		urlResourceBase = MeldenorViewerActivity.urlResourceBase;
		// Needs urlResourceBase, so it must come after the copy above.
		myMediaHolder = new ViewerMediaHolder(this, urlResourceBase);

		if (savedInstanceState != null) { // the activity is resumed
			if (savedInstanceState.containsKey("splashShowing")) {
				splashShowing = savedInstanceState.getBoolean("splashShowing");
			}
		} else {
			splashShowing = false;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A screen coming back after being stopped should not still show the splash.
		if (splashShowing) {
			tearDownSplash();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// Written before super so it goes into the same bundle the framework saves.
		saveInstanceState.putBoolean("splashShowing", splashShowing);
		super.onSaveInstanceState(saveInstanceState);
	}

	public boolean internetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so any non-null
		// result counts as a connection, even one still connecting.
		if (activeNetInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	public void signUp() {
		Intent i = new Intent(this, ViewerSignupActivity.class);
		startActivity(i);
	}

	public void showOKDialog(final String message) {
		// This guard stops dialogs from stacking. The OK button, clearAllDialogs and the end of the
		// screen that shows the dialog reset the flag.
		if (!okDialogIsShowing) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							okDialogIsShowing = false;
							dialog.dismiss();
						}
					});
			// Running on the UI thread lets background callbacks call this. The flag is only set
			// inside the runnable, so two quick calls can both pass the guard; clearAllDialogs
			// then dismisses the first, leaving only the last on screen.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clearAllDialogs();
					alert = builder.create();
					alert.setOwnerActivity(MeldenorViewerListActivity.this);
					try {
						alert.show();
						okDialogIsShowing = true;
					} catch (Exception e) {
						Log.e("" + this, "OK Dialog for message:\"" + message + "\" encountered error:" + e.getMessage());
					}
				}
			});
		}
	}

	public void clearAllDialogs() {
		// The static alert may belong to another screen, and any error while dismissing it is
		// ignored.
		if (alert != null && alert.isShowing()) {
			try {
				alert.dismiss();
			} catch (Exception e) {

			}
		}
		okDialogIsShowing = false;
	}

	@Override
	public void onDestroy() {
		// The OK dialog goes with the screen that shows it, so later screens can show theirs.
		if (alert != null && alert.getOwnerActivity() == this) {
			clearAllDialogs();
		}
		super.onDestroy();
	}

	public Boolean hasAd(ViewerCourse course) {
		// Returns course.hasAd() only when ANDROID_ID can be read and a course is given; otherwise
		// false.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Boolean hasAd = false;

		if (android_id != null && course != null) {
			hasAd = course.hasAd();
		}
		return hasAd.booleanValue();
	}

	protected void putUpSplash(Bitmap splashImage) {
		try {
			// The splash layout goes in even when splashImage is null; the views are only made
			// visible when the image and both views exist.
			setContentView(R.layout.splash_layout);
			// Set before the view lookups so the catch block can restore the screen; if
			// setContentView itself throws, the flag is still false and nothing is restored.
			splashShowing = true;
			LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splashLayout);
			ImageView splashView = (ImageView) findViewById(R.id.splashImageView);
			if (splashLayout != null && splashView != null && splashImage != null) {
				splashView.setImageBitmap(splashImage);
				splashView.setVisibility(View.VISIBLE);
				splashLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.e("" + this, "Error putting up splash:" + e.getMessage());
			if (splashShowing) {
				tearDownSplash();
			}
		}
	}

	protected void tearDownSplash() {
		if (splashShowing) {
			// Empty in this class, so here the splash layout stays in place and only the flag
			// changes.
			setMyContentView();
			splashShowing = false;
		}
	}

	protected void setMyContentView() {
	}

	public boolean showProgressDialog(int id) {
		boolean isShowing = false;
		try {
			// An unknown id throws here; it is caught below and false is returned with no dialog.
			String message = this.getString(id);
			if (viewerProgressDialog != null && viewerProgressDialog.isShowing()) {
				viewerProgressDialog.cancel();
				progressDialogIsShowing = false;
			}

			// An empty message leaves the old dialog cancelled and shows nothing, returning false.
			if (message != null && message.length() > 0) {
				viewerProgressDialog = new ProgressDialog(this);
				viewerProgressDialog.setCancelable(false);
				viewerProgressDialog.setMessage(message);
				viewerProgressDialog.show();
				isShowing = true;
			}

		} catch (Exception e) {
			Log.e("" + this, "Error showing progress dialog:" + e.getMessage());
		}
		return isShowing;
	}

	public void cancelProgressDialog() {
		// Only hides the dialog; the static reference stays for the next check.
		if (viewerProgressDialog != null && viewerProgressDialog.isShowing()) {
			viewerProgressDialog.cancel();
		}
	}

	public String getApiUrl() {
		return this.getString(R.string.api_url);
	}
}
