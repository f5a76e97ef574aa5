/*
 * Shows the course's general message board as rows of username and text, each with an icon, and
 * posts new messages to it. Each fetch runs through a ViewerAPITask whose callback adds rows to
 * the messages layout and widens the newest and oldest timestamps seen so far. Later fetches send
 * one of these as a bound: "new" sends newest and "old" sends oldest. Posting clears the text box,
 * hides the keyboard and then fetches new messages.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class SingleMessageActivity extends MeldenorSingleAppActivity {
	/**
	 * posted_ts values of the latest and earliest message loaded so far. A value of 0 means none
	 * has been loaded yet, which makes the next fetch in that direction unbounded.
	 */
	double newest = 0, oldest = 0;
	/**
	 * Kept as a field so the fetch callback can show or hide it according to the server's more
	 * flag.
	 */
	Button btnMore;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the screen first opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.message);
		
		// The first fetch is "old" while oldest is still 0, so it goes out with both bounds null.
		// Its reply also sets the More button.
		reload_messages("old");
		
		Button btnGetNew = (Button) findViewById(R.id.btnGetNew);
		btnGetNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reload_messages("new");
			}
		});
		
		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reload_messages("old");
			}
		});
		
		Button btn = (Button)findViewById(R.id.postMessage);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewerAPITask task = new ViewerAPITask(MeldenorViewerActivity.api, MeldenorViewerActivity.thisApplicationContext, new ViewerCBTask() {					
					@Override
					public void loaded(ViewerAPIResult res) {}

					@Override
					public void closed(ViewerAPIResult res) {
						// Only a successful post clears the box and pulls new messages. A failure
						// shows the server's error text and leaves the typed text in place.
						if (res.isSuccess()) {
							EditText txt = (EditText) findViewById(R.id.editMessage);
							txt.setText("");
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(txt.getWindowToken(),0);
							reload_messages("new");
						} else {
							Toast.makeText (SingleMessageActivity.this, res.getErrorMessage(), Toast.LENGTH_LONG).show();							
						}
					}
					
					@Override
					public void disconnected() {
						Toast.makeText (SingleMessageActivity.this, "network disconnected", Toast.LENGTH_LONG).show();							
					}
				});
				EditText txt = (EditText) findViewById(R.id.editMessage);
				// The arguments are the action, the course id, the channel @general and the text,
				// which is read at the moment the button is pressed.
				task.execute(new String[] { "postMessage", MeldenorViewerActivity.currentCourse.getId(), "@general", txt.getText().toString() });
			}
		});
		
		if (super.hasAd(currentCourse)) {
			AdView adView = (AdView) findViewById(R.id.ad);
			adView.setVisibility(View.VISIBLE);
			adView.requestFreshAd();
		}
	}
	
	private void reload_messages(String direction) {
		ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {					
			// Set through setDirection right after construction, because the anonymous class has
			// no constructor that could take it.
			private String _direction;
			@Override
			public void loaded(ViewerAPIResult res) {}

			@Override
			public void closed(ViewerAPIResult res) {
				if (res.isSuccess()) {
					// iterate over all messages
					Iterator<JsonNode> messages = res.getJson().get("messages").getElements();
					LinearLayout m_layout = (LinearLayout) findViewById(R.id.messages);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// Each row holds the label and then the icon. The label width is the screen
					// width minus the icon size; for example, a 480 px screen with a 90 px icon
					// leaves 390 px.
					int icon_size = MeldenorViewerActivity.dp(60);
					int text_width = dm.widthPixels - icon_size;
					while (messages.hasNext()) {
						JsonNode message = messages.next();
						LinearLayout message_box = new LinearLayout(SingleMessageActivity.this);
						message_box.setPadding(MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(2), MeldenorViewerActivity.dp(10), MeldenorViewerActivity.dp(30));
						message_box.setOrientation(LinearLayout.HORIZONTAL);
						message_box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						TextView label = new TextView(SingleMessageActivity.this);
						label.setLayoutParams(new LinearLayout.LayoutParams(text_width, LinearLayout.LayoutParams.WRAP_CONTENT));
						label.setText(message.get("username").getTextValue()+":\n"+message.get("message").getTextValue());
						message_box.addView(label);
						ImageView icon = new ImageView(SingleMessageActivity.this);
						// The third argument gives the icon a layout weight of 5.
						icon.setLayoutParams(new LinearLayout.LayoutParams(icon_size, icon_size, 5));
						icon.setImageBitmap(BitmapFactory.decodeResource(MeldenorViewerActivity.thisApplicationContext.getResources(), R.drawable.holder));
						message_box.addView(icon);
						// A stored value of 0 counts as unset. With posted_ts 100 and 250 in a
						// first reply, newest becomes 250 and oldest becomes 100.
						double ts = message.get("posted_ts").getDoubleValue();
						if (newest == 0 || newest < ts) newest = ts;
						if (oldest == 0 || oldest > ts) oldest = ts;
						
						message_box.setOnClickListener((new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SingleMessageActivity.this, SingleUserInfoActivity.class);
								intent.putExtra("user_id", _user_id);
								startActivity(intent);
							}
							private String _user_id;
							public View.OnClickListener setUserId(String user_id) {
								_user_id = user_id; return this;
							};
						}).setUserId(message.get("user_id").getTextValue()));
						
						// direction is compared by reference, so only the literal "new" passed by
						// this class's own calls takes this branch. Each new row goes to index 0,
						// so a reply with A then B ends up as B, its line, A, its line, all above
						// the older rows.
						if (_direction == "new") {
							m_layout.addView(message_box, 0);
						} else {
							m_layout.addView(message_box);
						}

						LinearLayout all = new LinearLayout(SingleMessageActivity.this);
						
						ImageView line = new ImageView(SingleMessageActivity.this);
						line.setBackgroundColor(SingleMessageActivity.this.getResources().getColor(R.color.border_background));		
						line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, MeldenorViewerActivity.dp(4), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
						all.addView(line);
						// The line goes under its row: below a row put on top, or at the end.
						if (_direction == "new") {
							m_layout.addView(all, 1);
						} else {
							m_layout.addView(all);
						}
					}
					
					// Only fetches of older messages update the More button; new fetches leave it
					// as it was. INVISIBLE hides the button but keeps its space in the layout.
					if (_direction == "old") {
						JsonNode more = res.getJson().get("more");
						// A missing more field counts as false.
						if (more != null && more.getBooleanValue()) {
							btnMore.setVisibility(View.VISIBLE);
						} else {
							btnMore.setVisibility(View.INVISIBLE);
						}
					}		
				}
			}
			
			@Override
			public void disconnected() {
				Toast.makeText (SingleMessageActivity.this, "network disconnected", Toast.LENGTH_LONG).show();			
			}
			
			public ViewerCBTask setDirection(String newDirection) {
				_direction = newDirection;
				return this;
			}
		}.setDirection(direction));
		
		// The bound depends on the direction: "new" sends newest as the fourth argument, and "old"
		// sends oldest as the fifth. Either direction with no stored timestamp sends both as null.
		// Double.toString turns 250 into "250.0".
		if (direction == "new" && newest != 0) {
			task.execute(new String[] {"getMessages", currentCourse.getId(), "@general", Double.toString(newest), null });
		} else if (direction == "old" && oldest != 0) {
			task.execute(new String[] {"getMessages", currentCourse.getId(), "@general", null, Double.toString(oldest) });
		} else {
			task.execute(new String[] {"getMessages", currentCourse.getId(), "@general", null, null });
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
        // config opens the settings screen and home opens the home screen; anything else goes to
        // the parent.
        switch (item.getItemId()) {
	    case R.id.config:
			startActivity(new Intent(this, SingleOptionsActivity.class));
	    	return true;
	    case R.id.home:
			startActivity(new Intent(this, SingleHomeActivity.class));
	    	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }	    
}
