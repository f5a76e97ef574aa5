/*
 * Holds one section's JSON node and hands it back unchanged, reading no fields itself.
 */
package com.meldenor.a.viewer.jsonObjects;

import org.codehaus.jackson.JsonNode;

public class Section {
    
    private JsonNode _json;

    public Section(JsonNode json) {
        super();
        _json = json;
    }
    
    public JsonNode getJsonNode(){
        return _json;
    }
}
