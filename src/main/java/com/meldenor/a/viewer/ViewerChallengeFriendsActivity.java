/*
 * Sends a challenge to the friends chosen on ViewerSelectFriendsActivity, read from that class's
 * static selectedFriends list. setUpSpinners hides the people spinner and sets the opponent count
 * from that list. sendChallenge checks netShells, builds the request body with buildJson and
 * passes it to launchChallenge. That runs the "D0002" API call and shows a sending dialog, and
 * challengeLaunched gets the outcome.
 */
package com.meldenor.a.viewer;

import android.os.Bundle;
import android.view.View;

import com.meldenor.a.viewer.dataUtils.ViewerFriend;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerChallengeFriendsActivity extends ViewerSendChallengeActivity{
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	protected void setUpSpinners(){
		super.setUpSpinners();
		if (peopleSpinner != null){
			peopleSpinner.setVisibility(View.GONE);
		}
		// With no selection there is nobody to challenge, so the screen closes.
		if (ViewerSelectFriendsActivity.selectedFriends != null){
			selectedNoPeople = ViewerSelectFriendsActivity.selectedFriends.size();	
		} else {
			finish();
		}
	}
	
	@Override
	protected String buildJson(){
		JSONObject jsonRoot = new JSONObject();
		try{
			jsonRoot.put("uuid",currentPack.getUuid());
			jsonRoot.put("user_pack_id",currentPack.getUserPackId());
			JSONArray json_challenge_users = new JSONArray();
			JSONObject fr;
			 for(ViewerFriend friend : ViewerSelectFriendsActivity.selectedFriends){ 
				 if (friend !=  null){
					 fr = new JSONObject();
					 fr.put("user_id",friend.getMeldenorId());
					 fr.put("facebook_id",friend.getFacebookId());
					 fr.put("stake",selectedNoShells);
					 json_challenge_users.put(fr);
				 }			 
			 	}
				jsonRoot.put("opponents",json_challenge_users);
				return jsonRoot.toString();	
		}
		catch (JSONException ex)
		 {
			 // convert to runtime so anyone calling us needn't catch
		    throw new RuntimeException(ex);
		 }
	}
	
	protected void sendChallenge(){
		// A negative balance means the stake would cost more shells than the user has.
		if (netShells < 0){
    		showOKDialog(getString(R.string.insufficientShells));
    	} else {
    		String json = buildJson();
    		if (json != null){
    			launchChallenge(json);
    		}
    	}		
	}
	
	protected void launchChallenge(String rawJson){
		// Without a connection nothing is sent and no dialog appears.
		if (internetConnection()){
			ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask(){
			 public void loaded(ViewerAPIResult r) {
				 challengeLaunched(r);			 
			 }
			 public void closed(ViewerAPIResult r) {
			 }
			 public void disconnected() {
				 // A lost connection is passed on as a null result, so challengeLaunched has to
				 // handle null.
				 challengeLaunched(null);
			 }
			 
		 });

			task.execute(new String[] { "D0002", rawJson });
			super.showProgressDialog(R.string.sending);
		}
	}
	
	/**
	 * The position is ignored; the shown count is always the number of selected friends.
	 */
	protected void setChallengers(int pos){
		if (challengers != null){
			challengers.setText(Integer.toString(selectedNoPeople));
		}	
	}
}
