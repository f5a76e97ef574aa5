/*
 * Answer to a choice question; it adds nothing to the base answer.
 */
package com.meldenor.a.viewer.jsonObjects;

public class ViewerUserAnswerChoice extends ViewerUserAnswer 
{

	public ViewerUserAnswerChoice(ViewerQuestion viewerQuestion) 
	{
		super(viewerQuestion);
	}
}
