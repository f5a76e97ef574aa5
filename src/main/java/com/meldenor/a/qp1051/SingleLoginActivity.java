/*
 * Points the shared login screen at this app's screens: both the home page and the course list
 * open SingleHomeActivity, while sign-up and Facebook connect get their own activities.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerLoginActivity;

public class SingleLoginActivity extends ViewerLoginActivity {

	@Override
	protected Intent getHomePageIntent() {
		return new Intent(this, SingleHomeActivity.class);
	}

	@Override
	protected Intent getMyCoursesIntent() {
		return getHomePageIntent();
	}

	@Override
	protected Intent getSignupIntent() {
		return new Intent(this, SingleSignupActivity.class);
	}

	@Override
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, SingleFacebookConnectActivity.class);
	}
}
