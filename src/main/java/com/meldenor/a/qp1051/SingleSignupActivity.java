/*
 * Fills in the inherited viewer sign-up screen's four navigation targets with this app's home,
 * agreement, log-in and Facebook-connect screens.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerSignupActivity;

public class SingleSignupActivity extends ViewerSignupActivity {

	@Override
	protected Intent getHomePageIntent() {
		return new Intent(this, SingleHomeActivity.class);
	}
	
	@Override
	protected Intent getAgreementIntent() {
		return new Intent(this, SingleAgreementActivity.class);
	}
	
	@Override
	protected Intent getLoginIntent() {
		return new Intent(this, SingleLoginActivity.class);
	}
	
	@Override
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, SingleFacebookConnectActivity.class);
	}

}
