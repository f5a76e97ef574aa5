/*
 * Supplies the superclass's hooks from one JSON document: a fixed "/files" path prefix, the
 * url_resource text as the base, and the elements of the files array.
 */
package com.meldenor.a.viewer.utils;

import android.content.Context;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerAPIFileCacheUtility extends ViewerCacheableFiles {
    private JsonNode _json;

	public ViewerAPIFileCacheUtility(Context context,JsonNode json){
        super(context);
		_json = json;
	}

    @Override
    protected String file_path_prefix(){
        return "/files";
    }

	@Override
	protected String getUrlResourceBase(){
		String ret = null;
		// A missing key makes get return null and the chained call throw; the exception is
		// swallowed and null is returned, as in getFiles.
		try {
			ret = _json.get("url_resource").getTextValue();
		} catch ( Exception e ){

		}
		return ret;
	}

	@Override
	protected Iterator<JsonNode> getFiles(){
		Iterator<JsonNode> ret = null;
		try {
			ret = _json.get("files").getElements();
		} catch ( Exception e ){

		}
		return ret;
	}
}
