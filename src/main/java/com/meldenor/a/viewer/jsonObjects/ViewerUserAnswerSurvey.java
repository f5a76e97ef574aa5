/*
 * Answer tied to a survey item, so isSurvey returns true.
 */
package com.meldenor.a.viewer.jsonObjects;

public class ViewerUserAnswerSurvey extends ViewerUserAnswer
{
	public ViewerUserAnswerSurvey(Survey surveyItem)
	{
		super(surveyItem);
	}
}
