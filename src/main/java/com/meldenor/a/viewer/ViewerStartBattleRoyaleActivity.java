/*
 * Shows the Battle Royale instructions and lets the user request a battle for the current pack.
 * The instructions are a page from the app's assets, shown in a transparent WebView that is hidden
 * if loading throws. The button posts the pack's user_pack_id and uuid as an "R0002" API task
 * behind a progress dialog. Success shows a confirmation, while failure or disconnection shows an
 * error. Each outcome cancels the dialog.
 */
package com.meldenor.a.viewer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import org.json.JSONObject;

public class ViewerStartBattleRoyaleActivity extends MeldenorViewerActivity {
	
	WebView myWebView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_start_battle_royale);
		myWebView = (WebView)findViewById(R.id.startBRWebview);
		String instructionsResource = "file:///android_asset/"+getString(R.string.startBRInstructionsResource);
		if (myWebView!=null && instructionsResource!=null) {
			try {
				myWebView.setBackgroundColor(Color.TRANSPARENT);
				myWebView.loadUrl(instructionsResource);
			}
			catch(Exception ex) {
				myWebView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void onStartBattleRoyaleButton(View v) {
		JSONObject jsonRoot = new JSONObject();
		try {
    		String userPackId = currentPack.getUserPackId();
			jsonRoot.put("user_pack_id",userPackId);
			String uuid = currentPack.getUuid();
			jsonRoot.put("uuid",uuid);
		}
		catch(Exception ex) {
			// Any failure reading the pack, including a null currentPack, abandons the request
			// before a task or dialog is created.
			jsonRoot = null;
		}
		if (jsonRoot==null) return;
		ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
			@Override
			public void loaded(ViewerAPIResult r) {
				if (r.isSuccess()) {
					battleStarted();
				}
				else {
					battleRequestFailed();
				}
			}
			@Override
			public void closed(ViewerAPIResult r)
			{
				// A closed request only removes the progress dialog, with no message.
				battleRequestClosed();
			}
			@Override
			public void disconnected() {
				battleRequestFailed();
			}
    	});
		super.showProgressDialog(R.string.loadingMessage);
		String json = jsonRoot.toString();
    	task.execute(new String[] { "R0002", json });
	}
	
	protected void battleStarted()
	{
		super.cancelProgressDialog();
		super.showOKDialog(getString(R.string.battleRoyaleStarted));
	}
	
	protected void battleRequestFailed()
	{
		super.cancelProgressDialog();
		super.showOKDialog(getString(R.string.cannotPostRequest));
	}
	protected void battleRequestClosed()
	{
		super.cancelProgressDialog();
	}
}
