/*
 * Points the shared instructions screen at SinglePackActivity, the screen it opens for the pack
 * itself.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerPackInstructionsActivity;

public class SinglePackInstructionsActivity extends ViewerPackInstructionsActivity {

	@Override
	protected Intent getPackActivityIntent() {
		return new Intent(this, SinglePackActivity.class);
	}

}
