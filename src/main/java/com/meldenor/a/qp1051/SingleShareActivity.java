/*
 * Passes on the message from the starting intent in three ways. It can go to a Twitter screen as
 * an extra, to the system share chooser as plain text, or to a Facebook feed post. The Facebook
 * path posts at once when the inherited facebook session is valid. Otherwise it starts the connect
 * screen under request code 1 and posts from onActivityResult once that screen returns with a
 * valid session.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shares the "message" extra by Twitter, e-mail or Facebook. Facebook posting needs a session,
 * which the Facebook connect screen gives.
 */
public class SingleShareActivity extends MeldenorSingleAppActivity {

	private String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// This is null when the starting intent has no "message" extra, and every share path
		// passes it on unchanged.
		message = getIntent().getStringExtra("message");

		findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SingleShareActivity.this, SingleTwitterActivity.class);
				intent.putExtra("message", message);
				startActivity(intent);
			}
		});
		findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(intent, getString(R.string.share)));
			}
		});
		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (facebook != null && facebook.isSessionValid()) {
					postToFacebook();
				} else {
					// Request code 1 is matched in onActivityResult, which checks only the session
					// state and never the result code.
					startActivityForResult(getFacebookConnectIntent(), 1);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed or cancelled connect leaves the session invalid, so nothing is posted and no
		// message is shown.
		if (requestCode == 1) {
			if (facebook != null && facebook.isSessionValid()) {
				postToFacebook();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only an IOException is caught here; on that failure the error is logged and no toast
	 * appears.
	 */
	private void postToFacebook() {
		Bundle params = new Bundle();
		params.putString("message", message);
		try {
			facebook.request("me/feed", params, "POST");
			Toast.makeText(this, "Posted", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e(""+this, "Error posting to Facebook:"+e.getMessage());
		}
	}
}
