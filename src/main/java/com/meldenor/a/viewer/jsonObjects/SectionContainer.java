/*
 * Turns an iterator of JSON nodes into an iterator of Section objects, wrapping each node only
 * when it is reached. remove does nothing, so the underlying nodes stay as they are.
 */
package com.meldenor.a.viewer.jsonObjects;

import com.meldenor.a.viewer.utils.Item;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class SectionContainer extends Item implements Iterator<Section>{

    private Iterator<JsonNode> _sections;

    public SectionContainer(Iterator<JsonNode> sections) {
        super();
        _sections = sections;
    }
    
    @Override
    public boolean hasNext() {
        return _sections.hasNext();
    }

    @Override
    public Section next() {
        return new Section(_sections.next());
    }

    @Override
    public void remove() {
    }

}
