/*
 * Gets a Facebook session with the publish_stream permission and reports the outcome to the
 * activity that started this one. onCreate calls authorise(). A session that is already valid
 * finishes at once. Otherwise the SDK login dialog runs, and its listener decides the outcome.
 * Every outcome, including errors and cancel, sets RESULT_OK with a boolean "success" extra and
 * finishes, so callers must read the extra rather than the result code.
 */
package com.meldenor.a.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class ViewerFacebookConnectActivity extends MeldenorViewerActivity {

	/**
	 * Shared by sessionValid and sessionNotValid, which put the "success" flag on it before
	 * finishing.
	 */
	Intent returnIntent;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_facebook_connect);
		// Must exist before authorise(), because a session that is already valid finishes inside
		// that call.
		returnIntent =new Intent();
		facebook = getFacebook();
		try {
			authorise();
		}
		catch(Exception e) {
			// An exception while starting authorisation still counts as a failure, so the caller
			// always gets a result.
			Log.e(""+this,"Error in Facebook authorise:"+e.getMessage());
			sessionNotValid();
		}
	}

	private void sessionValid() {
		returnIntent.putExtra("success", true);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
	
	private void sessionNotValid() {
		returnIntent.putExtra("success", false);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private void authorise() {
		if (facebook.isSessionValid()) {
			sessionValid();
		}
		else 
		{
			facebook.authorize(this,new String[] {"publish_stream"}, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					facebookToken = facebook.getAccessToken();
					// A success callback alone is not enough; a null or empty token is treated as
					// failure.
					if ((facebookToken!=null)&&(facebookToken.length()>0)) {
						sessionValid();
					}
					else {
						Log.e(""+this,"Facebook authorise returned success but token was:"+facebookToken);
						sessionNotValid();
					}
				}
				@Override
				public void onFacebookError(FacebookError e) {
					Log.e(""+this,"onFacebookError:"+e.getMessage());
					sessionNotValid();
				}
				@Override
				public void onError(DialogError e) {
					Log.e(""+this,"onFacebookError:"+e.getMessage());
					sessionNotValid();
				}
				@Override
				public void onCancel() {
					Log.e(""+this,"onCancel called");
					sessionNotValid();
				}
			});
		}
	}
}
