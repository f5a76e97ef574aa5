/*
 * Base for question screens. The constructor restores the user's stored answer for the question
 * from the current pack, and a subclass constructor then calls displayQuestion. displayQuestion
 * builds a scrolling body, gets the answer container from the subclass through
 * buildAnswerContainer, and stacks the two vertically with weights taken from the question's body
 * balance. If the answer was already submitted, or in review mode, showResult runs at once.
 * Children tracked in myChildren receive the inflate, deflate, selection and correctness calls,
 * and each answer change is written back to the pack by storeUserAnswer.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.ViewerChallengeActivity;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswer;
import com.meldenor.a.viewer.utils.ViewerUtils;

import java.util.ArrayList;

public abstract class ViewerQuestionView extends MeldenorLinearLayout {

	ViewerSectionsView body;
	ScrollView bodyContainer;
	ViewGroup answerContainer;
	/**
	 * Checked by the subclasses' layoutClicked; while false, clicks on choices do nothing.
	 */
	protected boolean onClickListenerEnabled = true;
	/**
	 * Subclasses fill this in buildAnswerContainer before displayQuestion appends the answer
	 * container, so the container is the last entry.
	 */
	ArrayList<View> myChildren;
	Boolean _reviewMode;
	MeldenorViewerActivity _callingActivity;
	
	protected ViewerQuestion _question;
	protected ViewerUserAnswer _user_answer;
	protected String _mode;
	
	public ViewerQuestionView(Context context, ViewerQuestion question, String mode, Boolean reviewMode, MeldenorViewerActivity caller) {
		super(context);
		
		_question = question;
		_reviewMode = reviewMode;
		
		myChildren = new ArrayList<View>();

		// Check whether user has already answered the question.
		// If so, show the question in submitted and locked mode.
		// If not, present question for answering.
		
		_user_answer = MeldenorViewerActivity.currentPack.get_user_answers().restore(_question, true);
		_mode = mode;
		_callingActivity = caller;
		
	}
	
	
	protected void displayQuestion () {
		
		setMyLayoutParams();
		
		createLayoutBody();
		
		// Must run after createLayoutBody and must set answerContainer, which the following lines
		// use.
		buildAnswerContainer();
		
		myChildren.add(answerContainer);
		
		// The answer area gets the remainder of this weight, so the two weights sum to 1; a
		// balance of 0.6 gives weights of 0.6 and 0.4.
		float body_balance = _question.getBodyBalance();
		
		// Layout elements in the view
		
		bodyContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, body_balance));
		answerContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f-body_balance));
		answerContainer.setScrollbarFadingEnabled(false);

		// Add the elements to the view
		
		addView(bodyContainer);
		addView(answerContainer);

		// Review mode shows the result even when nothing was answered, and showResult then marks
		// the answer submitted.
		if (_user_answer.isSubmitted() || _reviewMode) {
			
			showResult();
		
		}
	}
	
	protected void showResult () {

		// Subclasses override this and call it, so the answer is marked submitted whenever a
		// result is shown.
		_user_answer.setSubmitted(true);
		
	};
	
	public void setOnClickListenerEnabled(boolean b){
		onClickListenerEnabled = b;
	}
	// Method to be implemented for each specialised type
	abstract void buildAnswerContainer ();
	
	@Override
	public void showCorrect() {
		
		if (myChildren != null) {

			for (View v : myChildren) {
				
				// Only children that are themselves question views are passed this call; other
				// children are left as they are.
				if (v instanceof ViewerQuestionView) {
					
					((ViewerQuestionView)v).showCorrect();
				
				}
			}
		}

		if (body != null) {
			
			body.showCorrect();
		
		}

	}

	
	@Override
	public void hideCorrect() {
		
		if (myChildren != null) {

			for (View v : myChildren) {
				
				if (v instanceof MeldenorLinearLayout) {
					
					((MeldenorLinearLayout)v).hideCorrect();
				
				}
			}
		}

		if (body != null) {
			
			body.hideCorrect();
		
		}

	}

	
	/**
	 * Only an answer container that is a MeldenorLinearLayout is prepared for redisplay.
	 */
	public void redisplayed() {

		if (answerContainer != null) {
			
			if (answerContainer instanceof MeldenorLinearLayout) {
			
				((MeldenorLinearLayout)answerContainer).prepareForRedisplay();
				
			}
		
		}
		
	}
	
	protected void setMyLayoutParams () {

		// Set the layout parameters for this view
		
		LayoutParams thisLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		thisLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
		setLayoutParams(thisLayoutParams);

		setOrientation(VERTICAL);
		setBackgroundResource(R.layout.shape_rounded_box_transparent_stroke);

	}
	
	protected void createLayoutBody () {
		
		// Create a container for the body of the view into which
		// we will put the body itself.
		
		bodyContainer = new ScrollView(_context);
		FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		scrollViewParams.gravity=Gravity.CENTER_HORIZONTAL;
		// Replaced in displayQuestion by weighted LinearLayout params before the container is
		// added to this layout.
		bodyContainer.setLayoutParams(scrollViewParams);

		
		// Create a view to hold the body of this question
		body = new ViewerSectionsView(_context, _question.getBody(), MeldenorViewerActivity.currentPack);
		
		LayoutParams bodyParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bodyParams.gravity=Gravity.CENTER_HORIZONTAL;
		body.setLayoutParams(bodyParams);

		// A ScrollView takes one child, so the whole body goes in as a single ViewerSectionsView.
		bodyContainer.addView(body);
		
		
	}
		
	protected void storeUserAnswer() {
		
		// Writes to the same pack answer store that the constructor restores from, so a rebuilt
		// view shows this answer.
		MeldenorViewerActivity.currentPack.get_user_answers().store(_user_answer);
		
	}

	@Override
	public void inflate() {
		
		if (myChildren != null) {

			for (View v : myChildren) {
				// Only MeldenorLinearLayout children are forwarded; the body is not reached here.
				if (v instanceof MeldenorLinearLayout) {
					((MeldenorLinearLayout)v).inflate();
				}
			}
		}

	}
	
	@Override
	public void deflate() {
		
		if (myChildren != null) {

			for (View v : myChildren) {
				if (v instanceof MeldenorLinearLayout) {
					((MeldenorLinearLayout)v).deflate();
				}
			}
		}

	}

	protected void userAnswerSelected(boolean correct) {
		
		// The answer is reported only when the caller is a ViewerChallengeActivity; any other
		// caller, or none, is not told.
		if (_callingActivity != null && _callingActivity instanceof ViewerChallengeActivity) {
			
			((ViewerChallengeActivity)_callingActivity).userAnswerSelected(correct);
			
		}
		
	}


	public void setSelectedItems(ArrayList<String> selectedItemIds) {
	
		if (body != null) {
		
			body.setSelectedItems(selectedItemIds);
		
		}
		
		// For text answers, we need to mark the background of the line
		
		// TODO Can we do it with classes?
		if (myChildren != null && selectedItemIds != null && selectedItemIds.size() > 0) {

			for (View v : myChildren) {
				
				if (v instanceof MeldenorLinearLayout) {
					
					// A tag that is not a String throws ClassCastException, which is logged and
					// skips only that child.
					try {
					
						String tag = (String)v.getTag();
						
						// A non-negative index counts as a match: with tags "a", "b", "c" and a
						// selection of ["b"], only the "b" child is selected. Children not in the
						// list keep their current state.
						int pos = ViewerUtils.getIndex(tag, selectedItemIds);
						
						if (pos >= 0) {
						
							((MeldenorLinearLayout) v).setSelected(true);
						
						}
					
					}
					catch (Exception e) {
						
						Log.e(""+this, "Bad tag in setSelectedItems"+e.getMessage());
					
					}
					
				}
				
			}
		
		}
		
	}

	/**
	 * Clears the selected state of every MeldenorLinearLayout child, the choice views included.
	 */
	protected void deselectAllChildren() {
		
		if (myChildren != null) {

			for (View v : myChildren) {
				
				if (v instanceof MeldenorLinearLayout) {
					
					((MeldenorLinearLayout) v).setSelected(false);
					
				}
				
			}
		
		}
		
	}

	/**
	 * Called by the choice click listener after it has made the clicked choice the current one.
	 */
	abstract void layoutClicked (View v);
}
