/*
 * Makes the inherited pack-selection screen open this app's own instructions screen.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerPackSelectActivity;

public class SinglePackSelectActivity extends ViewerPackSelectActivity {
	
	@Override
	protected Intent getPackInstructionsIntent() {
		return new Intent(this, SinglePackInstructionsActivity.class);
	}

}
