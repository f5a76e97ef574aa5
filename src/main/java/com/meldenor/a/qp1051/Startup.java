package com.meldenor.a.qp1051;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.utils.ViewerAPI;
import com.meldenor.a.viewer.utils.ViewerAPIResult;

import java.io.File;

/*
Start up splash page:

This class provides the start-up screen
*/



public class Startup extends MeldenorSingleAppActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup UI
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_startup);
	    Log.i(""+this,"Starting...");
	    
		// Only logs whether a Facebook session exists. Nothing below depends on it.
		getFacebook();
		if (facebook == null) {
			Log.i(""+this,"FB null");
		} else {
			Log.i(""+this,"FB not null");
		}
		
	    // Restore preferences
		SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
		
		configureSDCard();
		// Without writable storage the warning stays up, and its OK closes the app.
		if (!MeldenorSingleAppActivity.externalStorageWritable()) {
			return;
		}
		
		
		// Loads the course before the saved login is read.
		getCourse();
	    
		
		userName = settings.getString("username", null);
		password = settings.getString("password", null);
		guestUser = settings.getBoolean("guest", false);
		facebookUser = settings.getBoolean("facebook", false);

		// The API is built with the stored name and password before the Facebook token is known.
		api = new ViewerAPI(apiUrl, userName, password);
		
		if (facebookUser) {
			facebookToken = settings.getString("facebookToken", null);
		} else {
			facebookToken = null;
		}
		// A Facebook user with no saved token falls back to password login with the stored
		// credentials.
		if (facebookUser && facebookToken == null) {
			facebookUser = false;
		}
		
		// A saved name without a password (cleared after a failed log-in) needs the log-in screen.
		if (userName != null && !facebookUser && password == null) {
			goToLoginActivity();
			finish();
			return;
		}

		// Both branches try the saved login. They differ only when no username is stored: online
		// goes to registration, offline goes straight home.
		if (this.internetConnection()) {
			// Try to login
			if (userName != null ) {
				if (facebookUser) {
					facebookLogin(facebookToken);
				} else {
					login(userName,password);
				}
				
		        try {
		        	// A progress dialog that fails to open is ignored, and the login still
		        	// continues.
		        	super.showProgressDialog(R.string.loadingMessage);
		        } catch (Exception e) {
		        	// Couldn't start a progress dialog.
		        }
			} else {
				// If there is no username, go to the Register page
				goToRegisterActivity();
				finish();
			}
		    
		} else {
			
			if (userName != null ) {
				if (facebookUser) {
					facebookLogin(facebookToken);
				} else {
					login(userName,password);
				}
			   
		        try {
		        	super.showProgressDialog(R.string.loadingMessage);
		        } catch (Exception e) {
		        	// Couldn't start a progress dialog.
		        }
			} else {
				// Launch the Home Activity
				Intent homeIntent = new Intent(Startup.this, SingleHomeActivity.class);
		    	// CLEAR_TOP removes any existing activities above an older Home instance.
		    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(homeIntent);
	    		finish();
			}
			
		}
		
	}
	
	/**
	 * After login, this opens Home and removes the splash from the back stack.
	 */
	@Override
	public void loginSuccessful(ViewerAPIResult r, boolean facebook, String facebookToken) {
		super.loginSuccessful(r, facebook, facebookToken);
		
		// Launch the Home Activity
		Intent homeIntent = new Intent(Startup.this, SingleHomeActivity.class);
		startActivity(homeIntent);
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

	/**
	 * Creates the app's storage directory on external storage. If storage cannot be written, it
	 * shows a dialog whose OK button closes the app.
	 */
	private void configureSDCard() {
		try {
			// Check the SD card is configured
	        if (MeldenorSingleAppActivity.externalStorageWritable()) {
	        	String SDCardStoragePath = getString(R.string.SDCardStoragePath);
	        	
	        	// Create a working directory
	    		File sdCard = Environment.getExternalStorageDirectory();
	    		File workingDirectory = new File(sdCard.getAbsolutePath() + SDCardStoragePath);
	        	// mkdirs also creates missing parent directories. Its result is not checked.
	        	if (workingDirectory != null && !workingDirectory.isDirectory()) {
	        		workingDirectory.mkdirs();
	        	}
	        	
	        } else {
	        	Log.e(""+this,"SD Card setup failed:SD card not writable.");
	    		
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		        		// This clears the shared flag so a later OK dialog can be shown.
		        		MeldenorViewerActivity.okDialogIsShowing = false;
		        		dialog.dismiss();
		        		Startup.this.finish();
		        	}
		        };
		        showDialog(getString(R.string.appNeedsWritableSDCard), l);
	        }
			
		} catch (Exception e) {
			Log.e(""+this,"SD Card setup failed:"+e.getMessage());
		}
	}

}
