/*
 * Base question item wrapping one item JSON node. Its accessors read the id, number, body and
 * explanation sections, answer type and layout straight from that node. Keys read without a check,
 * such as "id", "body" and "answer", throw NullPointerException when absent.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.util.Log;

import com.meldenor.a.viewer.utils.Item;

import org.codehaus.jackson.JsonNode;

public class ViewerQuestion extends Item {
	
	protected JsonNode _json;
	
	public ViewerQuestion(JsonNode json) {
		_json = json;
	}
	
	public String getId() {
		return _json.get("id").getTextValue();
	}
	
	public int getNumber() {
		JsonNode number = _json.get("number");
		// A question without a "number" key reports 0.
		return (number != null) ? number.getIntValue() : 0;
	}
	
	public SectionContainer getBody(){
		return new SectionContainer(_json.get("body").getElements());
	}
	
	public SectionContainer getExplanation(){
		JsonNode explanation = _json.get("explanation");
		return ((explanation != null) && !explanation.isNull()) ? new SectionContainer(explanation.get("sections").getElements()) : null;
	}
	
	public String getAnswerType(){
		return _json.get("answer").get("type").getTextValue();
	}
	
	/**
	 * Returns the text of the first body section that has a "text" key, or null when none has one;
	 * a failure is logged and also gives null.
	 */
	public String getQuestionText(){
		try {
			SectionContainer body = this.getBody();
			if (body !=null){
				Section bodySection;
				JsonNode textNode;
				while (body.hasNext()){
					bodySection = body.next();
					textNode = bodySection.getJsonNode();
					if (textNode.has("text"))
						return textNode.get("text").getTextValue();
				}
			}
		} catch(Exception e){
			Log.e("" + this, "Error in getQuestionText:" + e.getMessage());
		}
		return null;
	}
	
	public float getBodyBalance() {
		JsonNode layout = _json.get("layout");

		if (layout == null)
			return 0.5f;

		String t = layout.getTextValue();
		// A missing or unrecognized layout value gives the 0.5 default.
		return "small".equals(t) ? 0.7f : "large".equals(t) ? 0.3f : 0.5f;
	}
	
}
