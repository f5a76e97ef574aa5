/*
 * Base activity for the single-course app. It sends the shared viewer screens to this app's
 * signup, login and Facebook connect activities. It loads the course description once from a
 * bundled JSON file and takes the API URL from that course. On every resume it puts a randomly
 * chosen ad bitmap in the footer, so getCourse must run before apiUrl is usable, since getApiUrl
 * returns null until currentCourse is set.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.meldenor.a.qp1051.utils.SingleJsonUtils;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;

import java.util.ArrayList;
import java.util.Random;

import org.codehaus.jackson.JsonNode;

public class MeldenorSingleAppActivity extends MeldenorViewerActivity {
	protected static JsonNode courseJson;
	protected static final String courseMain = "course_main.json";
	/**
	 * Static, so it is shared by every subclass instance and the no-repeat rule in showNewViewerAd
	 * holds across screens.
	 */
	protected static int lastViewerAdNumber;
	ArrayList<Bitmap> viewerAdImages;
	protected String twitterUserToken;
	protected String twitterUserSecret;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		showNewViewerAd();
	}
	@Override
	protected Intent getSignUpIntent() {
		return new Intent(this, SingleSignupActivity.class);
	}
	@Override
	protected Intent getLoginIntent() {
		return new Intent(this, SingleLoginActivity.class);
	}
	@Override
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, SingleFacebookConnectActivity.class);
	}
	protected void setTwitterUserToken(String token, String secret) {
		twitterUserToken = token;
		twitterUserSecret = secret;
	}
	public void onFooterBarClick(View v) {
		String url = getString(R.string.getViewerUrl);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	/**
	 * Does nothing when the image list is null or empty or the layout has no footerImage view.
	 * With one image it shows that image. With more it redraws until the index differs from
	 * lastViewerAdNumber; for example, with 3 images and last 1 it keeps drawing until it gets 0
	 * or 2.
	 */
	protected void showNewViewerAd() {
		if (viewerAdImages != null && viewerAdImages.size() > 0) {
			ImageView footerImage = (ImageView) findViewById(R.id.footerImage);
			if (footerImage != null) {
				if (viewerAdImages.size() == 1) {
					footerImage.setImageBitmap(viewerAdImages.get(0));
				} else {
					// pick an image other than the one shown last
					Random randomGenerator = new Random();
					int randomInt = lastViewerAdNumber;
					while (randomInt == lastViewerAdNumber) {
						randomInt = randomGenerator.nextInt(viewerAdImages.size());
					}
					footerImage.setImageBitmap(viewerAdImages.get(randomInt));
					lastViewerAdNumber = randomInt;
				}
			}
		}
	}
	@Override
	public String getApiUrl() {
		if (currentCourse != null) {
			return currentCourse.getUrlApiBase();
		} 
		return null;
		}
	/**
	 * Loads course_main.json only while no course is set, so repeated calls keep the first course.
	 * A null parse leaves currentCourse and apiUrl unchanged. The JSON is read for a url_resource
	 * text field.
	 */
	public void getCourse() {
		if (currentCourse == null) {
			courseJson = SingleJsonUtils.loadJsonFile(courseMain, thisApplicationContext);
			if (courseJson != null) {
				currentCourse = new ViewerCourse(courseJson, thisApplicationContext, courseJson.get("url_resource").getTextValue());
				apiUrl = getApiUrl();
			}
		}
	}
	@Override
	public Facebook getFacebook() {
		Log.i(""+this, "Facebook created in Single");
		
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(thisApplicationContext.getPackageName(), PackageManager.GET_META_DATA);
			String facebook_id = ai.metaData.getString("FACEBOOK_ID");
			// strip the "!FB" prefix from the metadata value
			if(facebook_id != null && facebook_id.startsWith("!FB")){
				facebook_id = facebook_id.substring(3);
			}
			Log.i(""+this, "FB id returned from metaData as:"+facebook_id);
			if(facebook_id != null){
				facebook = new Facebook(facebook_id);
			}
			else{
				facebook = null;
				Log.e(""+this, "Error facebook_id is null");
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(""+this, "Error in getFacebook:"+e.getMessage());
		}
		
		return facebook;
	}
}
