package com.meldenor.a.qp1051;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened from the home news line with sender, title, date and body extras, and shows them one
 * under another.
 */
public class SingleNewsActivity extends MeldenorSingleAppActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		TextView news = new TextView(this);
		news.setPadding(dp(20), dp(20), dp(20), dp(20));
		news.setText(extras.getString("title") + "\n" + extras.getString("sender") + ", " + extras.getString("date") + "\n\n" + extras.getString("body"));
		setContentView(news);
	}
}
