/*
 * A question whose answer is a list of choices, built once from answer.choices and then reused.
 * The answer counts as correct when the number of correct choices among those selected equals the
 * number of correct choices.
 */
package com.meldenor.a.viewer.jsonObjects;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerQuestionChoice extends ViewerQuestion {
	
	private ArrayList<ViewerChoice> _choices = null;
	private int _number_of_correct_answers = 0;

	public ViewerQuestionChoice(JsonNode json) {
		super(json);
	}
	
	public ArrayList<ViewerChoice> getChoices() {
		JsonNode choiceJson;
		if(_choices == null) {
			_choices = new ArrayList<ViewerChoice>();
			try {
				Iterator<JsonNode> answerNodeItr = _json.get("answer").get("choices").getElements();
				while(answerNodeItr.hasNext()) {
					choiceJson = answerNodeItr.next();
					_choices.add(new ViewerChoice(choiceJson));
				}
			} catch (NullPointerException e) {}
		}
		return _choices;
	}
	
	public int getColsForChoices(){
		JsonNode cols = _json.get("answer").get("cols");
		// Two columns when "cols" is absent.
		return ((cols == null)? 2 : cols.getIntValue());
	}
	
	public int getNumberOfCorrectAnswers() {
		// 0 also means "not counted yet", so a question with no correct choices is counted again
		// on every call.
		if(_number_of_correct_answers == 0) {
			if(getAnswerType().equals("text_choice") || getAnswerType().equals("media_choice")){
				for(ViewerChoice c : getChoices())
					if(c.isCorrect())
						_number_of_correct_answers++;
			}else{
				_number_of_correct_answers = 1;
			}
		}
		
		return _number_of_correct_answers;
	}
	
	public Boolean check_answer(ArrayList<ViewerChoice> selected) {
		int correctSelected = 0;
		
		for(ViewerChoice c : getChoices())
			if(c.isCorrect() && selected.contains(c))
				correctSelected++;
		
		return correctSelected == getNumberOfCorrectAnswers(); 
	}

}
