/*
 * Lists the friends from the friends array of MeldenorViewerActivity.currentJsonNode and lets the
 * user pick some to challenge. Entries that cannot be read are logged and skipped, and the screen
 * closes itself when no friend could be read. The challenge button copies the adapter's selection
 * into selectedFriends and opens the challenge screen only when at least one friend is picked.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.meldenor.a.viewer.dataUtils.ViewerFriend;
import com.meldenor.a.viewer.rowAdapters.SelectFriendsRowAdapter;
import com.meldenor.a.viewer.utils.ViewerUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerSelectFriendsActivity  extends MeldenorViewerListActivity {
	
	ArrayList<ViewerFriend> displayList;  
	Iterator<JsonNode> iter;
	SelectFriendsRowAdapter adapter;
	/**
	 * Static, so it keeps the last selection across activity instances; each challenge tap
	 * replaces it, with an empty list when there is no adapter.
	 */
	public static ArrayList<ViewerFriend> selectedFriends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
    	setContentView(R.layout.viewer_select_friends);
    	displayList = new ArrayList<ViewerFriend>();
    	displayFriends();
    }
    
	protected void displayFriends () {
		
		// With no current JSON nothing is listed and the screen stays open.
		if (MeldenorViewerActivity.currentJsonNode != null) {
    		//Setup iterator on actual data
			iter = MeldenorViewerActivity.currentJsonNode.get("friends").getElements();
    		//Iterate through all the friends in the return and add to table
    		displayList.clear();
            while(iter!=null && iter.hasNext()) {
            	JsonNode item = iter.next();
            	if(item != null) {
            		try {
            			// A missing field or a failing icon lookup throws into the catch, so only
            			// that friend is dropped.
            			displayList.add (new ViewerFriend(item.get("display_name").getTextValue(),
            							                  item.get("user_id").getTextValue(), 
            							                  item.get("facebook_id").getTextValue(),
            							                  ViewerUtils.getFBIconFilename(item.get("facebook_profile_picture_url").getTextValue(), getString(R.string.facebookIconExtension))));
            		}
            		catch (Exception e) {
            			Log.e(""+this, "Error getting friend data:"+e.getMessage());
            		}
            	}
            }
            
            // An empty list, e.g. every entry lacking a field, closes the screen.
            if(displayList.size() == 0) {
            	this.finish();
            }
            else {
				adapter = new SelectFriendsRowAdapter(displayList, this);
				setListAdapter(adapter);
            }
    	}
	}
	
	public void onChallengeButton(View v) {
		
		selectedFriends = new ArrayList<ViewerFriend>();
		if (adapter != null) {
			selectedFriends = adapter.getSelectedItems();
			if(selectedFriends != null && selectedFriends.size() > 0) {
				Intent i = new Intent(this, ViewerChallengeFriendsActivity.class);
				startActivity(i);
			}
		}
	}
    
}
