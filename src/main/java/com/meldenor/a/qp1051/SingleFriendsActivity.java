/*
 * Shows the user's friend list. Creating the screen sends a getFriends request to the API and, on
 * success, adds one tappable row per friend showing the username. Tapping a row opens
 * SingleUserInfoActivity with that friend's user_id, and the find button opens
 * SingleFindFriendsActivity. The options menu leads home or to the options screen.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class SingleFriendsActivity extends MeldenorSingleAppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		
		Button btnFindFriend = (Button) findViewById(R.id.btnFind);
		btnFindFriend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				startActivity(new Intent(SingleFriendsActivity.this, SingleFindFriendsActivity.class));

			}
		});
		//handle results
		ViewerAPITask task = new ViewerAPITask(api, this,
				new ViewerCBTask(){
				public void loaded(ViewerAPIResult r){
					
				}
				// Each friend entry is read for username and user_id text fields. The container is
				// not cleared here, so each result appends its rows below any already present.
				public void closed(ViewerAPIResult r){
					if(r.isSuccess()){
						JsonNode json = r.getJson();
						Iterator<JsonNode> friends = json.get("friends").getElements();
						
						LinearLayout m_layout = (LinearLayout)findViewById(R.id.friends);
						
						while(friends.hasNext()){
							JsonNode friend = friends.next();
							
							TextView t = new TextView(SingleFriendsActivity.this);
							t.setPadding(MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(5), MeldenorViewerActivity.dp(10));
							t.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT));
							t.setText(friend.get("username").getTextValue());
							m_layout.addView(t);
							// setUserId binds this row's user_id to its own listener and returns
							// the listener for setOnClickListener.
							t.setOnClickListener(new View.OnClickListener() {
								private String _user_id;
								public View.OnClickListener setUserId(String user_id) {
									_user_id = user_id;
									return this;
								}
								public void onClick(View v) {
									Intent intent = new Intent(SingleFriendsActivity.this, SingleUserInfoActivity.class);
									intent.putExtra("user_id", _user_id);
									startActivity(intent);
								}
							}.setUserId(friend.get("user_id").getTextValue()));	
						}
					}
				}
				// A network disconnect just shows a long toast, and the list stays as it was.
				public void disconnected(){
					Toast.makeText(SingleFriendsActivity.this, "network disconnected", Toast.LENGTH_LONG).show();
				}
			});
		
		// The request starts during onCreate, after the callback is set up. The ad banner is shown
		// only when hasAd accepts the current course.
		task.execute( new String[] { "getFriends"});
		if(super.hasAd(currentCourse)){
			AdView adView = (AdView)findViewById(R.id.ad);
			adView.setVisibility(View.VISIBLE);
			adView.requestFreshAd();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.home:
			startActivity(new Intent(SingleFriendsActivity.this, SingleHomeActivity.class));
			return true;
		case R.id.config:
			startActivity(new Intent(SingleFriendsActivity.this, SingleOptionsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
