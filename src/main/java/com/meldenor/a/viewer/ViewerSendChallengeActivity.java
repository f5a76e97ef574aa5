/*
 * Lets the user pick how many shells to stake per opponent and how many opponents to challenge,
 * and shows the shells they would have left. Each spinner change stores the chosen value and calls
 * calc, which recomputes the stake and the remaining balance and refreshes the three text views.
 * The send button refuses a negative balance. Otherwise it builds a JSON body from the inherited
 * currentPack and the two selections and posts it as a "D0003" API task. A successful reply
 * updates the user's shell count from the server.
 */
package com.meldenor.a.viewer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSendChallengeActivity extends MeldenorViewerActivity {
	/* Shells and People Spinners */
	protected Spinner shellsSpinner;
	protected Spinner peopleSpinner;
	/**
	 * Each options array runs parallel to its values array: a spinner position indexes both, so
	 * they must keep the same length and order.
	 */
	public static final String[] shellsSpinnerOptions = {"0 Shells","10 shells","30 shells","50 shells"};
	public static final Integer[] shellsSpinnerValues = {0,10,30,50};
	public static final String[] peopleSpinnerOptions = {"1 person","5 people","10 people","30 people"};
	public static final Integer[] peopleSpinnerValues = {1,5,10,30};
	int currentShellsInt;
	int selectedNoShells;
	int selectedNoPeople;
	/**
	 * Total shells at risk, equal to the per-opponent amount times the number of opponents;
	 * netShells is the user's balance minus this.
	 */
	int currentStake;
	int netShells;
	
	Button sendChallengeButton;
	
	TextView shells;
	TextView stake;
	TextView challengers;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_send_challenge);
		
		shells = (TextView)findViewById(R.id.sendChallengeShellsText);
		challengers = (TextView)findViewById(R.id.sendChallengeNoPeople);
		stake = (TextView)findViewById(R.id.sendChallengeStake);
		
        
		sendChallengeButton = (Button)findViewById(R.id.sendChallengeButton);
		if (sendChallengeButton!=null) {
			sendChallengeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendChallenge();
				}
			});
		}
		// set the values in the spinners
		setUpSpinners();
	}
	
	protected void setUpSpinners()
	{
		// The defaults match position 0 of each spinner (0 shells, 1 person), so the stake is 0
		// until the user chooses otherwise.
		selectedNoShells = shellsSpinnerValues[0];
        selectedNoPeople = peopleSpinnerValues[0];
        
		// NO. SHELLS
		shellsSpinner = (Spinner)findViewById(R.id.sendChallengeNoShellsSpinner);
		if (shellsSpinner!=null) {
			ArrayAdapter<String> shellsSpinnerAdapter = new ArrayAdapter<String>(this,
					   android.R.layout.simple_spinner_item, shellsSpinnerOptions);
			shellsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shellsSpinner.setAdapter(shellsSpinnerAdapter);
			shellsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					shellsOptionSelected(pos);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
		// NO. PEOPLE
		peopleSpinner = (Spinner)findViewById(R.id.sendChallengeNoPeopleSpinner);
		if (peopleSpinner!=null) {
			ArrayAdapter<String> peopleSpinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, peopleSpinnerOptions);
			peopleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			peopleSpinner.setAdapter(peopleSpinnerAdapter);
			peopleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					peopleOptionSelected(pos);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
	}
	
	private void shellsOptionSelected(int pos) {
		selectedNoShells = shellsSpinnerValues[pos];
		calc(pos);
	}
	
	private void peopleOptionSelected(int pos) {
		selectedNoPeople = peopleSpinnerValues[pos];
		calc(pos);
	}
	
	private void calc(int pos) {
		// For example, 30 shells against 5 people gives a stake of 150; with 200 shells the label
		// reads "50 (150)".
		currentStake = selectedNoShells * selectedNoPeople;
		String currentShells = user.getShells();
		try {
			// The balance arrives as a string; a null or unparsable value counts as 0, so any
			// nonzero stake then leaves netShells negative.
			currentShellsInt = Integer.parseInt(currentShells);
		}
		catch(Exception e) {
			currentShellsInt = 0;
		}
		netShells =  currentShellsInt - currentStake;
		if (shells!=null) {
    		shells.setText(Integer.toString(netShells) + " (" + Integer.toString(currentStake) + ")");
    	}
		
		// Both labels come from the spinners' current positions, not from pos, so they stay
		// correct whichever spinner fired.
		setChallengers(peopleSpinner.getSelectedItemPosition());
		if (stake!=null) {
			stake.setText(shellsSpinnerOptions[shellsSpinner.getSelectedItemPosition()]);
		}
	}

	protected void setChallengers(int pos)
	{
		if (challengers!=null) {
			challengers.setText(peopleSpinnerOptions[pos]);
		}
	}
	
	protected void sendChallenge()
	{
		// netShells stays 0 until calc first runs, so sending with the default selections passes
		// this check.
		if (netShells<0) {
			showOKDialog(getString(R.string.insufficientShells));
			return;
		}
		String json = buildJson();
		if (json!=null) {
			launchChallenge(json);
		}
	}
	
	protected String buildJson()
	{
		JSONObject jsonRoot = new JSONObject();
		try {
			jsonRoot.put("uuid",currentPack.getUuid());
			jsonRoot.put("user_pack_id", currentPack.getUserPackId());
			jsonRoot.put("number_of_opponents", selectedNoPeople);
			// Only the per-opponent amount is sent; the opponent count travels separately in
			// number_of_opponents.
			jsonRoot.put("stake", selectedNoShells);
			return jsonRoot.toString();
			
		}
		catch(JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void launchChallenge(String rawJson)
	{
		// With no connection nothing is sent and no message is shown.
		if (internetConnection()) {
			ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
				@Override
				public void loaded(ViewerAPIResult r) {
					challengeLaunched(r);
				}
				@Override
				public void closed(ViewerAPIResult r) {
					// not used
				}
				@Override
				public void disconnected() {
					// A disconnection passes null, which challengeLaunched reports as a failed
					// send.
					challengeLaunched(null);
				}
			});
			task.execute(new String[]{"D0003",rawJson});
			super.showProgressDialog(R.string.sending);
		}
	}
	
	protected void challengeLaunched(ViewerAPIResult r)
	{
		super.cancelProgressDialog();
    	if (r==null || !r.isSuccess()) {
        	showOKDialog(getString(R.string.challengeNotSent));
    		return;
    	}
    	showOKDialog(getString(R.string.challengeSent));
    	
    	JsonNode json = r.getJson();
    	// A missing or unreadable current_shells throws and is ignored; the success dialog is
    	// already showing and the local count keeps its old value.
    	try {
    		int shells = json.get("current_shells").getIntValue();
    		user.setShells(shells);
    	}
    	catch(Exception ex) {
    	}
	}
}
