/*
 * Answer to a media-choice question; it inherits everything unchanged.
 */
package com.meldenor.a.viewer.jsonObjects;

public class ViewerUserAnswerMediaChoice extends ViewerUserAnswerChoice 
{

	public ViewerUserAnswerMediaChoice(ViewerQuestion viewerQuestion) 
	{
		super(viewerQuestion);
	}
}
