/*
 * Shows one course's name, holder, rating, download count, HTML description and cached icon, all
 * taken from the static currentCourse when the screen is created. The showAddButton extra sets the
 * button's role at start: true or absent wires it to the add request, and false relabels it with
 * the start string straight away. A successful add switches the same button to start in
 * notifyCourseAdded. Start opens the pack select screen and closes this one.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

/**
 * Detail view for MeldenorViewerActivity.currentCourse. The single button either adds the course
 * or, once it is added, starts it.
 */
public class ViewerCourseDetailActivity extends MeldenorViewerActivity {
	/**
	 * Copied from the static currentCourse in onCreate. When it is null, no details are shown.
	 */
	ViewerCourse currentCourse;
	Button myButton;
	private boolean showAddButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_course_detail);
		
		Intent intent = this.getIntent();
		if(intent == null) {
			// A missing intent is treated like a missing extra, so the add role is the default.
			showAddButton = true;
		} else {
			showAddButton = intent.getBooleanExtra("showAddButton", true);
		}
				
		currentCourse = MeldenorViewerActivity.currentCourse;
		
		myButton = (Button)findViewById(R.id.myButton);
		if(myButton != null) {
			if(showAddButton) {
				myButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddCourseButton(v);
					}
				});
			} else {
				myButton.setText(getString(R.string.start));
				myButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startCourse(v);
					}					
				});
			}
		}
		
		TextView pageTitle = (TextView)findViewById(R.id.pageTitleText);
		if(pageTitle != null) {
			pageTitle.setText(getString(R.string.courseDetail));
		}
		
		if(currentCourse != null) {
			loadDisplay(currentCourse);
		}		
	}
	
	private void loadDisplay(ViewerCourse course) {
		if(course != null) {
			TextView courseName = (TextView)findViewById(R.id.courseName);
			TextView courseHolder = (TextView)findViewById(R.id.courseHolder);
			TextView courseRatings = (TextView)findViewById(R.id.courseRatings);
			TextView courseDownloads = (TextView)findViewById(R.id.courseDownloads);
			WebView courseDescription = (WebView)findViewById(R.id.courseDescription);
			ImageView courseIcon = (ImageView)findViewById(R.id.courseIcon);
			Bitmap bitmap;
			
			// All fields are set inside one try, so the first failure, such as a missing view or a
			// getter that throws, leaves the later fields unset and is only logged.
			try {
				courseName.setText(course.getName());
				courseHolder.setText(course.getHolderTitle());
				courseRatings.setText(course.getRating());
				
				// A course with 42 downloads shows "42 " followed by the localized downloads
				// string.
				courseDownloads.setText(course.getNumberOfDownloads() + " " + getString(R.string.downloads));
				// The description is rendered as UTF-8 HTML with an empty base URL.
				courseDescription.loadDataWithBaseURL("",course.getDescription(),"text/html","utf-8","");
				bitmap = course.getCachedIcon();
				// With no cached icon, the layout's default image stays.
				if(bitmap != null) {
					courseIcon.setImageBitmap(bitmap);
				}
			} catch(Exception e) {
				Log.e("" + this,"Error loading screen:" + e.getMessage());
			}
		}
	}

	public void onAddCourseButton(View v) {
		// With no course held (as after a restart of the app), there is nothing to add.
		if (currentCourse == null) {
			notifyCourseNotAdded();
			return;
		}
		// Disabled to stop duplicate add requests. setOnClickListener in notifyCourseAdded makes
		// it clickable again, and so does a failure, so that the user can try again.
		v.setClickable(false);
		ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {

			@Override
			public void loaded(ViewerAPIResult result) {
				;		
			}

			@Override
			public void closed(ViewerAPIResult result) {
				// Success is judged in closed. A non-success close reports failure as a
				// disconnection does.
				if(result.isSuccess()) {
					notifyCourseAdded();
				} else {
					notifyCourseNotAdded();
				}
			}

			@Override
			public void disconnected() {
				notifyCourseNotAdded();
			}
			
		});
		// Sends the same "addCourse" action that the challenge summary screen sends, here keyed by
		// this course's id.
		task.execute("addCourse", currentCourse.getId());
	}
	
	protected void startCourse(View v) {
		startActivity(new Intent(this, ViewerPackSelectActivity.class));
		// finish removes this screen from the back stack, so Back from pack select does not return
		// here.
		finish();
	}
	
	private void notifyCourseAdded() {
		showOKDialog(this.getString(R.string.CourseAdded));
		if(myButton != null) {
			myButton.setText(getString(R.string.start));
			// The listener is replaced, so later taps start the course instead of sending another
			// add request.
			myButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startCourse(v);
				}					
			});
		}
	}
	
	private void notifyCourseNotAdded() {
		showOKDialog(this.getString(R.string.CourseNotAdded));
		if(myButton != null) {
			// Also runs in the null-course case, where the button was never disabled, so there it
			// has no effect.
			myButton.setClickable(true);
		}
	}

}
