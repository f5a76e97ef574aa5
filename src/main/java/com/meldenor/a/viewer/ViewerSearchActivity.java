/*
 * Runs the top-courses screen in search mode: it sets the search title and mode S, highlights the
 * search icon instead of the top-courses one, skips the initial course load, and finishes itself
 * when the top-courses icon is tapped.
 */
package com.meldenor.a.viewer;

import android.os.Bundle;
import android.view.View;

public class ViewerSearchActivity extends ViewerTopCoursesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		if (this.screenTitle != null) {
			this.screenTitle.setText(getString(R.string.search));
		}
		setScreenForMode();
	}
	
	@Override
	protected void setMode () {
		currentMode = "S";
	}
	
	@Override
	protected void load() {
		/*
		 * Not used for search.
		 */
	}
	
	/********************************************************
	 * 
	 * Event handlers
	 * 
	 ********************************************************/
	
	@Override
    protected void setSelectedIcon () {
		if (selectedIconTC != null)
			selectedIconTC.setVisibility(android.view.View.INVISIBLE);
		if (selectedIconSearch != null)
			selectedIconSearch.setVisibility(android.view.View.VISIBLE);
	}
	
	@Override
	public void onTopCoursesIcon (View view) {
		finish();
	}
}
