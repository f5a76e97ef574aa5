/*
 * Checks typed answers against the question's "answer"/"correct_answer" text, and exposes that
 * text.
 */
package com.meldenor.a.viewer.jsonObjects;

import org.codehaus.jackson.JsonNode;

public class ViewerQuestionTextInput extends ViewerQuestion 
{
	public ViewerQuestionTextInput(JsonNode jsonNode) 
	{
		super(jsonNode);
	}

	/**
	 * A missing answer node or correct-answer text yields false. answerString must not be null,
	 * since it is trimmed outside any guard. For example, " Paris " matches "paris".
	 */
	public Boolean check_TextInputAnswer(String answerString) 
	{
		boolean isCorrect = false;
		// get the answer
		JsonNode answerNode =_json.get("answer"); 
		if (answerNode != null)
		{
			// get the correct answer
			JsonNode textNode =answerNode.get("correct_answer"); 
			if (textNode != null)
			{
				String correctAnswer = textNode.getTextValue();
				if (correctAnswer != null)
				{
					// trim whitespace, ignore case before compare
					if (correctAnswer.trim().equalsIgnoreCase(answerString.trim()))
					{
						isCorrect = true;
					}
				}
			}
		}
		return isCorrect;
	}

	/**
	 * Unlike the check above, this has no null guards, so a missing node throws.
	 */
	public String getCorrectAnswer() 
	{
		return _json.get("answer").get("correct_answer").getTextValue();
	}
}
