/*
 * Wraps a lesson's JSON node. getSections builds a new one-pass iterator over its "sections" array
 * on each call.
 */
package com.meldenor.a.viewer.jsonObjects;

import com.meldenor.a.viewer.utils.Item;

import org.codehaus.jackson.JsonNode;

public class Lesson extends Item {
    
    private JsonNode _json;
    public Lesson(JsonNode json) {
        super();
        _json = json;
    }
    
    public SectionContainer getSections(){
        return new SectionContainer(_json.get("sections").getElements());
    }
}
