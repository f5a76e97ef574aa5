/*
 * Holds a "duels" array and walks it with a 1-based cursor. Each step builds a fresh ViewerDuel
 * that shares this node's "files" entry. The "files" node and the "url_resource" value at the top
 * level feed the inherited file caching.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerDuels extends ViewerCacheableFiles {
	private JsonNode _json;
	private JsonNode _json_items;
	/**
	 * 1-based position; the default 0 means the cursor sits before the first duel, so next()
	 * returns item 1.
	 */
	private int _pointer;
	
	public ViewerDuels(Context c , JsonNode node) {
		super(c);
		_json=node;
		_json_items=_json.get("duels");
	}

	public void setPos(int pos) {
		_pointer=pos;
	}
	public boolean hasNext() {
		// With 3 duels, a pointer of 2 is true, and next() moves to 3; at 3 it becomes false.
		return (_json_items.size() > _pointer);
	}
	public boolean hasPrev() {
		// True only from position 2 upward, so prev() never goes below item 1.
		return (_pointer > 1 );
	}
	public ViewerDuel next() {
		_pointer++;
		return getItem(_pointer);
	}
	public ViewerDuel prev() {
		_pointer--;
		return getItem(_pointer);
	}
	public ViewerDuel current() {
		return getItem(_pointer);
	}
	public ViewerDuel getItem(int number){
		// Converts the 1-based number to a 0-based index; an index outside the array yields null
		// from Jackson, which gives a null duel.
		JsonNode d_json=_json_items.get(number-1);
		if(d_json != null){
			return new ViewerDuel(_context,d_json,_json.get("files"));
		}
		return null;
	}
	@Override
	protected String file_path_prefix() {
		return "/files/";
	}
	@Override
	protected Iterator<JsonNode> getFiles() {
		return _json.get("files").getElements();
	}
	@Override
	public String getUrlResourceBase() {
		try{
			JsonNode res=_json.get("url_resource");
			return res.getTextValue();
		}catch(Exception e){}
		return null;
	}
	public ArrayList<String> getPackList() {
		final ArrayList<String> result=new ArrayList<String>();
		if(_json_items!=null){
			final Iterator<JsonNode> iterator=_json_items.getElements();
			while (iterator.hasNext()) {
				try {
					// An entry without "pack_id" is logged and skipped, so the list can be shorter
					// than the duel count.
					result.add(iterator.next().get("pack_id").getTextValue());
				} catch (Exception e) {
					Log.e(""+this,"getPackList got error in json:"+e.getMessage());
				}	
			}
		}
		return result;
	}
}
