/*
 * Holds one parsed JSON reply and reads its success flag and error text.
 */
package com.meldenor.a.viewer.utils;

import org.codehaus.jackson.JsonNode;

public class ViewerAPIResult {
	JsonNode _json;
	public ViewerAPIResult(JsonNode json){
		_json = json;
	}
	public Boolean isSuccess(){
		return _json.get("success").getBooleanValue();
	}
	public JsonNode getJson(){
		return _json;
	}
	public String getErrorMessage(){
		JsonNode e = _json.get("error");
		// Falls back to "Error" when the reply has no error key.
		return (e==null)?"Error":e.getTextValue();
	}
}
