/*
 * Media-choice question that reuses all of the choice handling unchanged.
 */
package com.meldenor.a.viewer.jsonObjects;

import org.codehaus.jackson.JsonNode;

public class ViewerQuestionMediaChoice extends ViewerQuestionChoice {
	
	public ViewerQuestionMediaChoice(JsonNode json) {
		super(json);
	}
	
}
