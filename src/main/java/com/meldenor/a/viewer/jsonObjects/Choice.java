/*
 * Wraps one choice node from a JSON answer and reads its id and correctness from the node on each
 * call. It also carries the view drawn for that choice and a selected flag that starts false.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.view.View;

import org.codehaus.jackson.JsonNode;

public class Choice
{
    
    private JsonNode _json;
    private View _view;
    private Boolean _selected = false;

    public Choice(JsonNode json)
    {
        super();
        _json = json;
    }

    public JsonNode getJsonNode()
    {
        return _json;
    }

    public String getId()
    {
        return _json.get("id").getTextValue();
    }

    public Boolean isCorrect()
    {
        return _json.get("correct").getBooleanValue();
    }

    public void setView(View view)
    {
        _view = view;
    }

    public View getView()
    {
        return _view;
    }

    public void setSelected(Boolean b) {
        _selected = b;
    }
    public Boolean getSelected(){
        return _selected;
    }
}
