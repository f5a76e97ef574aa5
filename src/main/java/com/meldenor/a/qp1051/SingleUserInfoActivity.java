/*
 * Shows another user's profile: their name, their courses, and a button to ask for friendship
 * unless they are already a friend. The user id comes from the "user_id" intent extra and is sent
 * with a getUserInfo call through ViewerAPITask; the screen is filled only in the callback's
 * closed method when the result succeeds. Courses with an Android id open their store page when
 * tapped, and the friend button sends a separate requestFriend call. Network loss shows a toast in
 * both calls.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

public class SingleUserInfoActivity extends MeldenorSingleAppActivity {
	
	/**
	 * Id of the profile shown, passed to both API calls.
	 */
	private String user_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        
        // Get user_id from intent
        Intent intent = getIntent();
        Bundle myBundle = intent.getExtras();
        // The starting intent must carry extras holding "user_id".
        user_id = myBundle.getString("user_id");
        
        // Get user info
        ViewerAPITask task = new ViewerAPITask(api,this,new ViewerCBTask(){
			
			@Override
			public void loaded(ViewerAPIResult r) {
			}

			@Override
			public void closed(ViewerAPIResult r) {
				// A failed result leaves the screen as laid out, with no message.
				if (r.isSuccess()) {
					JsonNode j;
					final Button btnRequest;
					
					j = r.getJson();
					
					btnRequest = (Button)findViewById(R.id.btnRequest);
					
					// A missing "friend" key counts as not a friend, so the button shows.
					// INVISIBLE keeps the button's space in the layout.
					if (j.get("friend") != null && j.get("friend").getBooleanValue() == true) {
						btnRequest.setVisibility(View.INVISIBLE);
					
					} else {
						btnRequest.setVisibility(View.VISIBLE);
					
						btnRequest.setOnClickListener(new OnClickListener() {
				             public void onClick(View v) {
				            	 requestFriend(user_id);
				             }
				        });
					}
					
					TextView txtUsername = (TextView) findViewById(R.id.username);
					txtUsername.setText(j.get("username").getTextValue());
					
					LinearLayout m_layout = (LinearLayout) findViewById(R.id.coursesList);
					
					Iterator<JsonNode> courses = null;
					
					// With no "courses" key, get returns null and getElements throws; the catch
					// leaves courses null, so the loop below is skipped and the list stays empty.
					try {
						courses = j.get("courses").getElements();
					} catch (Exception e) {
						
					}
	                
	                while (courses != null && courses.hasNext()){
	                	JsonNode course = courses.next();
	                	
						// Add row
				        TextView t = new TextView(SingleUserInfoActivity.this);
				        // Padding is 20dp left, 10dp top and bottom, 5dp right.
				        t.setPadding(MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(5), MeldenorViewerActivity.dp(10));
				        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				        t.setLayoutParams(lp);
				        t.setText(course.get("name").getTextValue());
				        m_layout.addView(t);
				        
				        JsonNode android_id = course.get("android_id");
		                // A course without "android_id" gets a plain row with no tap action.
		                if (android_id != null) {
		                	t.setOnClickListener(new OnClickListener() {
		                		private String _android_id;
		                    
		                    	// Binds this course's id to its own listener so each row opens its
		                    	// own store page.
		                    	public OnClickListener setAndroidId(String id) {
		                    		_android_id = id;
		                    	    return this;
		                        }
		                    
		                        @Override
		                        public void onClick(View v) {
		                        	Intent intent = new Intent(Intent.ACTION_VIEW);
		                        	intent.setData(Uri.parse("market://details?id="+_android_id));
		                        	startActivity(intent);
		                        }
		                    }.setAndroidId(android_id.getTextValue()));
		                }
	                }
					
				}
			}

			@Override
			public void disconnected() {
				Toast.makeText(SingleUserInfoActivity.this, "network disconnected", Toast.LENGTH_LONG).show();
			}
			
		});
        	
		// Sends the call name and the user id; results reach the callback above.
		task.execute("getUserInfo",user_id);
		
		if (super.hasAd(currentCourse)) {
    		AdView adView = (AdView) findViewById(R.id.ad);
    		adView.setVisibility(View.VISIBLE);
	        adView.requestFreshAd();
		}
	}
	
	private void requestFriend(String user_id) {
		ViewerAPITask task = new ViewerAPITask(api,this,new ViewerCBTask(){
			
			@Override
			public void loaded(ViewerAPIResult r) {
			}

			@Override
			public void closed(ViewerAPIResult r) {
				// Only success gives feedback; a failed request shows nothing.
				if (r.isSuccess()) {
					Toast.makeText(SingleUserInfoActivity.this, "Requested", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void disconnected() {
				Toast.makeText(SingleUserInfoActivity.this, "network disconnected", Toast.LENGTH_LONG).show();
			}
			
		});
        	
		task.execute("requestFriend",user_id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Menu Handler
	    switch (item.getItemId()) {
	    // Only Home is handled here; any other item goes to the base class.
	    case R.id.home:
	    	startActivity(new Intent(this, SingleHomeActivity.class));
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

}
