/*
 * Lists the current course's promos, one tappable row per promo with its name and download count,
 * each followed by a thin divider line. Tapping a row opens the promo's store page through a
 * market URI built from its Android id. An ad is shown only when hasAd allows it for the course,
 * and the options menu leads home or to options.
 */
package com.meldenor.a.qp1051;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.jsonObjects.Promo;

import java.util.ArrayList;

public class SinglePromoActivity extends MeldenorSingleAppActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo);
        reload_promos();
	}
	
	/**
	 * Appends rows to the promos container without clearing it first; an empty promo list adds
	 * nothing and leaves only the ad check.
	 */
	private void reload_promos() {
		 ArrayList<Promo> promos = currentCourse.getPromos();
		 LinearLayout promo_list = (LinearLayout) findViewById(R.id.promos);
	        for (Promo p : promos) {
	        	// Wrap in a table cell
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(lp);
				row.setPadding(MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(20), MeldenorViewerActivity.dp(20));
				TextView title = new TextView(this);
				title.setText(p.getName());
				
				row.addView(title);
				TextView downloads = new TextView(this);
				downloads.setGravity(Gravity.LEFT);
				downloads.setText("downloads: "+Integer.toString(p.getDownloads()));
				row.addView(downloads);
				
				row.setOnClickListener(new OnClickListener(){
					private Promo _p;
					
					// Hands the promo to the listener at construction and returns the listener, so
					// each row keeps the promo of its own loop pass.
					public OnClickListener setPromo(Promo p) {
						_p = p;
						return this;
					}
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
				    	intent.setData(Uri.parse("market://details?id="+_p.getAndroidId()));
				    	startActivity(intent);
					}
				}.setPromo(p));
				promo_list.addView(row);
				
				// Add a spacer
				LinearLayout spacer = new LinearLayout(this);
				
				ImageView s = new ImageView(this);
				s.setBackgroundColor(getResources().getColor(R.color.border_background));
				// Height 1 is in raw pixels, not dp, so the line stays one pixel thin on any
				// screen density.
				s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1, 17f));
				
				spacer.addView(s);
				promo_list.addView(spacer);
				
			}
			
			// Show ad if required
			if (hasAd(currentCourse)) {
	    		// Reached only when hasAd holds for the course; the ad view is then made visible
	    		// and asked for a fresh ad.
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
	    // Menu Handler
	    switch (item.getItemId()) {
	    // Home and options each start a new activity; other items fall to the base class.
	    case R.id.home:
	    	startActivity(new Intent(this, SingleHomeActivity.class));
	        return true;
	    case R.id.config:
	        startActivity(new Intent(this, SingleOptionsActivity.class));
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
