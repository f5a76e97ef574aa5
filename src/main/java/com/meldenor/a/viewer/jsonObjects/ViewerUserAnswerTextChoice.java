/*
 * Turns the ids in a text-choice answer into their display texts by asking the matching question.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.util.Log;

import java.util.ArrayList;

public class ViewerUserAnswerTextChoice extends ViewerUserAnswerChoice
{

	public ViewerUserAnswerTextChoice(ViewerQuestion viewerQuestion)
	{
		super(viewerQuestion);
	}
	/**
	 * The output has one entry per selected id, in selection order, and an id with no match adds
	 * null. For example, ids ["b","a"] give ["Rome","Paris"]. Any failure returns the texts
	 * gathered so far.
	 */
	public ArrayList<String> getSelectedAnswersText(ViewerQuestionTextChoice textChoiceQuestion)
	{
		ArrayList<String> answerText = new ArrayList<String>();
		try
		{
			// get an array list of id values for the selected answers
			ArrayList<String> selectedChoiceIds = getSelectedAnswers();
			if (selectedChoiceIds != null)
			{
				for (String choiceId : selectedChoiceIds)
				{
					String text = textChoiceQuestion.getAnswerText(choiceId);
					answerText.add(text);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(""+this, "Error in getSelectedAnswersText:"+e.getLocalizedMessage());
		}
		return answerText;
	}
}
