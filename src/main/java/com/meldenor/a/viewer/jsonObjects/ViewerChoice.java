/*
 * Wraps one choice node, reads its id and correctness from that node on each call, and holds the
 * layout built to display the choice.
 */
package com.meldenor.a.viewer.jsonObjects;

import com.meldenor.a.viewer.layoutUtils.MeldenorLinearLayout;

import org.codehaus.jackson.JsonNode;

/**
 * Like Choice, but holds a MeldenorLinearLayout as its view; selection starts false.
 */
public class ViewerChoice
{
    
    private JsonNode _json;
    private MeldenorLinearLayout _view;
    private Boolean _selected = false;

    public ViewerChoice(JsonNode json)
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
        // Throws NullPointerException when the node has no "id"; a non-text id yields null.
        return _json.get("id").getTextValue();
    }

    public Boolean isCorrect()
    {
        // Throws NullPointerException when "correct" is missing; a non-boolean value yields false.
        return _json.get("correct").getBooleanValue();
    }


    public void setSelected(Boolean b) {
        _selected = b;
    }
    public Boolean getSelected(){
        return _selected;
    }
    public MeldenorLinearLayout get_view()
    {
        return _view;
    }
    public void set_view(MeldenorLinearLayout _view)
    {
        this._view = _view;
    }

}
