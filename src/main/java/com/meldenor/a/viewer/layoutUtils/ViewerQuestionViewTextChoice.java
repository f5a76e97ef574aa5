package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.ViewerChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerTextChoice;

import java.util.ArrayList;

/**
 * Text choice question: a vertical list of choice rows in a ScrollView, each row tagged with its
 * choice id.
 */
public class ViewerQuestionViewTextChoice extends ViewerQuestionViewChoices {
	
	private ViewerQuestionTextChoice _question;

	public ViewerQuestionViewTextChoice(Context context, ViewerQuestionTextChoice question, String mode, Boolean reviewMode, MeldenorViewerActivity caller) {
		
		super(context, question, mode, reviewMode, caller);
		
		_question = question;
		
		// Check first that for this time the answer hasn't already been set.
		
		displayQuestion();
		
	}
	

	@Override
	protected void buildAnswerContainer() {
		
		// Create a scrollview to hold all the text answers and the layout they sit in
		
		ScrollView result = new ScrollView(_context);

		LinearLayout choicesView = new LinearLayout(_context);
		LayoutParams choicesViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		choicesViewParams.gravity=Gravity.CENTER_HORIZONTAL;
		choicesView.setLayoutParams(choicesViewParams);
		choicesView.setOrientation(LinearLayout.VERTICAL);
		
		for (ViewerChoice c:_question.getChoices()) {
			
			// Choose the correct type of view, based on the Choice type.
			
			MeldenorLinearLayout choice_view = (MeldenorLinearLayout) ViewerViewHelper.getView(_context, c.getJsonNode(), MeldenorViewerActivity.currentPack, true, false);

			String tag = c.getId(); 
			// The tag is what layoutClicked and setSelectedItems use to map a row back to its
			// choice.
			choice_view.setTag(tag);
			
			c.set_view(choice_view);
			
			choices.add(c);
			
			ChoiceStateChangedListener listener = new ChoiceStateChangedListener (c);
			choice_view.setOnClickListener(listener);
			choice_view.setMinimumHeight(MeldenorViewerActivity.dp(50));
			choicesView.addView(choice_view);
			myChildren.add(choice_view);
		
		}

		// Add the elements to the view
		
		result.addView(choicesView);
		
		answerContainer = result;
		
	}
	
	
	@Override
	public void layoutClicked(View v) {
		
		if (onClickListenerEnabled) {
			
			String choiceId = null;
			try {
				// A non-String tag leaves choiceId null, so no choice matches and _choice keeps
				// its previous value.
				choiceId = (String) v.getTag();
			}
			catch (Exception e) {};

			
			for (ViewerChoice ch : choices){
				
				if (ch.getId().equals(choiceId)) {
					_choice = ch;
					break;
				}
				
			}
				
			// If user answer has not been selected yet, and too many items are selected
			// then remove the first item in the list
			if (!selected.contains(_choice)) {
				
				selected.add(_choice);
			
			}
		
			_choice.setSelected(true);
			
			// Same cap as in the media choice question: picks beyond the number of correct answers
			// drop the oldest and restore its background.
			if (selected.size() > _question.getNumberOfCorrectAnswers()) {
				
				ViewerChoice unselect_choice = selected.remove(0);
				View unselect_view = unselect_choice.get_view();
				
				unselect_view.setBackgroundDrawable(bg_backup);
				
			}
			
			ArrayList<String> str_choices = new ArrayList<String>();
			
			// Set the layout in an appropriate way for the answer selected.
			
			if (v instanceof MeldenorLinearLayout) {

				// Clears every row first, then shows each pick that is kept as selected, so a
				// pick dropped above shows unselected.
				super.deselectAllChildren();
				
				((MeldenorLinearLayout)v).setSelected(true);
				for (ViewerChoice s : selected) {
					s.get_view().setSelected(true);
				}

			}
			else
			{
				
				// Use the "selected color background here"
				v.setBackgroundResource(R.color.selected_background);

			}

			Boolean is_submitted = false;
			Boolean is_corrected = _question.check_answer(selected);
			if ("practice".equals(_mode) && (selected.size() == _question.getNumberOfCorrectAnswers())){
				
				is_submitted = true;
			
			}
			// Challenge mode submits on the first tap whatever the number of correct answers,
			// while practice waits for the full count.
			if ("challenge".equals(_mode)){  // In challenge mode the answer is submitted as soon as a choice is selected
				
				is_submitted = true;
			
			}
			// TODO Deal with is_submitted in review mode 
						
			for (ViewerChoice s : selected) {
				
				str_choices.add(s.getId());
			
			}
			
			
			
			// The answer must be set before the summary and the callback read it, and it is stored
			// afterwards.
			_user_answer.set(str_choices, is_corrected);
			
			// This will be the summary layout displayed as feedback when in review mode.
			// Could be a number of things.
			// TODO cache and move this
			_user_answer.setSummaryView(buildSummarylayout());

			super.userAnswerSelected(_user_answer.isCorrect());

			storeUserAnswer();
			
			if (is_submitted) {
				
				showResult();
				
			}
			
		}

	}


	/**
	 * Pairs the correct and chosen answer texts with the question text. It needs _user_answer to
	 * be a ViewerUserAnswerTextChoice, or the cast throws.
	 */
	protected View buildSummarylayout() {
    
		ViewerTextChoiceAnswerSummary result;
		ArrayList<String> userAnswers;
		ArrayList<String> correctAnswers;

		userAnswers = ((ViewerUserAnswerTextChoice)_user_answer).getSelectedAnswersText(_question);
		correctAnswers = _question.getCorrectAnswers();
		
		result = new ViewerTextChoiceAnswerSummary(_context, correctAnswers, userAnswers);
		
		result.setQuestionText(_question.getQuestionText());
		
		result.setCorrect(_user_answer.isCorrect());
		result.showCorrect();
		
		return result;
	}
	

	@Override
	protected void showResult() {
		
		// The base first removes the listeners and marks each choice before the container is
		// marked.
		super.showResult();
		
		boolean correct = _user_answer.isCorrect();
		
		if (answerContainer instanceof MeldenorLinearLayout) {
			if (correct) {
				((MeldenorLinearLayout)answerContainer).setCorrect(true);
			}
			else
			{ 
				((MeldenorLinearLayout)answerContainer).setCorrect(false);
			}
			
			((MeldenorLinearLayout)answerContainer).showCorrect();
			
		}
		
	}


}
