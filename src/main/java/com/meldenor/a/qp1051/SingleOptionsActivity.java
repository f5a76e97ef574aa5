/*
 * Gives the shared options screen this app's layout and sends its login step to
 * SingleLoginActivity.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerOptionsActivity;

public class SingleOptionsActivity extends ViewerOptionsActivity {

	@Override
	protected void setMyContentView() {
		setContentView(R.layout.single_options);
	}

	@Override
	protected Intent getLoginIntent() {
		return new Intent(this, SingleLoginActivity.class);
	}
}
