/*
 * Reads a promotion's name, download count and Android id from a JSON node. An absent field gives
 * an empty string or zero, so callers need no null checks.
 */
package com.meldenor.a.viewer.jsonObjects;

import org.codehaus.jackson.JsonNode;

public class Promo
{

    private JsonNode _json;

    public Promo( JsonNode json )
    {
        super();
        _json = json;
    }

    public String getName()
    {
        JsonNode n = _json.get( "name" );
        return (n != null ? n.getTextValue() : "");
    }

    public int getDownloads()
    {
        JsonNode n = _json.get( "number_of_downloads" );
        return (n != null ? n.getIntValue() : 0);
    }

    public String getAndroidId()
    {
        JsonNode n = _json.get( "android_id" );
        return (n != null ? n.getTextValue() : "");
    }

}
