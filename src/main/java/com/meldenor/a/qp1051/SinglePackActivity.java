/*
 * When the shared pack screen asks for its summary, this opens SinglePackSummaryActivity.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;

import com.meldenor.a.viewer.ViewerPackActivity;

public class SinglePackActivity extends ViewerPackActivity {

	@Override
	protected Intent getSummaryActivityIntent() {
		return new Intent(this, SinglePackSummaryActivity.class);
	}

}
