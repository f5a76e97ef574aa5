/*
 * Collects credentials and starts one of three login routes: username and password, a guest
 * account made through a sign-up call, or a Facebook connect. The checkingFacebook flag is reset
 * in onCreate and onResume, and while it is set the signup, login and skip buttons do nothing.
 * Each route sets the shared userName, password, guestUser and facebookUser fields before calling
 * into the parent class. loginSuccessful then sends guests to their course list and everyone else
 * to the home page, and closes this screen.
 */
package com.meldenor.a.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.meldenor.a.viewer.utils.ViewerUtils;

public class ViewerLoginActivity extends MeldenorViewerActivity{
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_login);
        
        checkingFacebook = false;

        final Button   btnGotoSignup	= (Button) findViewById(R.id.btnGotoSignup);
        btnGotoSignup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (checkingFacebook){
            		return;
            	}
            	Intent i = getSignupIntent();

            	try{
            		startActivity(i);
            	}catch (Exception x){
            		Log.e(""+this,"Error in btnGotoSignup.setOnClickListener:"+x.getMessage());
            	}
            	// This screen is finished even when startActivity throws, because that error is
            	// only logged.
            	finish();
            }
        });

        Button btn = (Button) findViewById(R.id.btnLogin);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (checkingFacebook){
            		return;
            	}
            	// Hides the keyboard before the login request is sent.
            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            	EditText inputUsername = (EditText) findViewById(R.id.editUsername);
            	EditText inputPassword = (EditText) findViewById(R.id.editPassword);
            	
            	userName  = inputUsername.getText().toString();
            	password  = inputPassword.getText().toString();
            	// Clearing both flags marks this as a plain account login; loginSuccessful reads
            	// guestUser to pick the next screen.
            	guestUser = false;
            	facebookUser = false;
            	
            	login(userName, password);
            }
         });
        Button skipButton = (Button) findViewById(R.id.btnSkip);
        // The skip button may be absent from the layout, and then no handler is set.
        if (skipButton != null){
        	skipButton.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		if (checkingFacebook){
            			return;
            		}
            		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            		confirmGuestLogin();
            	}
        	});
        }
    }
    
    protected Intent getSignupIntent(){
    	return new Intent(this,ViewerSignupActivity.class);
    }
    
    /**
     * Asks for confirmation before a guest login; only the OK button goes on to loginAsGuest, and
     * the dialog is not cancelable, so back does not close it.
     */
    protected void confirmGuestLogin(){

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(getString(R.string.confirmSkipMessage))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        loginAsGuest();
                   }
               })
               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                   }
               });
        
        // On the UI thread, any open dialogs are cleared and the new one is kept in the shared
        // alert field; a failure to show it is only logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
            	clearAllDialogs();
                MeldenorViewerActivity.alert = builder.create();
                try{
                	MeldenorViewerActivity.alert.show();
                }catch(Exception x){
                	Log.e(""+this,"Error in confirmGuestLogin dialog:"+x.getMessage());
                }
            }     
        });
    }
    
    /**
     * Creates a guest account. The sign-up call's closed callback logs in on success and otherwise
     * shows the server's error; a disconnect shows a toast. Both failure paths cancel the progress
     * dialog.
     */
    protected void loginAsGuest(){
    	ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
    		public void loaded(ViewerAPIResult r) {}
    		public void closed(ViewerAPIResult r) {
    			if (r.isSuccess()) {
    				loginSuccessful(r,false,null);
    			} else {
    				cancelProgressDialog();
    				Toast.makeText(ViewerLoginActivity.this, r.getErrorMessage(), Toast.LENGTH_LONG).show();
    			}
    		}
    		public void disconnected() {
    			cancelProgressDialog();
    			Toast.makeText(ViewerLoginActivity.this, "network disconnected",Toast.LENGTH_LONG).show();
    		}
    	});
		userName  = ViewerUtils.getGuestUserName();
		password = "guest";
		guestUser = true;
		facebookUser = false;
		// The arguments are the call name, the generated user name, the fixed guest password, the
		// country code of the device locale and the string "true".
		task.execute("signup", userName, password, getResources().getConfiguration().locale.getCountry(),"true");
		// The progress dialog is cancelled in loginSuccessful, or when the sign-up fails or
		// disconnects.
		showProgressDialog(R.string.loadingMessage);
    }
    
    @Override
	public void loginSuccessful(ViewerAPIResult r, boolean facebook, String facebookToken) {
    	// The parent's handling runs first; this class then picks the next screen from guestUser.
    	super.loginSuccessful(r, facebook, facebookToken);
    	cancelProgressDialog();
		Intent i;
		if (guestUser){
			i  = getMyCoursesIntent();
		}else{
			i = getHomePageIntent();
		}
		// With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the activities above
		// it are closed.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try{
			startActivity(i);
		}catch(Exception x){
			Log.e(""+this,"Error in loginSuccessful:"+x.getMessage());
		}
		finish();
	}
	
	protected Intent getHomePageIntent(){
		return new Intent(this,ViewerHomeActivity.class);
	}
	
	protected Intent getMyCoursesIntent(){
		return new Intent(this,ViewerMyCoursesActivity.class);
	}
    
    @Override
	public void loginDisconnected(){
		super.loginDisconnected();
		// Also closes the progress dialog shown for a guest login when the login disconnects.
		cancelProgressDialog();
	}
    
    public void onFacebookButton(View v){
    	// facebookUser is set only when no Facebook check is running; guestUser is cleared either
    	// way.
    	if (!checkingFacebook){
    		facebookUser = true;
    	}
    	guestUser = false;
    	facebookConnect();
    }
    
    @Override
	public void onResume(){
    	// Reset before the parent's onResume, so the buttons react again after returning to this
    	// screen.
    	checkingFacebook = false;
    	super.onResume();
    }

}
