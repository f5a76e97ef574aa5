/*
 * Builds a survey screen, with a scrolling body of sections above an answer area whose form
 * depends on the survey's answer type: a list of text choices, a grid of image choices, or a
 * typed-text field. Choice clicks go to ChoiceStateChangedListener, which keeps a
 * first-in-first-out selection capped at the survey's number of correct answers. The chosen ids,
 * or the typed text, are written to a user answer restored from the container, and the correctness
 * flag is always null. At the end of construction, earlier selections are replayed through real
 * clicks so that the selection list and the highlighting are rebuilt.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.dataUtils.ViewerUserAnswerContainer;
import com.meldenor.a.viewer.jsonObjects.Choice;
import com.meldenor.a.viewer.jsonObjects.Survey;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswer;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.ArrayList;

public class ViewerSurveyView extends MeldenorLinearLayout {

	private ArrayList<Choice> selected = new ArrayList<Choice>();
	private ArrayList<Choice> choices = new ArrayList<Choice>();
	private ViewerUserAnswer _user_answer;
	private EditText edit;
	
	//set to the survey
	private Survey _survey;

	public ViewerSurveyView(Context context, ViewerCacheableFiles cf, Survey survey, ViewerUserAnswerContainer ua) {
		super(context);

		// The earlier answer for this survey is restored first, because the replay at the end of
		// the constructor reads its selected answers.
		_user_answer = ua.restore(survey);
		_survey = survey;
		
		//setup this
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);

		//body container
		ScrollView bodyContainer = new ScrollView(context);
		ViewerSectionsView body = new ViewerSectionsView(context, survey.getBody(), cf);
		bodyContainer.addView(body);

		//answers
		String answerType = survey.getAnswerType();
		
		ViewGroup answerContainer = null;
		if (answerType.equals("text_choice")){
			ScrollView sc = new ScrollView(context);
			answerContainer = sc;
			LinearLayout choicesView = new LinearLayout(context);
			choicesView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			choicesView.setOrientation(LinearLayout.VERTICAL);
			
			//setup choices
			for(Choice c : _survey.getChoices()){
				View choice_view = ViewerViewHelper.getView(context, c.getJsonNode(), cf);
				// The view must be attached to the choice before the listener is built, because
				// the listener's constructor saves that view's background.
				c.setView(choice_view);
				choices.add(c);
				ChoiceStateChangedListener listener = new ChoiceStateChangedListener(c);
				choice_view.setOnClickListener(listener);
				choice_view.setMinimumHeight(MeldenorViewerActivity.dp(50));
				choicesView.addView(choice_view);
			}
			sc.addView(choicesView);
			
		}else if (answerType.equals("media_choice")){
			// Images fill rows of getColsForChoices cells. For example, 7 choices with 3 columns
			// give rows of 3, 3 and then 1, and the last short row is added after the loop.
			TableLayout table = new TableLayout(context);
			answerContainer = table;
			table.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TableRow row = null;
			int i=0;
			for(Choice c : _survey.getChoices()){
				try{
					if(row==null){
						row = new TableRow(context);
					}
					
					// Each choice view is cast to ImageView, and any failure in this block is
					// rethrown unchecked, which aborts the constructor.
					ImageView image_view = (ImageView) ViewerViewHelper.getView(context, c.getJsonNode(), cf);
					image_view.setLayoutParams(new TableRow.LayoutParams(MeldenorViewerActivity.dp(66), MeldenorViewerActivity.dp(66), 17));
					image_view.setPadding(MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6), MeldenorViewerActivity.dp(6));
					
					c.setView(image_view);
					ChoiceStateChangedListener listener = new ChoiceStateChangedListener(c);
					image_view.setOnClickListener(listener);
					choices.add(c);
					
					image_view.setScaleType(ImageView.ScaleType.FIT_XY);
					row.addView(image_view);
					i++;
					
					if(i==_survey.getColsForChoices()){
						i=0;
						table.addView(row);
						row=null;
					}
						
				}catch(Exception e){
					throw new RuntimeException(e);
				}
				
			}
			if(row!=null){
				table.addView(row);
			}

		}else if (answerType.equals("typed_text")){
			LinearLayout inputView = new LinearLayout(context);
			answerContainer = inputView;
			inputView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			inputView.setOrientation(LinearLayout.VERTICAL);
			edit = new EditText(context);
			edit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			// Like the text question field, this records the text on each key event. The flag is
			// null because a survey answer is not scored.
			edit.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					String text = ((EditText) v).getText().toString();
					ArrayList<String> c = new ArrayList<String>();
					c.add(text);
					_user_answer.set(c,null);
					// Not consumed, so the field itself still types or deletes the key.
					return false;
				}
			});
			inputView.addView(edit);
		}
		
		//text balance
		float body_balance = _survey.getBodyBalance();
		bodyContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, body_balance));
		// The two weights add up to 1, so a body balance of 0.7 gives the body 0.7 and the answer
		// area 0.3.
		answerContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1 - body_balance));
		answerContainer.setScrollbarFadingEnabled(false);
		
		//add to this
		addView(bodyContainer);
		addView(answerContainer);
		
		
		//if user answer exists
		ArrayList<String> previous_selected = _user_answer.getSelectedAnswers();
		// The replay uses performClick, so the listener rebuilds selected and rewrites the answer
		// in the original selection order. For typed text, only the first stored entry is placed
		// back in the field.
		if(previous_selected.size() > 0){
			if (answerType.equals("text_choice") || answerType.equals("media_choice")){
				for(Choice c: choices){
					if(previous_selected.contains(c.getId())){
						c.getView().performClick();
					}
				}
			}else{
				edit.setText(previous_selected.get(0));
			}
		}
	}
	
	/**
	 * One listener is created per choice, and all of them share the outer selected list, so
	 * together they enforce a single cap.
	 */
	private class ChoiceStateChangedListener implements OnClickListener{
		//reference to choice
		private Choice _choice;
		//to backup the original background
		private Drawable bg_backup;
		
		public ChoiceStateChangedListener(Choice choice){
			_choice = choice;
			bg_backup = _choice.getView().getBackground();
		}

		/**
		 * Clicking a choice that is already selected does not add it again and causes no eviction.
		 * It only renews the highlight and rewrites the answer.
		 */
		public void onClick(View v) {
			//if not exist, add it
			if(!selected.contains(_choice)){
				selected.add(_choice);
			}
			
			//mark choice as selected
			_choice.setSelected(true);
			
			//if we have too many items in selected, de-select it (first in first out)
			if(selected.size() > _survey.getNumberOfCorrectAnswers()){
				//remove and reset view
				Choice unselect_choice = selected.remove(0);
				unselect_choice.setSelected(false);
				View unselect_view = unselect_choice.getView();
				unselect_view.setBackgroundDrawable(bg_backup);
			}
			
			//create answer
			ArrayList<String> str_choices = new ArrayList<String>();
			v.setBackgroundResource(R.color.selected_background);
			for(Choice s : selected){
				str_choices.add(s.getId());
			}
			// The ids are written in selection order, oldest first, with a null correctness flag.
			_user_answer.set(str_choices, null);
		}
		
	}
}
