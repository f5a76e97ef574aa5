/*
 * Shows a list of friends as rows that the user toggles by tapping. Each row shows a name, a
 * picture looked up in a bitmap cache by picture id, and a check icon. getView tags each row with
 * its position and attaches a click listener. The click toggles the selected flag on that friend
 * and redraws. getSelectedItems later collects the friends currently selected.
 */
package com.meldenor.a.viewer.rowAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.dataUtils.ViewerFriend;
import com.meldenor.a.viewer.utils.ViewerCacheUtils;

import java.util.ArrayList;

public class SelectFriendsRowAdapter extends MeldenorBaseRowAdapter {

	private ArrayList<ViewerFriend> _list;
	LayoutInflater inflater;
	ViewerCacheUtils cacheUtils;
	
	public SelectFriendsRowAdapter(ArrayList<ViewerFriend> list,Context c) {
		super();
		_context = c;
		_list = list;
		cacheUtils = new ViewerCacheUtils(_context, "SD");
		// A reference to the systems LAYOUT INFLATER
		inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		return _list == null? 0: _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list == null? null : position >= 0 && position <= (getCount() - 1)? _list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.viewer_friend_select_row, null);
		}
		
		// The position tag is how clicked finds the friend, and it is reset on every bind because
		// views are recycled between positions.
		convertView.setTag(Integer.valueOf(position));
		
		// The listener is replaced on each bind, and it reads the tag when clicked rather than
		// capturing the position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked(v);
			}
		});
		
		
		ViewerFriend friend = (ViewerFriend) getItem(position);
		
		if(friend == null){
			return convertView;
		}
		
		// Friend's name
		TextView friendName = (TextView) convertView.findViewById(R.id.friendName);
		if (friendName != null) {
			friendName.setText(friend.getDisplayName());
		}
		
		// Friend's icon
		ImageView friendIcon = (ImageView) convertView.findViewById(R.id.friendIcon);
		if (friendIcon != null) {
			Bitmap friendImage  = cacheUtils.getBitmapFromCache(friend.getPictureId());
			// On a cache miss, the icon is cleared, so a recycled row shows no other friend's
			// picture.
			if(friendImage != null){
				friendIcon.setImageBitmap(friendImage);
			}else{
				friendIcon.setImageDrawable(null);
			}
		}

		// Friend's selected icon
		ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selectedIcon);
		if (selectedIcon != null) {
			if(friend.isSelected()){
				selectedIcon.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the icon's space, so names line up whether or not a row is
				// selected.
				selectedIcon.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}


	private void clicked(View v) {
		if(v != null){
			// Any failure reading the tag leaves pos at -1, which getItem maps to null, so the
			// click is ignored.
			int pos = -1;

			try{
				pos = (Integer) v.getTag();
			}catch(Exception e){
			}

			ViewerFriend item;
			item = (ViewerFriend) getItem(pos);

			if(item != null){
				// The selected flag lives on the friend object itself, so it survives row
				// recycling and getSelectedItems reads it directly.
				item.setSelected(!item.isSelected());
				notifyDataSetChanged();
			}
		}
	}


	////////////////////////////////////////////////////////
	// Return list of selected items
	public ArrayList<ViewerFriend> getSelectedItems() {
		
		// Returns the friend objects themselves, not copies, in list order, skipping any null
		// entries.
		ArrayList<ViewerFriend> result = new ArrayList<ViewerFriend>();
		
		for(ViewerFriend item: _list){
			if(item != null){
				if(item.isSelected()){
					result.add(item);
				}
			}
		}
		
		return result;
		
	}
	
}
