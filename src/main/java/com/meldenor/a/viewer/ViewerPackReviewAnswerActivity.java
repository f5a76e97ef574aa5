/*
 * Shows the question view held in MeldenorViewerActivity.currentViewerQuestionView again, with
 * clicks off and the correct answer shown, so the user can review it. The view is one shared
 * object, so it is taken out of the holder in onPause and onDestroy and added back in onResume. An
 * Android view can have only one parent at a time.
 */
package com.meldenor.a.viewer;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.meldenor.a.viewer.layoutUtils.ViewerQuestionView;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewTextInput;

public class ViewerPackReviewAnswerActivity extends MeldenorViewerActivity{
	
	FrameLayout viewHolder;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setMyContentView();
		
		viewHolder = (FrameLayout) findViewById(R.id.questionReviewHolder);
		
		// With no question to show, or no holder in the layout, the screen closes at once.
		if (MeldenorViewerActivity.currentViewerQuestionView == null || viewHolder == null){
			finish();
			return;
		}
		
		viewHolder.removeAllViews();
		
		ViewerQuestionView myQuestionView = MeldenorViewerActivity.currentViewerQuestionView; 
		myQuestionView.setOnClickListenerEnabled(false);
		myQuestionView.showCorrect();
		
		// Text-input questions also have their input blocked.
		if (myQuestionView instanceof ViewerQuestionViewTextInput){
			((ViewerQuestionViewTextInput)myQuestionView).blockInput();	
		}
		viewHolder.addView(myQuestionView);
	}
	
	@Override
	public void onDestroy(){
		if (viewHolder != null){
			viewHolder.removeAllViews();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){		
		if (viewHolder != null){
			viewHolder.removeAllViews();
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		if (viewHolder != null){				
			viewHolder.removeAllViews();
			if (MeldenorViewerActivity.currentViewerQuestionView != null){
				ViewerQuestionView myQuestionView = MeldenorViewerActivity.currentViewerQuestionView; 
				myQuestionView.setOnClickListenerEnabled(false);
				myQuestionView.showCorrect();
				viewHolder.addView(myQuestionView);
			}
		}
		super.onResume();
	}
	
	@Override
	protected void setMyContentView(){
	    setContentView(R.layout.viewer_pack_review_answer);
	}
	
}
