/*
 * Adapts a list of courses into list rows for an Android list view, with an optional delete mode.
 * Removal happens in two stages. deleteItemAtPosition flags an item as deleted, and getView then
 * leaves that row unfilled. removeDeletedItems later drops the flagged items. Delete mode is
 * separate from that: setDeleteEnabled shows a delete button on each row, toggleDeleteButtonStatus
 * flips an item's mark, and getNumberFlaggedForDelete and getItemsToDelete report the marked
 * items. Every button and row carries its position as a tag, so click handlers elsewhere can map a
 * click back to an item.
 */
package com.meldenor.a.viewer.rowAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.dataUtils.CourseListItem;

import java.util.ArrayList;

public class CourseListRowAdapter extends MeldenorBaseRowAdapter {

	/**
	 * Held by reference from the constructor, so pushNewDataSet and clearData change the caller's
	 * list until removeDeletedItems swaps in a new list.
	 */
	private ArrayList<CourseListItem> _list;
	/**
	 * Starts false; while true, rows show the delete button instead of the info button.
	 */
	private boolean _deleteEnabled;
	private boolean showInfoButton;
	
	private LayoutInflater inflater;
	
	public CourseListRowAdapter(ArrayList<CourseListItem> list,	Context c, boolean showInfoButton) {
		super();
		_list = list;
		_context = c;
		_deleteEnabled = false;
		this.showInfoButton = showInfoButton;

		// A reference to the systems LAYOUT INFLATER
		inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Items are copied into the existing list, so later changes to the passed objects do not reach
	 * the rows.
	 */
	public void pushNewDataSet(ArrayList<CourseListItem> list){
		// Copy instead of replace
		_list.clear();
		for(CourseListItem newItem: list){
			_list.add(newItem.copy());
		}
		
		notifyDataSetChanged();
	}

	///////////////////////////////////
	// Clear data
	public void clearData(){
		_list.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _list == null? 0: _list.size();
	}

	@Override
	// Return the object
	public Object getItem(int position) {
		// Positions outside 0 to count minus 1 give null. With 3 items, for example, position 3
		// gives null; every caller checks for that.
		return _list == null? null : position >= 0 && position <= (getCount() - 1)? _list.get(position) : null;
	}

	/**
	 * The item stays in the list, so positions do not shift until removeDeletedItems runs. getView
	 * skips filling flagged rows.
	 */
	public void deleteItemAtPosition(int pos){
		// Mark the item as deleted
		CourseListItem thisItem= (CourseListItem) getItem(pos);
		
		if(thisItem != null){
			thisItem.setDeleted(true);
			_list.set(pos, thisItem);
		}
	}
	
	public void removeDeletedItems(){
		
		// Only unflagged items are kept, as copies, in their original order. With 4 items where
		// item 1 is flagged, the new list holds copies of items 0, 2 and 3, and later positions
		// move down by one.
		ArrayList<CourseListItem> newList = new ArrayList<CourseListItem>();
		
		for(CourseListItem item: _list){
			if(!item.isDeleted()){
				newList.add(item.copy());
			}
		}
		_list = newList;
		
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.viewer_my_courses_row, null);
		}
		
		CourseListItem entry = (CourseListItem) getItem(position);
		
		// Don't show if entry is null or deleted
		if(entry == null || entry.isDeleted()){
			return convertView;
		}
		
		if (convertView != null) {
			
			LinearLayout thisRow = (LinearLayout) convertView.findViewById(R.id.myCoursesRow);
			if(thisRow != null){
				// The row tag lets row click handlers recover this item's position.
				thisRow.setTag(position);
			}
			
			//CourseIcon 
			ImageView courseIcon = (ImageView) convertView.findViewById(R.id.courseIcon);
			if (courseIcon != null){
				Bitmap b = entry.getCourseIcon();
				courseIcon.setImageBitmap(b);
			}


			//DescriptionText
			TextView courseDescription = (TextView) convertView.findViewById(R.id.courseDescription);
			if (courseDescription != null) {
				courseDescription.setText(entry.getCourseName());
			}
			
			//For myCourses view
			TextView courseRatings = (TextView) convertView.findViewById(R.id.courseRatings);
			if (courseRatings != null) {
				courseRatings.setText(entry.getCourseRatings());
			}
			
			Button infoButton = (Button) convertView.findViewById(R.id.btnInfo);
			Button deleteButton = (Button) convertView.findViewById(R.id.btnDelete);

			// If this view supports delete, they both have to be here for it to be inflated properly
			if(deleteButton != null && infoButton != null){
				
				Integer tagPosition = Integer.valueOf(position);
				deleteButton.setTag(tagPosition);
				
				// In delete mode the button's selected state mirrors the item's mark, so
				// toggleDeleteButtonStatus plus notifyDataSetChanged redraws it as pressed or not.
				if(_deleteEnabled){
					deleteButton.setVisibility(View.VISIBLE);
					// Ensure clickable
					deleteButton.setClickable(true);
					// Set active or not
					deleteButton.setSelected(entry.isMarkedForDelete());
					infoButton.setVisibility(View.GONE);
				}else{
					deleteButton.setVisibility(View.GONE);
					deleteButton.setClickable(false);
					if(showInfoButton){
						infoButton.setVisibility(View.VISIBLE);
					}else{
						infoButton.setVisibility(View.GONE);
					}
					infoButton.setTag(Integer.valueOf(position));
				}
			}
			
		}

		return convertView;
	}

	///////////////////////////////////////////////////////
	// Toggle the delete button appearance and mark for delete flag
	public Boolean toggleDeleteButtonStatus(Integer position){
		// Returns the item's new mark, or false when the position has no item.
		Boolean result = false;
		
		// Get the item
		CourseListItem item;
		item = (CourseListItem) getItem(position);
		
		
		if(item != null){
			item.setMarkedForDelete(!item.isMarkedForDelete());
			result = item.isMarkedForDelete();
			// Sets back the same object and notifies, so getView redraws the delete button with
			// its new selected state.
			_list.set(position, item);
			notifyDataSetChanged();
		}
		
		return result;
	}
	
	//////////////////////////////
	public boolean isDeleteEnabled() {
		return _deleteEnabled;
	}

	public void setDeleteEnabled(boolean deleteEnabled) {
		if(_deleteEnabled != deleteEnabled){
			this._deleteEnabled = deleteEnabled;
			
			// Clear out deleted flags
			if(!_deleteEnabled){
				for(CourseListItem item: _list){
					item.setMarkedForDelete(false);
				}
			}
			
			notifyDataSetChanged();
		}
	}

	public int getNumberFlaggedForDelete(){
		int count = 0;
		
		// Outside delete mode the count is 0 whatever flags the items hold.
		if(!_deleteEnabled){
			count = 0;
		}else{
			for(CourseListItem item: _list){
				if(item.isMarkedForDelete()){
					count++;
				}
			}
		}
		
		return count;
	}
	
	public ArrayList<Integer> getItemsToDelete(){
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		int position = 0;
		
		// Outside delete mode this returns null rather than an empty list, and callers must check
		// for it.
		if(!_deleteEnabled){
			return null;
		}else{
			// Positions come in list order. With 4 items where items 1 and 3 are marked, the
			// result is [1, 3].
			for(CourseListItem item: _list){
				if(item.isMarkedForDelete()){
					result.add(Integer.valueOf(position));
				}
				position++;
			}
		}
		
		return result;
	}
}
