/*
 * Runs the Twitter OAuth sign-in in two background steps. onCreate sets up the inherited twitter
 * client with the app's consumer key pair, fetches a request token off the main thread and opens
 * its authorization URL in the browser. When the browser returns to CALLBACK_URL, onNewIntent
 * trades the kept requestToken and the verifier for an access token. It then saves the token and
 * secret in the private "twitter" preferences, hands them to setTwitterUserToken and closes the
 * screen.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Connects a Twitter account by OAuth: the browser shows Twitter's authorize page, which calls
 * back CALLBACK_URL with a verifier. The access token is kept in the "twitter" preferences.
 */
public class SingleTwitterConnectActivity extends MeldenorSingleAppActivity {
	public static final String CALLBACK_URL = "qp1051-twitter://callback";
	/**
	 * The first background task sets this and the second reads it, so the callback has to arrive
	 * after the first task has finished.
	 */
	private RequestToken requestToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_connect);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(getString(R.string.twitterConsumerKey), getString(R.string.twitterConsumerSecret));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					return requestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					Log.e(""+this, "Error getting Twitter request token:"+e.getMessage());
					return null;
				}
			}
			@Override
			protected void onPostExecute(String url) {
				if (url != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// Without a request token there is nothing to authorize, so the screen closes
					// at once.
					finish();
				}
			}
		}.execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Any intent that does not start with CALLBACK_URL is ignored, and the screen stays open
		// waiting for the real callback.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					// The verifier is read from the callback's oauth_verifier query parameter.
					return twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
				} catch (TwitterException e) {
					Log.e(""+this, "Error getting Twitter access token:"+e.getMessage());
					return null;
				}
			}
			@Override
			protected void onPostExecute(AccessToken token) {
				if (token != null) {
					SharedPreferences.Editor editor = getSharedPreferences("twitter", MODE_PRIVATE).edit();
					editor.putString("token", token.getToken());
					editor.putString("secret", token.getTokenSecret());
					editor.commit();
					setTwitterUserToken(token.getToken(), token.getTokenSecret());
				}
				// The screen closes whether or not the exchange worked; on failure nothing is
				// saved.
				finish();
			}
		}.execute();
	}
}
