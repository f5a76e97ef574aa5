/*
 * Shares choice handling between choice questions. Each choice view gets a
 * ChoiceStateChangedListener that makes its choice current and passes the click to the subclass's
 * layoutClicked, which keeps the selected list. showResult locks every choice and marks it right
 * or wrong.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.jsonObjects.ViewerChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;

import java.util.ArrayList;

public abstract class ViewerQuestionViewChoices extends ViewerQuestionView {

	/**
	 * Each listener constructor overwrites this, so it holds the last built choice's background;
	 * subclasses restore it on a dropped pick.
	 */
	protected Drawable bg_backup;

	/**
	 * Picks in the order made; subclasses drop index 0 once there are more than the question
	 * allows.
	 */
	protected ArrayList<ViewerChoice> selected = new ArrayList<ViewerChoice>();

	protected ViewerChoice _choice;
	
	protected ArrayList<ViewerChoice> choices = new ArrayList<ViewerChoice>();

	
	public ViewerQuestionViewChoices(Context context,
			ViewerQuestion question, String mode, Boolean reviewMode, MeldenorViewerActivity caller) {
		super(context, question, mode, reviewMode, caller);
	}

	
	@Override
	protected void showResult() {
	
		for (ViewerChoice c : choices) {
			
			MeldenorLinearLayout r = c.get_view();
			
			// Removing the listener locks the answer before correctness is shown.
			r.setOnClickListener(null);
			
			r.setCorrect(c.isCorrect());
			r.showCorrect();
			
		}
	
		super.showResult();
		
	}
	
	/**
	 * A listener that manages interaction with a choice
	 */
	protected class ChoiceStateChangedListener implements OnClickListener {

		private final ViewerChoice listenerChoice;

		public ChoiceStateChangedListener (ViewerChoice choice) {

			listenerChoice = choice;

			// Until the first click, the current choice is the last one built.
			_choice = choice;

			bg_backup = _choice.get_view().getBackground();
			
		}

		@Override
		public void onClick(View v) {
			
			// Make the clicked choice the current one
			_choice = listenerChoice;

			layoutClicked(v);
			
		}
		
	}
		
}
