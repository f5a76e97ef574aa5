/*
 * Builds the summary screen for a challenge pack on top of the pack summary screen, adding a
 * shells row and two action rows and acting on taps on them. Each row is a pack_summary_table_row
 * with its text, an icon and a string tag, and all of them share summaryListener.
 * processSummaryRowClick acts by tag, so the tags set in createSummaryTable must match the strings
 * it checks. Adding a course sends the current pack's course id to the API and shows a progress
 * dialog, which the notify methods cancel before they show the result.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

public class ViewerChallengeSummaryActivity extends ViewerPackSummaryActivity {
	
	@Override
	protected void createShellsSummaryRow() {
		// Inflated with no parent, so the row gets its layout params only when it is added to
		// packSummarySummaryTable below.
		TableRow packSummaryTableRow = (TableRow) inflater.inflate(R.layout.pack_summary_table_row, null);
		TextView packSummaryTableRowText = (TextView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_text);
		ImageView packSummaryTableRowIcon = (ImageView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_icon);
		if(packSummaryTableRowIcon != null) {
			packSummaryTableRowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shell2x));
		}
		if(packSummaryTableRowText != null) {
			// The text comes from getShells, so this row shows "0".
			packSummaryTableRowText.setText(this.getShells());
		}
		// processSummaryRowClick in this class acts only on "addCourse" and "challenge", so any
		// action for "shells" is left to the superclass call.
		packSummaryTableRow.setTag("shells");
		packSummaryTableRow.setOnClickListener(summaryListener);
		packSummarySummaryTable.addView(packSummaryTableRow);
	}
	
	@Override
	protected void createSummaryTable() {
		// The parent's rows are added first, so the two rows built below go after them at the end
		// of the table.
		super.createSummaryTable();
		//CHALLENGE SOMEONE (1)
		TableRow packSummaryTableRow = (TableRow) inflater.inflate(R.layout.pack_summary_table_row, null);
		TextView packSummaryTableRowText = (TextView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_text);
		ImageView packSummaryTableRowIcon = (ImageView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_icon);
		if(packSummarySummaryTable != null && packSummaryTableRow != null) {
			if(packSummaryTableRowText != null) {
				packSummaryTableRowText.setText(getString(R.string.challengeSomeone));
			}
			if(packSummaryTableRowIcon != null){
				// If decoding the drawable throws, the icon is set INVISIBLE, which keeps its
				// layout space in the row instead of removing it.
				try{
					packSummaryTableRowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.challenge_someone));
				} catch(Exception e){
					packSummaryTableRowIcon.setVisibility(View.INVISIBLE);
				}				
			}
			packSummaryTableRow.setTag("challenge");
			packSummaryTableRow.setOnClickListener(summaryListener);
			packSummarySummaryTable.addView(packSummaryTableRow);
		}
		//ADD TO YOUR LIST (2)
		packSummaryTableRow = (TableRow) inflater.inflate(R.layout.pack_summary_table_row, null);
		packSummaryTableRowText = (TextView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_text);
		packSummaryTableRowIcon = (ImageView)packSummaryTableRow.findViewById(R.id.pack_summary_table_row_icon);
		if(packSummarySummaryTable != null && packSummaryTableRow != null) {
			if(packSummaryTableRowText != null) {
				packSummaryTableRowText.setText(getString(R.string.addToYourList));
			}
			if(packSummaryTableRowIcon != null){
				try{
					packSummaryTableRowIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.addcourses));
				} catch(Exception e){
					packSummaryTableRowIcon.setVisibility(View.INVISIBLE);
				}				
			}
			packSummaryTableRow.setTag("addCourse");
			packSummaryTableRow.setOnClickListener(summaryListener);
			packSummarySummaryTable.addView(packSummaryTableRow);
		}		
	}

	@Override
	protected String getPackPoints() {
		Long pts = MeldenorViewerActivity.currentPack.getPoints();
		// The Long is unboxed for Long.toString(long), so 1500 points becomes "1500".
		return Long.toString(pts);
	}
	
	@Override
	protected void processSummaryRowClick(String tag){
		// The superclass sees every tag first, and only the two tags below get this class's extra
		// actions.
		super.processSummaryRowClick(tag);
		if("addCourse".equals(tag)) {
			addCourse();
		} else if ("challenge".equals(tag)) {
			challenge();
		}
	}
	
	private void addCourse() {
		// loaded does nothing here, because the outcome is handled in closed, and disconnected
		// counts as a failure. Both paths end in a notify method that cancels the progress dialog.
		ViewerAPITask task = new ViewerAPITask(MeldenorViewerActivity.api, this, new ViewerCBTask() {

			@Override
			public void loaded(ViewerAPIResult result) {
				;		
			}

			@Override
			public void closed(ViewerAPIResult result) {
				if(result.isSuccess()) {
					notifyCourseAdded();
				} else {
					notifyCourseNotAdded();
				}
			}

			@Override
			public void disconnected() {
				notifyCourseNotAdded();
			}
			
		});
		task.execute("addCourse", MeldenorViewerActivity.currentPack.getCourseId());
		// The dialog is shown after execute is called, and it is dismissed by cancelProgressDialog
		// in notifyCourseAdded or notifyCourseNotAdded.
		super.showProgressDialog(R.string.loadingMessage);
	}
	
	private void challenge() {
		// No extras are attached, so the next screen gets nothing from this intent.
		Intent intent = new Intent(this, ViewerChallengeSomeoneActivity.class);
		startActivity(intent);
	}
	

	
	private void notifyCourseAdded() {
		// The progress dialog is cancelled before the OK dialog so that it does not stay open over
		// the result.
		super.cancelProgressDialog();
		super.showOKDialog(this.getString(R.string.CourseAdded));		
	}
	
	private void notifyCourseNotAdded() {
		super.cancelProgressDialog();
		super.showOKDialog(this.getString(R.string.CourseNotAdded));
	}
	
	private String getShells() {
		return "0";
	}
}
