/*
 * Shows the signed-in user's courses, drawn first from a cached JSON file and then refreshed from
 * the API, and lets the user delete a course or open one. onCreate and onRestart load the list
 * only when a user is set and logged in. loadMyCourses feeds updateDisplay, which turns each
 * course into a CourseListItem row in the shared adapter. Edit mode flags rows, and deleteItems
 * gathers their ids into one deleteCourses call whose success reloads from the API alone. Row and
 * info taps map a row back to its course through courseOfRow and store it in
 * MeldenorViewerActivity.currentCourse before opening the next screen.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.meldenor.a.viewer.dataUtils.CourseListItem;
import com.meldenor.a.viewer.jsonObjects.CourseList;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerUser;
import com.meldenor.a.viewer.rowAdapters.CourseListRowAdapter;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerMyCoursesActivity extends MeldenorViewerListActivity {
	
	/**
	 * The per-user cache file name, set in loadMyCourses from the shared userName.
	 */
	String myCoursesFileName;
	/**
	 * The last list built, from the cache or the API; courseOfRow looks rows up in it.
	 */
	CourseList myCourses;
	CourseListRowAdapter adapter;
		
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView();
        // Without a logged-in user the screen closes at once.
        if (user != null && MeldenorViewerActivity.loggedIn){
        	loadMyCourses(user, true);
        }else{
        	finish();
        }
			
    }
	
	
	@Override
	protected void setMyContentView(){
	    setContentView(R.layout.viewer_my_courses);
	}
	
	
	@Override
	public void onRestart(){
		super.onRestart();
		setMyContentView();
		if (user != null && MeldenorViewerActivity.loggedIn){
			loadMyCourses(user, true);
		}else{
			// On restart without a login, the user is sent to sign up instead.
			super.signUp();
		}
	}
    
    
    public void loadMyCourses(final ViewerUser user, boolean useLocalData) {
    	
    	myCoursesFileName = "myCourses:"+MeldenorViewerActivity.userName+".json";
    	//First read local file and build screen. Save a new one returned from the API later.    	
    	
        JsonNode myCoursesNode = ViewerJsonUtils.loadJsonFile(myCoursesFileName, thisApplicationContext);

    	// The cached file is used only when asked for; deleteCourses passes false, so deleted
    	// courses do not come back from the old file.
    	if (myCoursesNode != null && useLocalData){
    		myCourses = new CourseList(thisApplicationContext,myCoursesNode,myCoursesFileName);
    		if (myCourses != null){
    			updateDisplay(myCourses);
    		}
    	}
    	
    	// Without a connection only the cached list is shown, or nothing if there was no cache.
    	if (internetConnection()){
    		ViewerCBTask cbt = new ViewerCBTask() {
    			@Override
    			public void loaded(ViewerAPIResult r) {
    				// On success the JSON is saved to the cache file before the list is rebuilt,
    				// so the next load shows this copy first.
    				if (r.isSuccess()) {
    					// Cache the JSON
    					ViewerJsonUtils.saveJsonFile(myCoursesFileName, r.getJson(), thisApplicationContext);
    					myCourses = new CourseList(thisApplicationContext, r.getJson(),myCoursesFileName);
    					myCourses.cacheFiles();
    					updateDisplay(myCourses);
    				}
    			}
    			public void closed(ViewerAPIResult r) { }
    			public void disconnected() {}
    		};
    		ViewerAPITask task = new ViewerAPITask(MeldenorViewerActivity.api, thisApplicationContext, cbt);
    		// The request passes the call code C0003 and the user's name.
    		task.execute("C0003",user.getUserName());
    	}
    }
    
    
    private void updateDisplay(CourseList courses){
    
    	// Rebuilt from scratch on each call. A course that throws while being read is logged and
    	// left out, and an error from the iteration itself stops the list where it is.
    	this.displayList = new ArrayList<CourseListItem>();
    	
    	try{
	    	while (courses.hasNext()){
	    		ViewerCourse thisCourse = courses.getNextCourse();
	    		if (thisCourse != null){
	        		try{
	        			String courseName = thisCourse.getName();
	        			String courseRating = thisCourse.getRating();
	        			String courseId = thisCourse.getId();
	        			Bitmap courseIcon = thisCourse.getCachedIcon();
	    	    		displayList.add(new CourseListItem(courseId,courseName, courseRating, courseIcon));
	        		}catch(Exception x){
	        			Log.e(""+this,"Error getting icon to display, course:"+thisCourse.getName()+"Error:"+x.getMessage());
	        		}
	    		}
	    	}
    	}catch (Exception x){
    		Log.e(""+this,"Error building course list for display:"+x.getMessage());
    	}
    	
    	// An empty result leaves the current adapter and rows as they are.
    	if (displayList.size() > 0){
	    	try{
		    	// The existing adapter takes the new rows; if that throws, a new adapter is made
		    	// instead.
		    	if (adapter != null){
		    		adapter.pushNewDataSet(displayList);
		    	}
	    	}catch(Exception x){
	    		adapter = null;
	    	}
	    	if (adapter == null){
	    		adapter = new CourseListRowAdapter(displayList,this, true);
	    	}
	    	setListAdapter(adapter);
    	}
    }
    
    
    public void onAddCoursesButton(View v){
    	startActivity(new Intent(this, ViewerTopCoursesActivity.class));
    }
    
    
    public void onEditButton(View v){
    	if (adapter == null){
    		return;
    	}
    	// With delete mode on and at least one row flagged, the button deletes; otherwise it
    	// toggles delete mode and updates its label.
    	if (adapter.isDeleteEnabled() && adapter.getNumberFlaggedForDelete() > 0){
    		ArrayList<Integer> itemsToDelete = adapter.getItemsToDelete();
    		deleteItems(itemsToDelete);
    	}else{
    		adapter.setDeleteEnabled(!adapter.isDeleteEnabled());
    		setEditButtonText();
    	}
    }
    
    private void deleteItems(ArrayList<Integer> itemsToDelete){
    	
		adapter.setDeleteEnabled(false);
		setEditButtonText();
    	
    	if (itemsToDelete != null && itemsToDelete.size() > 0){
    		// Slot 0 holds the call name and the rest hold course ids. For example, flagged rows 0
    		// and 2 give {"deleteCourses", id of row 0, id of row 2}.
    		String [] coursesToDelete = new String[itemsToDelete.size()+1];
    		coursesToDelete[0] = "deleteCourses";
    		int pos = 0;
    		for (Integer elem:itemsToDelete){
    			// Flagged positions index the adapter's rows. Ids are read before
    			// removeDeletedItems runs.
    			coursesToDelete[pos+1] = ((CourseListItem) adapter.getItem(elem)).getCourseId();
    			adapter.deleteItemAtPosition(elem);
    			pos++;
    		}
    		// Rows leave the adapter at once, before the server replies.
    		adapter.removeDeletedItems();
    		deleteCourses(coursesToDelete);
    	}
    }
    

    private void deleteCourses(String [] params){
    	ViewerAPITask task = new ViewerAPITask(MeldenorViewerActivity.api, this, new ViewerCBTask() {
			public void loaded(ViewerAPIResult r) {}
			public void closed(ViewerAPIResult r) {
				if (r.isSuccess()) {
					loadMyCourses(user,false); // Don't pull from local files this time.
				}
			}
			public void disconnected() {}
    	});
    	task.execute(params);
    }
    
    
    private void setEditButtonText(){
    	Button editButton = (Button)findViewById(R.id.btnEditMyCourses);
    	if (editButton != null){
    		// The label reads delete-selected when rows are flagged in delete mode, done in delete
    		// mode with none flagged, and edit otherwise.
    		if (adapter.isDeleteEnabled()){
    			if (adapter.getNumberFlaggedForDelete() > 0){
    				editButton.setText(getString(R.string.deleteSelected));
    			}else{
    				editButton.setText(getString(R.string.done));
    			}
    		}else{
    			editButton.setText(getString(R.string.edit));
    		}
    	}
    }
    
    
    public void onDeleteBtn(View v){
    	// Each delete button carries its row position as its tag; a missing tag or a missing
    	// adapter does nothing.
    	Integer position = (Integer) v.getTag();
    	if (adapter == null || position == null){
    		return;
    	}
    	adapter.toggleDeleteButtonStatus(position);
    	setEditButtonText();
    }
    
    
    /**
     * The course that the row at this position shows, found by its id: rows skip courses that fail
     * to load, and deleted rows are gone before the list is loaded again.
     */
    private ViewerCourse courseOfRow(Integer position){
    	CourseListItem row = (CourseListItem) adapter.getItem(position);
    	Iterator<JsonNode> courses = myCourses.getCourses();
    	// i counts course nodes in list order, so getCourse(i) returns the course whose node
    	// matched; a null row or no match gives null.
    	for (int i = 0; row != null && courses.hasNext(); i++){
    		if (row.getCourseId().equals(courses.next().path("id").getTextValue())){
    			return myCourses.getCourse(i);
    		}
    	}
    	return null;
    }
    
    
    public void onInfoBtn(View v){
    	Integer position = (Integer) v.getTag();
    	MeldenorViewerActivity.currentCourse = courseOfRow(position);
    	if (MeldenorViewerActivity.currentCourse != null){
			Intent i = new Intent(this, ViewerCourseDetailActivity.class);
			// Tells the detail screen to hide its add button for a course opened from this list.
			i.putExtra("showAddButton",false);
			startActivity(i);
		}
    }
    
    
    public void onRowClick(View v){
    	// Row is clicked.
    	try{
    		Integer position = (Integer) v.getTag();
	    	// The chosen course is shared through the static field for the pack selection screen;
	    	// any error here is only logged.
	    	MeldenorViewerActivity.currentCourse = courseOfRow(position);
	    	if (MeldenorViewerActivity.currentCourse != null){
				Intent i = new Intent(this, ViewerPackSelectActivity.class);
				startActivity(i);
			}
    	}catch (Exception x){
    		Log.e(""+this,"Error in onRowClick:"+x.getMessage());
    	}
    }
}
