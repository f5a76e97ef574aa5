/*
 * Wraps one leaderboard JSON object. It gives the cacheable-files superclass its file list and
 * resource base. It also returns the user's rank, score and user count as text, and turns any
 * named array into LeaderBoardItem objects. Each accessor reads straight from the stored node and
 * turns a missing key or a failure into null or an empty list instead of throwing.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerLeaderBoard extends ViewerCacheableFiles {
	
	/**
	 * Leaderboard JSON given to the constructor; every accessor reads from it.
	 */
	private JsonNode _json;
	private String _name;
	
	public ViewerLeaderBoard(Context c, JsonNode json, String name) {
		super(c);
		_json = json;
		_name = name;
	}

	@Override
	protected String file_path_prefix() {
		return "/files/";
	}

	@Override
	protected Iterator<JsonNode> getFiles() {
		Iterator<JsonNode> iterator = null;
		try {
			// A missing "files" key makes get return null, so the call on it throws; the catch
			// then leaves the iterator null.
			iterator = _json.get("files").getElements();
		} catch(Exception e) {}
		return iterator;
	}

	@Override
	protected String getUrlResourceBase() {
		String s = null;
		try {
			JsonNode res = _json.get("url_resource");
			s = res.getTextValue();
		} catch(Exception e) {}
		return s;
	}	
	
	public String get_name() {
		return _name;
	}

	public void set_name(String name) {
		this._name = name;
	}

	public String getYourHighestRank() {
		String s;
		try {
			// getTextValue gives null for a node that is not text, such as a number, without
			// throwing, so only an absent key reaches the log.
			s = _json.get("your_highest_rank").getTextValue();
		} catch (Exception e) {
			s = null;
			Log.e("" + this, "Error in getYourHighestRank:" + e.getMessage());
		}
		return s;
	}

	public String getYourHighestScore() {
		String s;
		try {
			s = _json.get("your_highest_score").getTextValue();
		} catch (Exception e) {
			s = null;
			Log.e("" + this, "Error in getYourHighestScore:" + e.getMessage());
		}
		return s;
	}

	public String getTotalNumberOfUsers() {
		String s;
		try {
			s = _json.get("total_number_of_users").getTextValue();
		} catch (Exception e) {
			s = null;
			Log.e("" + this, "Error in getTotalNumberOfUsers:" + e.getMessage());
		}
		return s;
	}
	
	/**
	 * Each non-null element of the array under listKey becomes one item, which also receives the
	 * key. A missing key gives an empty list, and a failure partway returns the items built so
	 * far.
	 */
	public ArrayList<LeaderBoardItem> getList(String listKey) {
		Iterator<JsonNode> listNode;
		JsonNode next;
		ArrayList<LeaderBoardItem> result = new ArrayList<LeaderBoardItem>(); 
		try {
			JsonNode list = _json.get(listKey);
			if (list != null) {
				listNode = list.getElements();
				if (listNode !=null) {
					while (listNode.hasNext()) {
						next = listNode.next();
						if (next != null) {
							result.add(new LeaderBoardItem(_context, next, listKey));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("" + this, "Error in getList:" + e.getMessage());
		}
		return result;
	}
	
}
