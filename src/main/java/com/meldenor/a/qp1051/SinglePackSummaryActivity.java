/*
 * Extends the viewer's pack summary screen with this app's layout and its own review-answer
 * screen, and makes summary row taps do nothing. On creation it also offers the Meldenor app and
 * records the user's choice in static flags on SingleHomeActivity.
 */
package com.meldenor.a.qp1051;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meldenor.a.viewer.ViewerPackSummaryActivity;

public class SinglePackSummaryActivity extends ViewerPackSummaryActivity {
	
	/**
	 * Every time this screen is created, it shows a dialog offering the Meldenor app, even after an
	 * earlier choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Not cancelable, so back or an outside tap cannot close it; one of the two buttons must
		// be chosen.
		alt_bld.setMessage(getString(R.string.getTheMeldenorAppDialogText))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.noThanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				SingleHomeActivity.viewerDialogEnabled = true;
				// Declining toggles showViewerDialog rather than setting it, so two refusals in a
				// row leave it at its starting value.
				SingleHomeActivity.showViewerDialog = !SingleHomeActivity.showViewerDialog;
			}
		})
		.setPositiveButton(getString(R.string.getMeldenorApp), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Accepting turns both flags off before the store page opens.
				SingleHomeActivity.showViewerDialog = false;
				SingleHomeActivity.viewerDialogEnabled = false;
				String url = getString(R.string.getViewerUrl);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		AlertDialog alert = alt_bld.create();
	    // Title for AlertDialog
		alert.setTitle(getString(R.string.getTheMeldenorApp));
		alert.show();
        
	}
	
	@Override
	public void setMyContentView() {
		setContentView(R.layout.single_pack_summary);
	}
	
	@Override
	protected void processSummaryRowClick(String tag) {}

	@Override
	protected Intent getPackReviewAnswerIntent() {
		return new Intent(this, SinglePackReviewAnswerActivity.class);
	}

}
