/*
 * Signup screen: the signup button sends the typed username and password, the device locale's
 * country code and "false" as a "signup" API task. A successful reply logs the user in through the
 * base class and opens the agreement screen. A failed reply or a dropped connection shows a toast.
 * A second button switches to the login screen, and the Facebook button starts the inherited
 * Facebook connect unless a check is already running.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

public class ViewerSignupActivity extends MeldenorViewerActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.viewer_signup);
		
		Button btnGotoLogin = (Button) this.findViewById(R.id.btnGotoLogin);
		btnGotoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = getLoginIntent();
				try {
					startActivity(i);
				} catch (Exception e) {
					Log.e("" + this, "Error in btnGotoLogin.setOnClickListener:" + e.getMessage());
				}
			
				finish();
			}
		});
		
		Button btn = (Button) this.findViewById(R.id.btnSignup);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the soft keyboard so it does not stay over the screen while the request
				// runs.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				ViewerAPITask task = new ViewerAPITask(api, ViewerSignupActivity.this, new ViewerCBTask() {
					public void loaded(ViewerAPIResult r) {
					}
					public void closed(ViewerAPIResult r) {
						// The result is handled in closed; loaded is left empty.
						if (r.isSuccess()) {
							signupSuccessful(r);
						} else {
							Toast toast = Toast.makeText(ViewerSignupActivity.this, r.getErrorMessage(), Toast.LENGTH_LONG);
							toast.show();
						}
					}
					public void disconnected() {
						String message = "network disconnected";
						Toast toast = Toast.makeText(ViewerSignupActivity.this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				});
				
				EditText inputUsername = (EditText) findViewById(R.id.editSignupUsername);
				
				EditText inputPassword = (EditText) findViewById(R.id.editSignupPassword);
				
				// These are inherited fields, so the base login handling can read the credentials
				// after the reply.
				userName = inputUsername.getText().toString();
				password = inputPassword.getText().toString();
				
				task.execute(new String[] { "signup", userName, password, getResources().getConfiguration().locale.getCountry(), "false"});
			}
		});
	}
	
	@Override
	protected Intent getLoginIntent() {
		return new Intent(this, ViewerLoginActivity.class);
	}
	
	protected void signupSuccessful(ViewerAPIResult r) {
		
		// Calls the base method directly, skipping this class's override, so a new account goes to
		// the agreement screen instead of the home page.
		super.loginSuccessful(r, false, null); // false indicates a local, non-Facebook login
		
		Intent intent = getAgreementIntent();

		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(""+this,"Error in signupSuccessful:"+e.getMessage());
		}
	    finish();	
	}
	
	@Override
	public void loginSuccessful(ViewerAPIResult r, boolean facebook, String facebookToken) {
		
		super.loginSuccessful(r, facebook, facebookToken);
		
		Intent i = getHomePageIntent();
		// Clear the activities above the home page from the task
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(i);
		} catch (Exception e) {
			Log.e(""+this,"Error in loginSuccessful:"+e.getMessage());
		}
	    finish();	
	}

	protected Intent getHomePageIntent() {
		return new Intent(this, ViewerHomeActivity.class);
	}

	protected Intent getAgreementIntent() {
		return new Intent(this, ViewerAgreementActivity.class);
	}
	
	public void onFacebookButton(View v) {
		if (!checkingFacebook) {
			facebookConnect();
		}
	}
	
	@Override
	public void onResume() {
		// Resetting the flag on every return lets the Facebook button work again after a Facebook
		// check leaves this screen.
		checkingFacebook = false;
		super.onResume();
	}
}
