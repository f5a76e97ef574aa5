/*
 * One row of a leaderboard list: either a data row backed by a JSON node and a type, or a header
 * row that holds only text, told apart by is_header. The data getters read the node on each call
 * and fall back to 0 or null when a field is missing. On a header row the node is null, so those
 * getters always fall back, and the text getters log an error when they do.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.util.Log;

import org.codehaus.jackson.JsonNode;

public class LeaderBoardItem
{

    private JsonNode _json;
    private Context  _context;
    private String   _type;

    // This supports the concept of a header item in the adaptor.
    private boolean _header;
    private String _headerText;

    public LeaderBoardItem(Context c, JsonNode json, String type)
    {
        super();
        _context = c;
        _json = json;
        _type = type;
        _header = false;
        _headerText = null;
    }

    public LeaderBoardItem(Context c, String headerText)
    {
        _context = c;
        _json = null;
        _type = null;
        _header = true;
        _headerText = headerText;
    }

    public int get_rank()
    {
        int rank = 0;

        try {
            // A missing "rank" field or a null node throws, and the exception is swallowed,
            // leaving 0.
            rank = this._json.get("rank").getIntValue();
        } catch (Exception e) {
        }
        return rank;
    }

    public String get_userId()
    {
        String result = null;

        try {
            result = this._json.get("user_id").getTextValue();
        } catch (Exception e) {
            result = null;
            Log.e("" + this, "Error in get_userId:" + e.getMessage());
        }
        return result;
    }

    public String get_userName()
    {
        String result = null;

        try {
            JsonNode un = this._json.get("username");
            result = un.getTextValue();
        } catch (Exception e) {
            result = null;
            Log.e("" + this, "Error in get_userName:" + e.getMessage());
        }
        return result;
    }

    public String get_type()
    {
        return _type;
    }

    public void set_type(String type)
    {
        this._type = type;
    }

    public String get_Score()
    {
        String result = null;

        try {
            // getTextValue gives null for a non-text node, so a score stored as a JSON number
            // comes back null.
            result = this._json.get("score").getTextValue();
        } catch (Exception e) {
            result = null;
            Log.e("" + this, "Error in get_Score:" + e.getMessage());
        }
        return result;
    }

    public boolean is_header()
    {
        return _header;
    }

    public String get_headerText()
    {
        return _headerText;
    }

    public void set_headerText(String headerText)
    {
        this._headerText = headerText;
    }
}
