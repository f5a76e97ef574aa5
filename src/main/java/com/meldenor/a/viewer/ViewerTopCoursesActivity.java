/*
 * Shows a list of courses from the server's top-courses list or from a search. Top courses come
 * from the cached JSON file when one can be read; otherwise, when online, they are requested from
 * the server, saved to that file and displayed. onCreate calls setMode, then load, then
 * setSelectedIcon, which are all overridable, so a subclass can start in another mode. Each result
 * replaces the courseList field, which row clicks later read. Its rows are pushed into one adapter
 * that is kept across loads.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.dataUtils.CourseListItem;
import com.meldenor.a.viewer.jsonObjects.CourseList;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.rowAdapters.CourseListRowAdapter;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class ViewerTopCoursesActivity extends MeldenorViewerListActivity {
	CourseList courseList;
	String topCoursesFileName;
	CourseListRowAdapter adapter;
	protected String currentMode;
	TextView screenTitle;
	RelativeLayout searchBar;
	EditText searchText;
	ImageView selectedIconTC;
	ImageView selectedIconSearch;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.viewer_top_courses);
		setMode();
		load();
		screenTitle = (TextView) findViewById(R.id.pageTitleText);
		searchBar = (RelativeLayout) findViewById(R.id.searchLayout);
		searchText = (EditText) findViewById(R.id.searchText);
		selectedIconTC = (ImageView) findViewById(R.id.topCoursesIconSelected);
		selectedIconSearch = (ImageView) findViewById(R.id.searchIconSelected);
		setSelectedIcon();
	}

	protected void setSelectedIcon() {
		if (selectedIconTC != null)
			selectedIconTC.setVisibility(View.VISIBLE);

		if (selectedIconSearch != null)
			selectedIconSearch.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs before the views are looked up in onCreate, so it must not use screenTitle, searchBar
	 * or searchText.
	 */
	protected void load() {
		loadTopCourses();
	}

	protected void setMode() {
		currentMode = "T";
	}

	public void loadTopCourses() {
		topCoursesFileName = "topNCourses.json";

		// Start by loading from cache if we can.
		JsonNode topCoursesNode = ViewerJsonUtils.loadJsonFile(
				topCoursesFileName, thisApplicationContext);

		if (topCoursesNode != null) {
			courseList = new CourseList(thisApplicationContext,
					topCoursesNode, topCoursesFileName);

			if (courseList != null)
				updateDisplay(courseList);
		}

		// courseList is a field, so when no cache file exists but an earlier load or search
		// already set it, no request is sent and the current list stays on screen.
		if (courseList == null) {
			// No Local cached version, get it from the server.
			if (internetConnection()) {
				ViewerCBTask cbt = new ViewerCBTask() {
					@Override
					public void loaded(ViewerAPIResult result) {
						if (result.isSuccess()) {
							// Save it for next time.
							ViewerJsonUtils.saveJsonFile(
									topCoursesFileName, result.getJson(),
									thisApplicationContext);

							courseList = new CourseList(
									thisApplicationContext, result.getJson(),
									topCoursesFileName);

							courseList.cacheFiles();

							updateDisplay(courseList);
						}
					}

					@Override
					public void closed(ViewerAPIResult result) {
						// Nothing to do...
					}

					@Override
					public void disconnected() {
					}
				};

				// The task runs asynchronously, so loaded() fires later and updateDisplay runs
				// only when the result is a success.
				ViewerAPITask task = new ViewerAPITask(api,
						thisApplicationContext, cbt);

				task.execute("getTopNCourses", "25");
			}
		}
	}

	/**
	 * Unlike loadTopCourses, this does not check connectivity or save the result to a file. A
	 * failed result leaves the previous list and display unchanged.
	 */
	public void loadSearch(String searchString) {
		ViewerCBTask cbt = new ViewerCBTask() {
			@Override
			public void loaded(ViewerAPIResult result) {
				if (result.isSuccess()) {
					courseList = new CourseList(thisApplicationContext,
							result.getJson(), topCoursesFileName);

					updateDisplay(courseList);

					courseList.cacheFiles();
				}
			}

			@Override
			public void closed(ViewerAPIResult result) {
				// Nothing to do...
			}

			@Override
			public void disconnected() {
			}
		};

		ViewerAPITask task = new ViewerAPITask(api, thisApplicationContext,
				cbt);

		task.execute("C0009", searchString);
	}

	/**
	 * Null courses from the iterator are skipped. A course whose fields throw is logged and
	 * dropped, so the other rows still show.
	 */
	private void updateDisplay(CourseList courses) {

		// The list is rebuilt on every call. If no rows come out, an adapter already shown is
		// emptied.
		displayList = new ArrayList<>();

		// Build display list.
		try {
			while (courses.hasNext()) {
				ViewerCourse thisCourse = courses.getNextCourse();
				if (thisCourse != null) {
					try {
						// Get data for row
						String courseName = thisCourse.getName();
						String courseRating = thisCourse.getRating();
						String courseId = thisCourse.getId();
						Bitmap courseIcon = thisCourse.getCachedIcon();

						displayList.add(new CourseListItem(courseId,
								courseName, courseRating, courseIcon));
					} catch (Exception e1) {
						Log.e(this + "", "Error getting icon to display, course:"
								+ thisCourse.getName() + "Error:" + e1.getMessage());
					}
				}
			}

		} catch (Exception e) {
			Log.e(this + "", "Error building course list for display:" + e.getMessage());
		}

		// With no rows and no adapter yet, nothing is set. For example, a first load of 0 courses
		// shows nothing, and a later load of 3 creates the adapter. Once an adapter exists, even
		// an empty result is pushed into it, which clears the list.
		if (displayList.size() > 0 || adapter != null) {
			// See if we have an adapter yet...
			try {
				if (adapter != null)
					adapter.pushNewDataSet(displayList);
			} catch (Exception ne) {
				// If pushing the new data fails, the old adapter is dropped and a fresh one is
				// built from the same list.
				adapter = null;
			}

			if (adapter == null) {
				adapter = new CourseListRowAdapter(displayList,
						ViewerTopCoursesActivity.this, false);
			}

			setListAdapter(adapter);
		}
	}

	public void onRowClick(View view) {
		try {
			// The row's tag holds its position in courseList. A null tag or a null courseList
			// throws, which is logged, and no detail page opens.
			Integer position = (Integer) view.getTag();

			// Called when a row is clicked.
			// Store the selected course and open its detail page.
			MeldenorViewerActivity.currentCourse = courseList.getCourse(position);
			startActivity(new Intent(this, ViewerCourseDetailActivity.class));
		} catch (Exception e) {
			Log.e(this + "", "Error in onRowClick:" + e.getMessage());
		}
	}

	public void onTopCoursesIcon(View view) {
		// Reloads only when switching from another mode, so tapping it while already in
		// top-courses mode does nothing.
		if (!currentMode.equalsIgnoreCase("T")) {
			currentMode = "T";
			setScreenForMode();
			if (screenTitle != null)
				screenTitle.setText(getString(R.string.top25));
			loadTopCourses();
		}
	}

	public void onSearchIcon(View view) {
		Intent intent = new Intent(this, ViewerSearchActivity.class);
		startActivity(intent);
	}

	public void setScreenForMode() {
		// Entering search mode shows the bar with its text cleared. Any other mode hides it.
		if ("S".equals(currentMode)) {
			searchBar.setVisibility(View.VISIBLE);
			searchText.setText("");
		} else {
			searchBar.setVisibility(View.GONE);
		}
	}

	public void onSearchButton(View view) {
		if (searchText != null) {
			// Empty input is ignored: no request is sent and the keyboard stays open.
			if (searchText.getText().toString().length() > 0) {
				String searchString = searchText.getText().toString();

				loadSearch(searchString);

				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
