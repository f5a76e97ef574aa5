/*
 * A settings screen: logout logs out, opens the login screen and closes this one, while the cash
 * button opens MeldenorCash only for a logged-in user and otherwise shows a message.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldenor.a.viewer.billing.MeldenorCash;

public class ViewerOptionsActivity extends MeldenorViewerActivity{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMyContentView();
	}
	
	
	public void onLogoutButton(View v){
		logout();
		goToLoginActivity();
		finish();
	}
	
	
	public void onQCashButton(View v){
		if (user != null && loggedIn) {
			Intent i = new Intent(this, MeldenorCash.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			showOKDialog(getString(R.string.youMustBeLoggedInTOBuyQCash));
		}
	}
		
	@Override
	protected void setMyContentView() {
		setContentView(R.layout.viewer_options);
	}
	
}
