/*
 * Reads one survey from its JSON node: id, number, body sections, answer type, choices and layout
 * hints. getChoices builds the choice list once and returns that same list afterwards, so
 * selection flags set on its Choice objects persist between calls.
 */
package com.meldenor.a.viewer.jsonObjects;

import com.meldenor.a.viewer.utils.Item;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class Survey extends Item
{
    private JsonNode _json;
    private ArrayList<Choice> _choices = null;

    public Survey(JsonNode json)
    {
        super();
        _json = json;
    }

    public String getId()
    {
        return _json.get("id").getTextValue();
    }

    public int getNumber()
    {
        JsonNode number = _json.get("number");
        // A survey without "number" reports 0.
        return (number != null ? number.getIntValue() : 0);
    }

    public SectionContainer getBody()
    {
        return new SectionContainer(_json.get("body").getElements());
    }

    public String getAnswerType()
    {
        return _json.get("answer").get("type").getTextValue();
    }

    public ArrayList<Choice> getChoices()
    {
        if (_choices == null) {
            Iterator<JsonNode> c_json = _json.get("answer").get("choices").getElements();
            _choices = new ArrayList<Choice>();
            while (c_json.hasNext()) {
                JsonNode j_choice = c_json.next();
                _choices.add(new Choice(j_choice));
            }
        }
        return _choices;
    }

    public int getNumberOfCorrectAnswers()
    {
        // Always 1, whatever the JSON holds.
        return 1;
    }

    public int getColsForChoices()
    {
        JsonNode cols = _json.get("answer").get("cols");
        // Two columns when the answer has no "cols".
        return cols == null ? 2 : cols.getIntValue();
    }

    /**
     * An absent or unrecognised layout gives 0.5, "small" gives 0.7 and "large" gives 0.3.
     */
    public float getBodyBalance()
    {
        JsonNode layout = _json.get("layout");
        if (layout == null) {
            return 0.5f;
        }
        String t = layout.getTextValue();
        if ("small".equals(t)) {
            return 0.7f;
        }
        if ("large".equals(t)) {
            return 0.3f;
        }
        return 0.5f;
    }

}
