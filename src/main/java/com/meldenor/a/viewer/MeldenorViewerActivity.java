/*
 * Serves as a base activity that the viewer screens build on, holding app-wide state in static
 * fields such as the API client, current user, display metrics and dialogs. onCreate must run
 * first: it fills the URL strings and metrics, and builds the ViewerAPI that later login calls use
 * if none exists yet. Login flows run through ViewerAPITask callbacks that end in loginSuccessful,
 * loginFailed or the Facebook handlers, which save credentials to the "login" preferences.
 * Subclasses hook in by overriding timerEvent, setMyContentView, friendsCached and the intent
 * factory methods, while splash, timer and media player state stay in instance fields.
 */
package com.meldenor.a.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.facebook.android.Facebook;
import com.meldenor.a.viewer.dataUtils.ViewerUserAnswerContainer;
import com.meldenor.a.viewer.jsonObjects.CourseList;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerLeaderBoard;
import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.jsonObjects.ViewerUser;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionView;
import com.meldenor.a.viewer.utils.ViewerAPI;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import org.codehaus.jackson.JsonNode;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class MeldenorViewerActivity extends Activity {

	/**
	 * Built in onCreate with the resource base URL; CacheFriendsTask builds its own separate
	 * holder instead of using this one.
	 */
	protected ViewerMediaHolder myMediaHolder;
	/**
	 * Created lazily by onPlayAudioButton and released and nulled by onStopAudioButton, so a null
	 * value means no player resources are held.
	 */
	protected MediaPlayer player;
	public static Context thisApplicationContext;
	/**
	 * Holds getParent(), which Android returns as null unless this activity is embedded in a
	 * parent activity.
	 */
	public static Activity myActivity;
	public static ViewerPack currentPack;
	public static ViewerCourse currentCourse;
	public static CourseList currentCourseList;
	/**
	 * Shared across all activities; getFacebook creates it on demand, and logout drops it so the
	 * next call starts a fresh instance.
	 */
	protected static Facebook facebook;
	public static ViewerUser user;
	
	protected Twitter twitter;
	
	protected LayoutInflater inflater;
	
	/**
	 * Only one alert is tracked at a time; showOKDialog and showDialog overwrite it, and
	 * clearAllDialogs dismisses only this instance.
	 */
	public static AlertDialog alert;
	public static String facebookToken;
	/**
	 * Set true only after an alert actually shows, and set back to false when the OK button of
	 * showOKDialog is pressed.
	 */
	public static boolean okDialogIsShowing;
	public static TableRow currentTableRow;
	
	public static Uri videoUri;
	
	public static ViewerLeaderBoard leaderBoard;

	public static String userName;
	public static String password;
	public static boolean facebookUser;
	public static boolean guestUser;
	
	public static String externalStorageDirectory;
	
	public static String apiUrl;
	public static String urlResourceBase;
	public static String localFilePath;
	
	public static DisplayMetrics metrics;
	
	public static boolean progressDialogIsShowing = false;
	public static ProgressDialog viewerProgressDialog;
	
	protected Handler timerHandler = new Handler();
	/**
	 * While this is false, updateTimeTask does not repost itself, which is how stopTimer halts the
	 * loop.
	 */
	protected boolean timerRequired = false;
	/**
	 * Delay between timerEvent calls; 1000 ms gives roughly one tick per second.
	 */
	protected int timerIntervalMS = 1000;

	public static boolean loggedIn = false;
	/**
	 * Keeps more than one CacheFriendsTask from running at a time; cacheFriends and onPreExecute
	 * set it, and the task clears it when it finishes.
	 */
	public static boolean cacheFriendsRunning = false;
	
	public static ViewerQuestionView currentViewerQuestionView;

	/**
	 * Restored from the saved instance bundle, so a recreated activity knows whether the splash
	 * layout is still up.
	 */
	protected boolean splashShowing;
	public static JsonNode currentJsonNode;
	
	/**
	 * Blocks a second Facebook connect attempt until one of the Facebook callbacks clears it.
	 */
	protected boolean checkingFacebook = false;
	
	// for screen layouts scaled to dp multiplier, scale absolute pixel usage values in code by this multiplier
	private static float density = -1;
	protected static ViewerUserAnswerContainer _user_answer;

	/**
	 * Single shared API client; onCreate creates it only when absent, so its credentials are
	 * whatever userName and password held at that moment, possibly null, until
	 * saveUserToSharedPrefs replaces it.
	 */
	public static 	ViewerAPI api;



	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These statics are overwritten by every activity that is created, so they always reflect
		// the most recent one.
		thisApplicationContext = getApplicationContext();
		
		myActivity = getParent();
		externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		
		// read in the apiUrl and resourceBase from strings resource
		apiUrl = getApiUrl();
		urlResourceBase = getString(R.string.url_resource_base);
		localFilePath = getString(R.string.local_file_path);
		
		myMediaHolder = new ViewerMediaHolder(this, urlResourceBase);
		
		// Metrics must be filled here before dp() is first called, because dp reads
		// metrics.density while density is still unset.
		metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    if (api == null) {
	    	api = new ViewerAPI(apiUrl, userName, password);
	    }

	    // The key is present only when onSaveInstanceState ran earlier; a fresh launch starts with
	    // no splash.
	    if (savedInstanceState != null && savedInstanceState.containsKey("splashShowing"))
	    {
	    	splashShowing = savedInstanceState.getBoolean("splashShowing");
	    }
	    else
	    {
	    	splashShowing = false;
	    }
	}
	
	private static final String pngFilenameSuffix = "_high"; 
	
	public static String getPngFilenameSuffix() {
		// append this to the filename of the png to get the hires version of it
		return pngFilenameSuffix;
	}

	@Override
	public void onPause() {
		// Stops and releases the player so audio does not continue after the screen leaves the
		// foreground; onStopAudioButton ignores its view argument, so null is fine.
		onStopAudioButton(null);
		super.onPause();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// A splash still flagged as showing is replaced by the normal content when the user
		// returns, and the metrics are reread in case the display changed.
		if (splashShowing)
		{
			 tearDownSplash();
		}
	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	
	@Override
	public void onDestroy() {
		// Keeps the shared progress dialog from outliving this activity's window.
		cancelProgressDialog();
		super.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		
	    saveInstanceState.putBoolean("splashShowing", splashShowing);
	    
	    // any previously running timer has to be explicitly stopped
	    stopTimer();
	   super.onSaveInstanceState(saveInstanceState);
	}
	
	/**
	 * Returns true only when a non-empty message was resolved and a new non-cancelable dialog was
	 * shown; an invalid resource id makes getString throw, which is logged and returns false.
	 */
	public boolean showProgressDialog(int progressDialogMsgRef) {
		try {
			String msg = getString(progressDialogMsgRef);
			// check if this thing is showing, and if so hide it
			if (viewerProgressDialog != null && viewerProgressDialog.isShowing()) {
				viewerProgressDialog.cancel();
				progressDialogIsShowing = false;
			}
			if (msg != null && msg.length() > 0) {
				viewerProgressDialog = new ProgressDialog(this);
				viewerProgressDialog.setCancelable(false);
		      viewerProgressDialog.setMessage(msg);
		      	viewerProgressDialog.show();
		      	return true;
			}
		} catch (Exception e) {
			Log.e(this+"", "Error showing progress dialog:" + e.getMessage());
		}
		return false;
	}
	
	public void cancelProgressDialog() {

		// The dialog reference is kept after cancelling, so later calls see isShowing() as false
		// and do nothing.
		if (viewerProgressDialog != null && viewerProgressDialog.isShowing()) {
			viewerProgressDialog.cancel();
		}
	}
	
	public void startTimer() {
		// Removing first keeps repeated startTimer calls from stacking several pending ticks on
		// the handler.
		timerHandler.removeCallbacks(updateTimeTask);
		timerHandler.postDelayed(updateTimeTask, timerIntervalMS);
		timerRequired = true;		
	}
	
	public void stopTimer() {
		timerHandler.removeCallbacks(updateTimeTask);
		timerRequired = false;
	}
	
	// need to override this when using the timer
	protected void timerEvent() {
		
	}
	  
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
		     // Each tick removes any other pending copy and reposts itself only while
		     // timerRequired holds, so only one chain of callbacks runs at a time.
		     timerHandler.removeCallbacks(updateTimeTask);
		     if (timerRequired) {
		    	 timerEvent();
			     timerHandler.postDelayed(this, timerIntervalMS);
		     }
       }
    };
	
	// check if we have an internet connection
	public boolean internetConnection() {
		
        // Counts as connected whenever getActiveNetworkInfo returns any network, without checking
        // that network's connected state.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
        if (activeNetworkInfo != null) {
        	return true;
        }
		return false;
	}
	
	public void signUp() {
		// Go to sign-up activity
		Intent login = new Intent(this, ViewerSignupActivity.class);
		startActivity(login);
	}

	/**
	 * Facebook users have no stored password, so they reconnect through Facebook; everyone else
	 * logs in again with the credentials passed in.
	 */
	public void sessionExpired(String username, String password) {
		// we have a problem - re-login and retry!
		if (facebookUser) {
			facebookConnect();
		} else 
		{
			login(username, password);
		}
	}

	public void login(String uname, String pword) {
		
		// Only the closed callback acts on the result here; loaded is left empty, and a disconnect
		// just clears loggedIn.
		ViewerAPITask initialLoginTask = new ViewerAPITask(api, this, 
			new ViewerCBTask() {
	        	public void loaded(ViewerAPIResult result) {
	        	}
		        public void closed(ViewerAPIResult result) {
					if (result.isSuccess()) {
						loginSuccessful(result, false, null);
					} else {
						loginFailed(result);
					}
		        }		        
	        	public void disconnected() {
	        		loginDisconnected();
	        	}
		});
		// kick off background load thread to fetch file from server
		initialLoginTask.execute(new String[] { "login", uname, pword });

	}
	
	/**
	 * Saves the login to the private "login" preferences; the Facebook token is written only for
	 * Facebook users and replaced by an empty string otherwise, so an old token does not stay
	 * stored.
	 */
	public void saveUserToSharedPrefs(String uname, String pword, boolean fb, String facebookToken, boolean guest) {
        //Store the preferences
        SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", uname);
		editor.putString("password", pword);
		editor.putBoolean("facebook", fb);
		editor.putBoolean("guest", guest);
		if (fb) {
			editor.putString("facebookToken", facebookToken);
		} else {
			editor.putString("facebookToken", "");
		}
		editor.commit();
		// recreate the api with the new credentials; a Facebook user has no password to log in
		// again with, so keeps the api that holds the session of the Facebook sign-in
		if (!fb) {
			api = new ViewerAPI(apiUrl, userName, pword);
		}
	}
	
	public void loginSuccessful(ViewerAPIResult result, boolean fb, String token) {
		// loggedIn is set before the user is built and set back to false if ViewerUser
		// construction throws, so a malformed response ends logged out even though the credentials
		// were already saved.
		loggedIn = true;
		// Saves the static userName and password, not values taken from the result, so callers
		// must set those statics before calling.
		saveUserToSharedPrefs(userName, password, fb, token, guestUser);
		try {
			user = new ViewerUser(result.getJson(), thisApplicationContext);
   		user.setFacebookUser(fb);
		} catch (Exception e) {
			Log.e(this+"", "Error creating user:"+e.getMessage());
			loggedIn = false;
		}
	}
	
	// remove password from cached user, so that is is not used for auto-login later.
	protected void clearCachedPassword() {
        SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");
		editor.commit();
	}
	
	public void loginFailed(ViewerAPIResult result) {
		// make sure user goes back to login screen - remove cached password.
		clearCachedPassword();
		String err = "";
		// Any failure reading the error text, such as a null result body or a missing "error"
		// field, falls back to the generic loginFailed string.
		try {
			err = result.getJson().get("error").getTextValue();
		} catch (Exception e) {
			err = getString(R.string.loginFailed);
		}
		
		showOKDialog(err);
	}
	
	public void loginDisconnected() {

		loggedIn = false;

	}
	
	/* 2 = readable and writable, 1 = read only, 0 = not available */
	public static int getExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return 2;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return 1;
	    } else {
	    	return 0;
	    }
	}
	public static boolean externalStorageWritable() {
	    // Only the read-write state (2) counts as writable, while externalStorageReadable accepts
	    // both 1 and 2.
	    if (getExternalStorageState() == 2) {
	        return true;
	    }
	    return false;
	}

	public static boolean externalStorageReadable() {
	    if (getExternalStorageState() >=1) {
	        return true;
	    }
	    return false;
	}

	
	public void showOKDialog(final String message) {
		// An existing alert is dismissed before the new one is built, so two OK dialogs never
		// stack.
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   okDialogIsShowing = false;

                        dialog.dismiss();
                   }
               });
        // have to show this on the ui thread.
			MeldenorViewerActivity.this.runOnUiThread(new Runnable() {
				public void run() {
				    // Clearing again on the UI thread catches any alert shown between the check
				    // above and this runnable.
				    clearAllDialogs();
				    alert = builder.create();
					try {
			    		alert.show();
			    		// The flag is set only after show() succeeds, so a failed show leaves it
			    		// unchanged.
			    		okDialogIsShowing = true;
					} catch (Exception e) {
						Log.e(this+"", "OK Dialog for message:\""+message+"\" encountered error:"+e.getMessage());
					}
				}
			});
	}
	
	// same as show OK dialog, but with a given listener.
	public void showDialog(final String message, final DialogInterface.OnClickListener listener) {
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Unlike showOKDialog, nothing here resets okDialogIsShowing when OK is pressed; that is
        // left to the listener the caller passes in.
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton("OK", listener);
        // have to show this on the ui thread.
			MeldenorViewerActivity.this.runOnUiThread(new Runnable() {
				public void run() {
				    clearAllDialogs();
				    alert = builder.create();
					try {
			    		alert.show();
			    		okDialogIsShowing = true;
					} catch (Exception e) {
						Log.e(this+"", "OK Dialog for message:\""+message+"\" encountered error:"+e.getMessage());
					}
				}
			});
	}

	public void clearAllDialogs() {
		if (alert != null && alert.isShowing()) {
			try {
				alert.dismiss();
			} catch (Exception e) {
				// whatever, who cares
			}
		}
	}
	/**
	 * Shares the static density cache with dp(); the first caller fixes the value for the whole
	 * process, and -1 marks it as unset.
	 */
	public float getDensity(Activity activity) {
		if (density  == -1)
		{
			DisplayMetrics dismetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dismetrics);
			density = dismetrics.density;
		}
		return density;
	}
	
	/**
	 * Converts dp to pixels by truncation; with density 1.5, dp(10) gives 15 and dp(3) gives 4,
	 * since 4.5 is cut down.
	 */
	public static int dp(int intval)
	{
		if (density == -1)
		{
			density = metrics.density;
		}

		return (int)(intval * density);
	}
	
	public Boolean hasAd(ViewerCourse ourCourse) {
		// Without an Android ID no ad is shown; otherwise the course decides, and a null course
		// also means no ad.
		final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id == null ) {
			return false;
		}

		if (ourCourse != null) {
			return ourCourse.hasAd();
		}
		return false;
	}
	
	/**
	 * splashShowing is set right after the layout is swapped, so the catch block can restore the
	 * normal content; the image appears only when both views exist and bmap is non-null.
	 */
	protected void putUpSplash(Bitmap bmap) {
		try {
		    setContentView(R.layout.splash_layout);
		    this.splashShowing = true;
		    // get the main layout
		    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.splashLayout);
		    // get the image view
		    ImageView splashImage = (ImageView) findViewById(R.id.splashImageView);
 		    if (mainLayout != null && splashImage != null && bmap != null) {
 		    	splashImage.setImageBitmap(bmap);
 		    	splashImage.setVisibility(View.VISIBLE);
 		  		mainLayout.setVisibility(View.VISIBLE);
		    }
		} catch (Exception e) {
			Log.e(this+"", "Error putting up splash:"+e.getMessage());
			if (splashShowing)
			{
				 tearDownSplash();
			}
		}

	}

	protected void tearDownSplash() {
		// go from the splash screen to our usual content
		if (this.splashShowing) {
			setMyContentView();
			this.splashShowing = false;
		}

	}
	/**
	 * Empty hook that subclasses override to install their normal layout; tearDownSplash calls it
	 * to leave the splash.
	 */
	protected void setMyContentView() {
		
		
	}

	protected void facebookConnect() {
		// The stage letter records how far the connect sequence got, so the log shows which step
		// threw.
		String stage = "A";
		try {
		// reuse a valid session, otherwise start the Facebook connect activity
		if (internetConnection() && !checkingFacebook) {
			// A session that is still valid skips the connect activity and goes straight to the
			// server login with its token.
			if (facebook != null && facebook.isSessionValid()) {
				stage = "B";
				facebookLogin(facebook.getAccessToken());
			} else {
				stage = "C";
				// Set before the progress dialog and the activity launch, so a second call during
				// the connect flow is ignored.
				checkingFacebook = true;
				stage = "D";
				showProgressDialog(R.string.connectingToFacebook);
				stage = "E";
				Intent facebookConnect = getFacebookConnectIntent();
				stage = "F";
				facebookConnect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				stage = "G";
				// Request code 0 is the case onActivityResult matches to continue with
				// facebookLogin.
				startActivityForResult(facebookConnect, 0);
			}
		}
		} catch (Exception e) {
			Log.e(this+"", "Error at stage " + stage + " Error:"+e.getMessage()+ " "+ e.getLocalizedMessage() + " " + e.getCause());
		}
	}
	
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, ViewerFacebookConnectActivity.class);
	}
	
	protected void facebookLogin(String token) {
		facebookToken = token; // saved by fbLoginSuccessful
		ViewerAPITask fbLoginTask = new ViewerAPITask(api, this, 
		new ViewerCBTask() {
        	public void loaded(ViewerAPIResult result) {
        		// Success is decided in loaded; closed only clears the checking flag and the
        		// dialog.
        		if (result.isSuccess()) {
        			fbLoginSuccessful(result);
        		} else {
        			fbConnectFailed();
        		}
        	}
	        public void closed(ViewerAPIResult result) {
	        	fbconnectClosed();
	        	
	        }
        	public void disconnected() {
        		fbConnectDisconnected();
        	}
	});
		// kick off background load thread to fetch file from server
		cancelProgressDialog();
		if (token != null && token.length() > 0) {
			showProgressDialog(R.string.loggingIn);
			fbLoginTask.execute(new String[] { "S0004", token });
		} else
		{
			Log.e(this+"", "Error, tried FB login with token=\""+token+"\"");
		}

	}
	
	protected void fbConnectFailed() {
		// A failed server login also logs out the previous user and sends them to the login
		// screen.
		checkingFacebook = false;
		cancelProgressDialog();
		logout(); // log out previous user
		goToLoginActivity();
	}
	
	protected void fbconnectClosed() {
		checkingFacebook = false;
     	cancelProgressDialog();
	}
	
	
	protected void fbConnectDisconnected() {
		checkingFacebook = false;
		cancelProgressDialog();
	}

	protected void fbLoginSuccessful(ViewerAPIResult result) {
		checkingFacebook = false;
		cancelProgressDialog();
		// Sets the static password to null and marks the session as Facebook-only before saving,
		// so loginSuccessful stores the token kept in facebookToken.
		if (result != null) {
		userName  = (result.getJson().get("username").getTextValue());
		password = null; // don't use this
		facebookUser = true;
		guestUser = false;
		loginSuccessful(result, true, facebookToken);
		}
	}
	
	@Override
	protected void  onActivityResult (int  requestCode, int  resultCode, Intent  data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   // Case 0 passes the Facebook connect activity's result on to the server login and then
	   // finishes this activity; the other case hands the authorization result to the Facebook
	   // object before retrying login.
	   switch (requestCode) {
	    // returned from the Facebook connect activity
	   case 0:
		   	if (facebook != null) {
		   		facebookLogin(facebook.getAccessToken());
		   	} 
		   	finish();
		   	
		   	break;
	   // Facebook authorization result
	   case 32665:
		   	if (facebook != null) {
		   		facebook.authorizeCallback(requestCode, resultCode, data); 
		   		// kick off another facebook login attempt
		   		facebookLogin(facebook.getAccessToken());
		   	}
		   	break;
	   } 
	}
		
	public void logout() {
		// log out - clear the user and the cached login data
		user = null;
		userName = null;
		loggedIn = false;
		facebook = null; // just in case...
        // clear the cached user data
        SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // userName was just nulled, so the stored username becomes null; the password and token
        // are blanked rather than removed, and the guest flag is left as stored.
        editor.putString("username",userName);
        editor.putString("password","");
        editor.putString("facebookToken","");
        editor.putBoolean("facebook",false);
        editor.commit();

	}
	
	public void goToLoginActivity() {
		// Going through getLoginIntent lets subclasses point to their own login screen; sign-up
		// and Facebook connect use the same pattern.
		Intent loginIntent = getLoginIntent();
		startActivity(loginIntent);
	}
	
	protected Intent getLoginIntent() {
		return new Intent(this, ViewerLoginActivity.class);
	}
	
	
	public void goToRegisterActivity() {
		Intent signUpIntent = getSignUpIntent();
		startActivity(signUpIntent);
	}
	
	protected Intent getSignUpIntent() {
		return new Intent(this, ViewerSignupActivity.class);
	}
	
	// ---- put in the sub class for caching user's friends
	protected class CacheFriendsTask extends AsyncTask<JsonNode, Integer, Boolean> {

		@Override
		protected void  onPreExecute  () {
			cacheFriendsRunning = true;
		}
		
		@Override
		protected Boolean doInBackground(JsonNode... nodes) {
			 // Only the first node is used; caching runs off the UI thread with a holder built on
			 // the application context, and any exception becomes a false result.
			 JsonNode j = nodes[0];
			 Boolean b;
				try {
					ViewerMediaHolder vm = new ViewerMediaHolder(thisApplicationContext, null);
					vm.cache_friends(j);
					b = true;
				} catch (Exception e) {
					Log.e(this+"", "CacheFriends failed failed:"+e.getMessage());
					b = false;
				}
				return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after the background work, clearing the guard and passing the
			// outcome to the friendsCached hook.
			cacheFriendsRunning = false;
			friendsCached(result);
		}
		
	}
	
	public void cacheFriends(JsonNode friendsJson) {
		// A call made while caching is running is dropped, not queued.
		if (!cacheFriendsRunning) {
			//  create asynch task that handles this later in background
			new CacheFriendsTask().execute(new JsonNode[] {friendsJson});
			cacheFriendsRunning = true;
		}
	}
	
	protected void friendsCached(boolean result) {
		// place holder overriding function for when friends have been cached
		cacheFriendsRunning = false;
	}
 

	public void onPlayVideoButton(View v) {
		// A String tag is passed as the "path" extra, while a Uri tag is passed through the static
		// videoUri and leaves the bundle empty; any other tag starts the player with no data.
		if (v != null) {
			Object vidpath = v.getTag();
			if (vidpath != null) {
				Intent videoActivity = new Intent(MeldenorViewerActivity.this, ViewerVideoPlayerActivity.class);
				Bundle b = new Bundle();
				if (vidpath instanceof  String)
				{
					b.putString("path", (String)vidpath);
				} else if (vidpath instanceof Uri)
				{
					MeldenorViewerActivity.videoUri = (Uri)vidpath;
				}
				
				videoActivity.putExtras(b);
				videoActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(videoActivity); 
			}
		}
	}
	public void onPlayAudioButton(View v) {
		// The player is reused across clicks until onStopAudioButton releases it.
		if (player == null )
		{
			player = new MediaPlayer();
		}
		
		try {
			// stop what's playing currently, if anything
			if (player.isPlaying()) {
				player.stop();
			}
			// return the player to its idle state so a new data source can be set
			player.reset();
			// The tag must be a String path or URL, since any other type throws
			// ClassCastException, which is caught and logged; prepare() blocks this thread until
			// the source is ready.
			String rawPath = (String)v.getTag();
			player.setDataSource(rawPath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e(this+"", "Error playing sound:"+e.getMessage());
		}
	}
	
	public void onStopAudioButton(View v) {
		if (player != null ) {
			if (player.isPlaying()) {
				player.stop();
			}
			// Releasing frees the player's resources, and nulling it makes the next play call
			// build a new one.
			player.release();
			player = null;
		}
	}

	public Twitter getTwitter() {
		// A client is built only when both the token and the secret were saved earlier in the
		// "twitter" preferences; otherwise null is returned and the next call checks again.
		if (twitter == null) {
			// see if we have a saved record
				SharedPreferences settings = getSharedPreferences("twitter", MODE_PRIVATE);
				String token = settings.getString("token", null);
				String secret = settings.getString("secret", null);
				if (token != null && secret != null) {
				AccessToken accessToken = new AccessToken(token, secret);
				// now, create Twitter API instance with the saved access token
				twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(getString(R.string.twitterConsumerKey), getString(R.string.twitterConsumerSecret));
				twitter.setOAuthAccessToken(accessToken);
				}
			}
		return twitter;
	}
	
	public Facebook getFacebook() {
        // Lazily creates the shared static instance from the app id resource; the log line runs on
        // every call, not only on creation.
        Log.i(this+"", "facebook created in Viewer");
		if (facebook == null) {
			facebook = new Facebook(getString(R.string.FACEBOOK_APP_ID));
		}
		return facebook;
	}
	
	/**
	 * Reads the API base URL from resources; onCreate calls it through this method, so subclasses
	 * can override it.
	 */
	public String getApiUrl() {
		return getString(R.string.api_url);
	}
}
