/*
 * Home screen that shows the current user's name and shell count, plus a footer strip of course
 * icons. onCreate loads the top courses from a cached JSON file, or fetches them with
 * "getTopNCourses" and caches the reply. onResume shows the user from its cached file, then
 * refreshes it with "getUserInfo" when online. user and guestUser decide whether each button opens
 * its screen or sends the user to login or registration. The loading dialog is paired with a timer
 * whose ticks rebuild the footer.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.CourseList;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerUser;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class ViewerHomeActivity extends MeldenorViewerActivity {

	/**
	 * True only from onCreate until the end of the first onResume, so only the first user refresh
	 * shows the loading dialog.
	 */
	private boolean initialLoad; 
	private static String topNCourses = "topNCourses";
	private boolean isLoading;
	private JsonNode courseListJsonNode = null;
	private CourseList _courseList;
	/**
	 * Holds only icons that were already cached; refilled on each footer rebuild that has a course
	 * list.
	 */
	private ArrayList<Bitmap> footerIcons = new ArrayList<Bitmap>();

	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_home);
		loadTopNCourses("25");
		loggedIn=false;
		initialLoad = true;
	}
	
	public void onResume() {
		// With a known userName, cached data is shown first and then refreshed. Otherwise the
		// display only reflects the current user, and is cleared when user is null.
		if (userName!=null) {
			loadUser(userName);
		}
		else {
			updateDisplayForUser();
		}
		initialLoad=false;
		super.onResume();
	}

	public void onLearnButton(View v) {
		if (user!=null) {
			Intent i = new Intent(this,ViewerMyCoursesActivity.class);
			startActivity(i);
		}
		else
		{
			goToLoginActivity();
		}		
	}

	
	public void onCompeteButton(View v) {
		// Guests may open the learn screen but not compete; they get a dialog that leads to
		// registration.
		if ((user!=null)&&(!guestUser)) {
			Intent i = new Intent(this,ViewerCompeteActivity.class);
			startActivity(i);
		}
		else
		{
			if (!guestUser) {
				goToLoginActivity();
			} else {
				
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						okDialogIsShowing = false;
						dialog.dismiss();
						goToRegisterActivity();
					}
				};
				showDialog(getString(R.string.needFullAccountToCompete),l);
			}
		}				
	}

	public void onFriendsButton(View v) {
		if (user!=null) {
		}
	}

	public void onOptionsButton(View v) {
		Intent i = new Intent(this,ViewerOptionsActivity.class);
		startActivity(i);
	}

		
	private void loadUser(String userName) {
		// The cache name is per user, for example userName "abc" gives "user:abc.json", the same
		// name the success callback writes.
		String fileName = "user:"+userName+".json";
		JsonNode userNode = ViewerJsonUtils.loadJsonFile(fileName,thisApplicationContext);
		if (userNode!=null) {
			user = new ViewerUser(userNode,thisApplicationContext);
			if (user!=null) updateDisplayForUser();
		}
		if (internetConnection()) {
			// A final copy lets the anonymous callback use the name.
			final String taskUser = ""+userName;
			ViewerAPITask task = new ViewerAPITask(api,this,
					new ViewerCBTask() 
					{
						public void loaded(ViewerAPIResult r) {
							if (r.isSuccess()) {
								// The reply is cached so a later visit can show the user before
								// the network answers.
								ViewerJsonUtils.saveJsonFile("user:"+taskUser+".json", r.getJson(), thisApplicationContext);
								user = new ViewerUser(r.getJson(),thisApplicationContext);
								hideLoading();
								updateDisplayForUser();
							}
							else{
								hideLoading();
								// A failed refresh drops the user object and the logged-in state.
								loginFailed();
							}
						}
						public void closed(ViewerAPIResult r) {
							hideLoading();
							loginClosed();
						}
						public void disconnected() {
							hideLoading();
							loginDisconnected();
						}
					});
			// Later resumes refresh in the background without the dialog.
			if (initialLoad) showLoading();
			task.execute(new String[] {"getUserInfo",""+taskUser});
		}
	}
	
	
	private	void showLoading() {
		isLoading = true;
		super.showProgressDialog(R.string.loadingMessage);
		// While loading, each timer tick calls timerEvent.
		startTimer();
	}

	private	void hideLoading() {
		isLoading = false;
		super.cancelProgressDialog();
		stopTimer();
	}


	@Override
	protected void timerEvent() {
		// Rebuilds from the last loaded course list, so icons requested with refreshIcon on an
		// earlier pass show up once they are cached.
		createHomepageFooter(_courseList);
	}

	private void updateDisplayForUser() {
		TextView userNameTextView = (TextView) findViewById(R.id.userName);
		TextView numberOfShellsTextView = (TextView) findViewById(R.id.numberOfShells);
		if (user==null) {
			if (userNameTextView!=null) userNameTextView.setText("");
			if (numberOfShellsTextView!=null) numberOfShellsTextView.setText("");
			
			loggedIn=false;
		}
		else {
			loggedIn = true;
			try {
				// The else belongs to the inner if: guests see the guest label, and others see
				// their display name.
				if (userNameTextView!=null) if (guestUser) userNameTextView.setText(getString(R.string.guest));
				else
					userNameTextView.setText(user.getDisplayName());
				if (numberOfShellsTextView!=null) numberOfShellsTextView.setText(user.getShells());
			} catch (Exception e) {
				Log.e(""+this,"Error accessing user:"+e.getMessage());
			}
		}
	}
	

	private void loginFailed() {
		loggedIn = false;
		user = null;
	}

	private void loginClosed() {
	}

	private CourseList loadTopNCourses(String numberOfCourses)
	{
		CourseList result = null;
		
		// A cache hit skips the network entirely, so the list is not refreshed from the API.
		courseListJsonNode = ViewerJsonUtils.loadJsonFile(topNCourses+".json", thisApplicationContext);
		if (courseListJsonNode!=null) {
			_courseList = new CourseList(thisApplicationContext,courseListJsonNode,numberOfCourses);
			createHomepageFooter(_courseList);
		}
		else {
			// The dialog is shown before the connection check; the offline branch hides it again
			// at once.
			showLoading();
			ViewerAPITask task = new ViewerAPITask(api,this,
					new ViewerCBTask() 
			{
				public void loaded(ViewerAPIResult r) {
					if (r.isSuccess()) {
						ViewerJsonUtils.saveJsonFile(topNCourses+".json", r.getJson(), thisApplicationContext);
						_courseList = new CourseList(thisApplicationContext,r.getJson(),topNCourses);
						// Only freshly fetched lists call cacheFiles; a list built from the cached
						// JSON does not.
						_courseList.cacheFiles();
						hideLoading();
						createHomepageFooter(_courseList);
					}
				}
				public void closed(ViewerAPIResult r) {
					hideLoading();
				}
				public void disconnected() {
					loadTopNCoursesDisconnected();
				}
			});
			if (internetConnection()) {			
				task.execute(new String[] {"getTopNCourses",numberOfCourses});
			} else {
				loadTopNCoursesDisconnected();
			}
		}
		return result;
	}

	private void loadTopNCoursesDisconnected() {
		hideLoading();
	}

	/**
	 * Walks the list's iterator and collects the icons that are already cached. A course without a
	 * cached icon gets refreshIcon and is left out of this pass. A null list skips collection and
	 * redraws whatever footerIcons already holds.
	 */
	private void createHomepageFooter(CourseList _courseList) {
		if (_courseList!=null) {
			footerIcons.clear();
			int counter=0;
			while (_courseList.hasNext()){
				Bitmap b;
				ViewerCourse thisCourse = null;
				try {
					thisCourse = _courseList.getNextCourse();
					b = thisCourse.getCachedIcon();
				} catch (Exception e) {
					b = null;
					Log.e(""+this,"Error retrieving course icon:"+e.getMessage());
				}
				if (b!=null) {
					footerIcons.add(b);
					counter++;
				}
				else 
				{
					if (thisCourse!=null) {
						thisCourse.refreshIcon();
					}
				}
			}
			// For example, if none of five courses has a cached icon, counter stays 0 and the
			// footer views already shown are left as they are.
			if (counter==0) return;
		}
	
		
		try {
			LinearLayout footerIconChildView = (LinearLayout) findViewById(R.id.HomePageBottomScrollViewChild);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (footerIconChildView!=null) {
				// Cleared first so that repeated rebuilds from timer ticks do not stack duplicate
				// icons.
				footerIconChildView.removeAllViews();
				for (int loop=0;loop<footerIcons.size();loop++) {
					if (footerIcons.get(loop)!=null) {
						try {
							LinearLayout viewToAdd = (LinearLayout)inflater.inflate(R.layout.template_homepage_footer_icon,null);
							if (viewToAdd!=null) {
								// The template's first child is cast to ImageView; a failure is
								// caught for that icon alone.
								ImageView imageView = (ImageView) viewToAdd.getChildAt(0);
								imageView.setImageBitmap(footerIcons.get(loop));
								footerIconChildView.addView(viewToAdd);
							}
						} catch (Exception e) {
							Log.e(""+this,"Error processing icon view:"+e.getMessage());
						}
					}
				}
			}
			
		} catch (Exception e) {
			Log.e(""+this,"Error adding icons to homepage footer:"+e.getMessage());
		}
		
	}
	

	public void onFooterClick(View v) {
		Intent i  = new Intent(this,ViewerTopCoursesActivity.class);
		startActivity(i);
		
	}
}
