/*
 * Supplies the viewer agreement screen with SingleHomeActivity as the home page intent.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerAgreementActivity;

public class SingleAgreementActivity extends ViewerAgreementActivity {
	@Override
	protected Intent getHomePageIntent() {
		return new Intent(this, SingleHomeActivity.class);
	}

}
