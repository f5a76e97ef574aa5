/*
 * Fetches the user's mails once, when the activity is created, and lists the username of each mail
 * as a line of text in the mails layout. The request runs through a ViewerAPITask. Its callback
 * fills the list when the request succeeds, or shows a toast when the network is down. The options
 * menu opens either the settings screen or the home screen.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class SingleInboxActivity extends MeldenorSingleAppActivity {
	    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);
        reload_mails();
    }
    
    private void reload_mails() {
        // Only closed and disconnected do any work; loaded is left empty, so the list is built
        // once, after the request has finished.
        ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {					
			@Override
			public void loaded(ViewerAPIResult res) {}

			@Override
			public void closed(ViewerAPIResult res) {
				// A failed result adds nothing and shows no message. Rows are appended after
				// whatever the layout already holds; the layout is never cleared first.
				if (res.isSuccess()) { // iterate over all mails
					Iterator<JsonNode> mails = res.getJson().get("mails").getElements();
					LinearLayout m_layout = (LinearLayout) findViewById(R.id.mails);
					while (mails.hasNext()) {
						JsonNode mail = mails.next();
						TextView t = new TextView(SingleInboxActivity.this);
						// Each mail becomes a bare TextView that holds only its username and no
						// other field of the mail.
						t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						t.setText(mail.get("username").getTextValue());
						m_layout.addView(t);
					}
				}
			}
			
			@Override
			public void disconnected() {
				Toast.makeText (SingleInboxActivity.this, "network disconnected", Toast.LENGTH_LONG).show();			
			}
		});
		
		task.execute(new String[] {"getMails"});
		
		// The ad is set up right after execute, without waiting for the mails to arrive. It is
		// shown only when hasAd accepts the current course.
		if (super.hasAd(currentCourse)) {
			AdView adView = (AdView) findViewById(R.id.ad);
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
        // Any item other than config and home goes to the parent's handler.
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
