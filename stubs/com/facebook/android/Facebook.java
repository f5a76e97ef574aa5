package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's sign-in client (a sign-in service that can't be had here).
 * authorize completes at once, without a dialog, with the access token "fb-" + app id, which the
 * stand-in server knows as a Facebook user's. As on a device signed in to Facebook, the session
 * stays for every client of the same app id. request keeps what is posted.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static final Map<String, String> sessions = new HashMap<String, String>();
	private final String appId;
	private final List<Bundle> posted = new ArrayList<Bundle>();

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return getAccessToken() != null;
	}

	public String getAccessToken() {
		return sessions.get(appId);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		sessions.put(appId, "fb-" + appId);
		Bundle values = new Bundle();
		values.putString("access_token", getAccessToken());
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("no session");
		}
		posted.add(parameters);
		return "{\"id\":\"" + posted.size() + "\"}";
	}
}
