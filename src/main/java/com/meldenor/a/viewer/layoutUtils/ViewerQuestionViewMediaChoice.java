package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.ViewerChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionMediaChoice;

import java.util.ArrayList;

/**
 * Media choice question laid out as a grid of 66dp image tiles with 6dp padding.
 */
public class ViewerQuestionViewMediaChoice extends ViewerQuestionViewChoices {
	
	ViewerQuestionMediaChoice _question;

	public ViewerQuestionViewMediaChoice(Context context,
			ViewerQuestionMediaChoice question, String mode, Boolean reviewMode, MeldenorViewerActivity caller) {
		
		super(context, question, mode, reviewMode, caller);
		
		// The typed question is set only after super returns, so displayQuestion has to come after
		// it.
		_question = question;
		
		// Check first that for this time the answer hasn't already been set.
		
		displayQuestion();
		
	}
	

	@Override
	protected void buildAnswerContainer() {
		
		int i = 0;
		
		TableLayout result = new TableLayout(_context);
		LayoutParams tableParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tableParams.gravity=Gravity.CENTER_HORIZONTAL;
		result.setLayoutParams(tableParams);

		TableRow row = null;
		
		for (ViewerChoice c:_question.getChoices()) {
			
			try {

				if (row == null) {
					row = new TableRow(_context);
				}
				
				// Choose the correct type of view, based on the Choice type.
				
				// TODO This calls out for some kind of abstract type
				
				MeldenorImageLayout image_view = (MeldenorImageLayout) ViewerViewHelper.getView(_context, c.getJsonNode(), MeldenorViewerActivity.currentPack, true, false);
				// 17 is Gravity.CENTER.
				image_view.setLayoutParams(new TableRow.LayoutParams(MeldenorViewerActivity.dp(66), MeldenorViewerActivity.dp(66), 17));
				image_view.setPadding(MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6));
				
				
				c.set_view(image_view);
				// The tag is what setSelectedItems uses to map a tile back to its choice.
				image_view.setTag(c.getId());
				
				ChoiceStateChangedListener listener = new ChoiceStateChangedListener (c);
				image_view.setOnClickListener(listener);

				choices.add(c);
				row.addView(image_view);
				myChildren.add(image_view);
				
				i++;
				// Closes a row after getColsForChoices tiles. For example, 5 choices in 3 columns
				// give a row of 3, then a partial row of 2 that is added after the loop. A column
				// count of zero or less is never reached, so every tile goes in one row.
				if (i == _question.getColsForChoices()) {
					i = 0;
					result.addView(row);
					row = null;
				}
				
			} catch (Exception e) {
				// Any failure on one tile, such as a view that is not a MeldenorImageLayout, aborts
				// building the whole question.
				throw new RuntimeException(e);
			}
			
		}
		
		if (row != null) {
			result.addView(row);
		}

		answerContainer = result;
		
	}
	
	
	@Override
	public void layoutClicked(View v) {
		
		if (onClickListenerEnabled) {
		
			// If user answer has not been selected yet, and too many items are selected
			// then remove the first item in the list
			if (!selected.contains(_choice)) {
				// The contains check stops a repeat tap from adding the same choice twice.
				selected.add(_choice);
			}
		
			_choice.setSelected(true);
			
			// Keeps at most getNumberOfCorrectAnswers picks. With one correct answer, a new tap
			// drops the oldest pick and restores its background from bg_backup.
			if (selected.size() > _question.getNumberOfCorrectAnswers()) {
				
				ViewerChoice unselect_choice = selected.remove(0);
				View unselect_view = unselect_choice.get_view();
				
				unselect_view.setBackgroundDrawable(bg_backup);
				
			}
			
			ArrayList<String> str_choices = new ArrayList<String>();
			
			// Set the layout in an appropriate way for the answer selected.
			
			if (v instanceof MeldenorLinearLayout) {
				
				// If this is a MeldenorLinearLayout we can sort things out here
				((MeldenorLinearLayout)v).setSelected(true);
				// When user is still doing quiz it is no harm to show correct answers
				// When user is reviewing the quiz, we want user to see if he/she answers correctly or not.
				if("practice".equalsIgnoreCase(_mode) || "challenge".equalsIgnoreCase(_mode)) {
					((MeldenorLinearLayout)v).showCorrect();
				}
			}
			else
			{
				
				// Use the "selected color background here"
				v.setBackgroundResource(R.color.selected_background);
			}

			// In practice mode the answer locks once as many choices are picked as there are
			// correct answers. Other modes never submit here.
			Boolean is_submitted = false;
			Boolean is_corrected = _question.check_answer(selected);
			if ((_mode.equals("practice")) 
				&& (selected.size() == _question.getNumberOfCorrectAnswers())){
				
				is_submitted = true;
			
			}
			
			for (ViewerChoice s : selected) {
			
				str_choices.add(s.getId());
			
			}
			
			// The answer must be set before the summary and the activity callback read it, and it
			// is stored afterwards.
			_user_answer.set(str_choices, is_corrected);
			
			_user_answer.setSummaryView(buildSummarylayout());

			super.userAnswerSelected(_user_answer.isCorrect());

			storeUserAnswer();
			
			if (is_submitted) {
				
				showResult();
				
			}
			
		}

	}


	/**
	 * Built with null filenames, so the summary shows no answer images, only the right or wrong
	 * text.
	 */
	protected View buildSummarylayout() {
		
		String correctAnswer = null;
		String userAnswer = null;
		
		for (ViewerChoice c : _question.getChoices()) {
			
			if (c.isCorrect()) {
				
				correctAnswer = c.getId();
				break;
				
			}
			
		}
		
		ArrayList<String> selectedAnswers = _user_answer.getSelectedAnswers();
		if (selectedAnswers != null) {
			
			if (selectedAnswers.size() > 0) {
				
				userAnswer = selectedAnswers.get(0);
			
			}
			
		}
		
		// TODO Replace with getView
		ViewerMediaChoiceAnswerSummary result = new ViewerMediaChoiceAnswerSummary(_context, null, null);
		
		result.setCorrect(_user_answer.isCorrect());
		result.showCorrect();
		
		if (_user_answer.isCorrect()) {
		
			result.addTextView(_context.getString(R.string.youAnsweredCorrectly));
		
		} else {
			
			result.addTextView("Incorrect answer");
		
		}
		
		return result;
	}

}
