/*
 * Shows a question answered by typing free text and turns the typed text into a scored user
 * answer. buildAnswerContainer creates the input panel, refills it from any earlier answer, and
 * records the text on each key event. The submit button runs showResult. showResult scores the
 * text, fills in the user answer and its summary view, stores it, and then marks the result on
 * screen according to the mode.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextInput;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerTextInput;

import java.util.ArrayList;

public class ViewerQuestionViewTextInput extends ViewerQuestionView {


	//reference to edittext
	private EditText edit;
	
	//question
	private ViewerQuestionTextInput _question;
	
	/*constructor.*/
	public ViewerQuestionViewTextInput(Context context, ViewerQuestionTextInput question,String mode, Boolean reviewMode, MeldenorViewerActivity caller) {
		super(context, question,mode,reviewMode,caller);
		// The question is kept in this class's own typed field before displayQuestion runs,
		// because the listeners and showResult call text-input methods on it.
		_question = question;
		 
		displayQuestion();
	}

	protected void buildAnswerContainer()
	{
		// The panel supplies both the EditText and the submit button, and both are wired up below.
		ViewerTextInputAnswer result = new ViewerTextInputAnswer(_context);
		
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		result.setOrientation(LinearLayout.VERTICAL);
		
		edit = result.getUserInput();
		//load previous user answer if available
		if(_user_answer != null){
           // If the stored answer is of another answer type, the field stays as created. If
           // reading the old text throws, the field is cleared.
           try {
				if(_user_answer!= null){
					   if(_user_answer instanceof ViewerUserAnswerTextInput)
						   edit.setText(((ViewerUserAnswerTextInput)_user_answer).getUserInput());
				}
			} catch (Exception e) {
		    	edit.setText("");
			}
        } 

		// onKey fires for key down and key up alike, so the answer is rewritten on each event. The
		// correctness flag set here is a plain exact string comparison, and showResult later
		// replaces it with the question's own check.
		edit.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
			String text = ((EditText) v).getText().toString();
			ArrayList<String> c = new ArrayList<String>();
			c.add(text);
			_user_answer.set(c,text.equals(_question.getCorrectAnswer()));
			// Not consumed, so the field itself still types or deletes the key.
			return false;
		}
		});
		
		
		//setup listener for submit button
		Button submit_btn = result.getSubmitButton();
		
		submit_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showResult();
			}
		});
		
		// Kept in the inherited field, which showResult tests by type to choose how to display the
		// result.
		answerContainer = result;
	}

	protected void showResult(){
		 //hide keyboard
		InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context
			       .INPUT_METHOD_SERVICE);
			// The keyboard is hidden first so that it does not cover the result shown below.
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			
		//check answer
		String editInput = null;
		// If reading the text throws, editInput stays null. The check and userAnswerSelected are
		// then skipped, and correct stays false.
		try{
			editInput = edit.getText().toString();
		}catch(Exception e){}

		Boolean correct = false;
		if(editInput!=null)
		{
		    correct = _question.check_TextInputAnswer(editInput );
		    super.userAnswerSelected(correct);
		}
		
		//create the user answer and summary
		if (_user_answer instanceof ViewerUserAnswerTextInput){
		    ((ViewerUserAnswerTextInput)_user_answer).setUserInput(editInput);
		    // the typed text is the selected answer that goes with the result
		    _user_answer.set(new ArrayList<String>(java.util.Collections.singletonList(editInput)), correct);
		    ((ViewerUserAnswerTextInput)_user_answer).setCorrectAnswer(_question.getCorrectAnswer());   
		}
		
		// The summary has to be built after the input and the flag are set, because
		// buildSummarylayout reads getUserInput and isCorrect from the answer.
		_user_answer.setSummaryView(buildSummarylayout());
		
		storeUserAnswer();

		//show result if needed
		if(answerContainer instanceof MeldenorLinearLayout)
		{
			if(correct){

				((MeldenorLinearLayout)answerContainer).setCorrect(true);
			}else{
				((MeldenorLinearLayout)answerContainer).setCorrect(false);
			}
			
			if(answerContainer instanceof ViewerTextInputAnswer)
			{
				((ViewerTextInputAnswer)answerContainer).setCorrectAnswer(_context.getString(R.string.correctAnswer) + ": " + _question.getCorrectAnswer());
			}
			
			// The correct or incorrect marker is revealed only in practice or challenge mode.
			// setCorrect above runs in every mode.
			if("practice".equalsIgnoreCase(_mode) 
			   || "challenge".equalsIgnoreCase(_mode)){
				((MeldenorLinearLayout)answerContainer).showCorrect();
			}
		}
		else
		{
			// For containers that are not a MeldenorLinearLayout, a coloured background shows the
			// result, and only in practice mode.
			if("practice".equalsIgnoreCase(_mode) ){
				if(correct){
					edit.setBackgroundResource(R.color.correct_background);
				}else{
					edit.setBackgroundResource(R.color.incorrect_background);
				}
			}
		}

        super.showResult();
	}

	/**
	 * Returns at once when clicks are disabled. When they are enabled it also does nothing,
	 * because typing happens in the EditText.
	 */
	void layoutClicked(View v)
	{
		if(!onClickListenerEnabled)
			return;

	}

	/**
	 * Casts the answer to the text-input type without checking it. Each line joins a localized
	 * label, ": " and the value, for example the label followed by ": Paris".
	 */
	protected View buildSummarylayout() {
		ViewerTextInputAnswerSummary result = new ViewerTextInputAnswerSummary(_context);
		
		result.setQuestionText(_question.getQuestionText());
		result.setUserAnswer(_context.getString(R.string.yourAnswer)+ ": "+((ViewerUserAnswerTextInput)_user_answer).getUserInput());
		result.setCorrectAnswer(_context.getString(R.string.correctAnswer)+ ": "+_question.getCorrectAnswer());
		result.setCorrect(_user_answer.isCorrect());
		
		result.showCorrect();
		
		return result;
	}

	/**
	 * Forwards to each ViewerTextInputAnswer among the inherited children, and does nothing when
	 * that list is null. allowInput mirrors it.
	 */
	public void blockInput() { 
		if(myChildren != null)
		for(View v : myChildren)  
			if(v instanceof ViewerTextInputAnswer) 
				((ViewerTextInputAnswer)v).blockInput(); 
	}
	
	public void allowInput()  
	{ 
		if(myChildren != null)
		for(View v : myChildren)  
			if(v instanceof ViewerTextInputAnswer) 
				((ViewerTextInputAnswer)v).allowInput(); 
	}
	
}
