/*
 * Lets the user look up friends through Twitter or Facebook. Each button checks for a connected
 * account and opens the matching connect screen if there is none. Otherwise it sends that
 * account's token to the API and lists the returned friends. Each row opens SingleUserInfoActivity
 * with that friend's user_id when tapped. The list container is cleared before each result is
 * drawn, so a new search replaces the old rows rather than appending.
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

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class SingleFindFriendsActivity extends MeldenorSingleAppActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friends);
		
		Button btnTwitter = (Button) findViewById(R.id.btnTwitter);
		btnTwitter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				findTwitter();
			}
		});
		
		Button btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				findFacebook();
			}
		});
		if(super.hasAd(currentCourse)){
			AdView adView = (AdView)findViewById(R.id.ad);
			adView.setVisibility(View.VISIBLE);
			adView.requestFreshAd();
		}
	}
	/**
	 * Without a Twitter object it opens SingleTwitterConnectActivity and finishes this screen. The
	 * API call below runs only when a Twitter object exists, sending findFriendsTwitter with the
	 * OAuth token and secret as arguments.
	 */
	private void findTwitter(){
		Twitter twitter = getTwitter();
		if(twitter == null){
			startActivity(new Intent(SingleFindFriendsActivity.this, SingleTwitterConnectActivity.class));
			finish();
		}
		
		ViewerAPITask task = new ViewerAPITask(api, this,
				new ViewerCBTask(){
				public void loaded(ViewerAPIResult r){
					
				}
				// Acts only on a successful response with a friends array. Each entry is read for
				// username, name_in_twitter and user_id text fields; username alice with
				// name_in_twitter Alice W becomes the row text alice:Alice W.
				public void closed(ViewerAPIResult r){
					if(r.isSuccess()){
						JsonNode json = r.getJson();
						Iterator<JsonNode> friends = json.get("friends").getElements();
						
						LinearLayout m_layout = (LinearLayout)findViewById(R.id.friends);
						m_layout.removeAllViews();
						
						while(friends.hasNext()){
							JsonNode friend = friends.next();
							
							TextView t = new TextView(SingleFindFriendsActivity.this);
							t.setPadding(MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(5), MeldenorViewerActivity.dp(10));
							t.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT));
							t.setText(friend.get("username").getTextValue()+":"+friend.get("name_in_twitter").getTextValue());
							m_layout.addView(t);
							// The anonymous listener stores this friend's user_id through
							// setUserId, which returns the listener itself so it can be passed
							// straight to setOnClickListener. This gives each row its own id.
							t.setOnClickListener(new View.OnClickListener() {
								private String _user_id;
								public View.OnClickListener setUserId(String user_id) {
									_user_id = user_id;
									return this;
								}
								public void onClick(View v) {
									Intent intent = new Intent(SingleFindFriendsActivity.this, SingleUserInfoActivity.class);
									intent.putExtra("user_id", _user_id);
									startActivity(intent);
								}
							}.setUserId(friend.get("user_id").getTextValue()));	
						}
					}
				}
				public void disconnected(){
					Toast.makeText(SingleFindFriendsActivity.this, "network disconnected", Toast.LENGTH_LONG).show();
				}
			});
		
		if(twitter != null){
		try{
			AccessToken token = twitter.getOAuthAccessToken();
			task.execute(new String[] { "findFriendsTwitter", 
					token.getToken(), token.getTokenSecret()});
		} catch (TwitterException e) {
		 
			startActivity(new Intent(SingleFindFriendsActivity.this, SingleTwitterConnectActivity.class));
			finish();
		}
		}
	}
	/**
	 * Fetches the Facebook object from getFacebook on each press. An invalid session starts
	 * SingleFacebookConnectActivity for a result with request code 0. A valid one sends
	 * findFriendsFacebook with the access token.
	 */
	private void findFacebook(){
		facebook = getFacebook();
		if(!facebook.isSessionValid()){
			Intent i = new Intent(this, SingleFacebookConnectActivity.class);
            startActivityForResult(i, 0);
		}else {
			ViewerAPITask task = new ViewerAPITask(api, this,
					new ViewerCBTask(){
					public void loaded(ViewerAPIResult r){
						
					}
					public void closed(ViewerAPIResult r){
						if(r.isSuccess()){
							JsonNode json = r.getJson();
							Iterator<JsonNode> friends = json.get("friends").getElements();
							
							LinearLayout m_layout = (LinearLayout)findViewById(R.id.friends);
							m_layout.removeAllViews();
							
							while(friends.hasNext()){
								JsonNode friend = friends.next();
								
								TextView t = new TextView(SingleFindFriendsActivity.this);
								t.setPadding(MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(5), MeldenorViewerActivity.dp(10));
								t.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT, 
										LinearLayout.LayoutParams.WRAP_CONTENT));
								// Rows show only name_in_facebook but still carry user_id to the
								// info screen.
								t.setText(friend.get("name_in_facebook").getTextValue());
								m_layout.addView(t);
								t.setOnClickListener(new View.OnClickListener() {
									private String _user_id;
									public View.OnClickListener setUserId(String user_id) {
										_user_id = user_id;
										return this;
									}
									public void onClick(View v) {
										Intent intent = new Intent(SingleFindFriendsActivity.this, SingleUserInfoActivity.class);
										intent.putExtra("user_id", _user_id);
										startActivity(intent);
									}
								}.setUserId(friend.get("user_id").getTextValue()));	
							}
						}
					}
					public void disconnected(){
						Toast.makeText(SingleFindFriendsActivity.this, "network disconnected", Toast.LENGTH_LONG).show();
					}
				});
			
				// A null access token skips the request, so the list stays as it was.
				String token = facebook.getAccessToken();
				if (token != null) task.execute( new String[] { "findFriendsFacebook", token});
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
			startActivity(new Intent(SingleFindFriendsActivity.this, SingleHomeActivity.class));
			return true;
		case R.id.config:
			startActivity(new Intent(SingleFindFriendsActivity.this, SingleOptionsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
