/*
 * Builds the Facebook object for the viewer's connect screen from the FACEBOOK_ID entry in this
 * app's manifest metadata.
 */
package com.meldenor.a.qp1051;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.meldenor.a.viewer.ViewerFacebookConnectActivity;

/**
 * Uses the same FACEBOOK_ID metadata lookup as MeldenorSingleAppActivity.getFacebook, so the two
 * must change together.
 */
public class SingleFacebookConnectActivity extends ViewerFacebookConnectActivity {
@Override
public Facebook getFacebook() {
	Log.i(""+this, "Facebook created in SingleFacebookConnectActivity");
	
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
