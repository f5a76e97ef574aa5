/*
 * Shows a list of packs as rows in one of two display modes, "packs" and "progress", chosen by
 * showPacks and showProgress. In "packs" mode the right side of each row shows a per-question time
 * limit. In "progress" mode the left side shows percent complete or a not-started message. A
 * parallel list of booleans, one per pack, controls a loading spinner per row. showLoading sets
 * one of those flags, and buildProgressArray resets them all to false whenever the pack list is
 * replaced, so both lists stay the same length.
 */
package com.meldenor.a.viewer.rowAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.ViewerPack;

import java.util.ArrayList;

public class PackSelectRowAdapter extends MeldenorBaseRowAdapter {

	/**
	 * Either "packs" or "progress". Any value other than "packs" draws the progress layout.
	 */
	private String _display;
	private ArrayList<ViewerPack> _list;
	/**
	 * Indexed by the same positions as _list, so every add or remove must be done to both.
	 */
	private ArrayList<Boolean> _showProgress;
	
	LayoutInflater inflater;
	
	
	public PackSelectRowAdapter(ArrayList<ViewerPack> list,	Context c) {
		super();
		_list = list;
		_context = c;
		_display = "packs";
		
		// A reference to the systems LAYOUT INFLATER
		inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildProgressArray();
		
	}

	/**
	 * The old list is emptied before the new one is held, unless it is the same list. A caller
	 * still referencing another old list sees it cleared.
	 */
	public void pushNewDataSet(ArrayList<ViewerPack> list){
		if (_list != list) {
			_list.clear();
		}
		
		_list = list;
		
		buildProgressArray();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Every entry starts false, so a new data set shows no spinners.
	 */
	private void buildProgressArray() {
		_showProgress = new ArrayList<Boolean>(_list.size());
		
		for(int p=0; p < _list.size(); p++){
			_showProgress.add(false);
		}
		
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
		return _list == null? null : position >= 0 && position <= (getCount() - 1)? _list.get(position) : null;
	}

	/**
	 * Removes the pack and its spinner flag together, so the positions of both lists stay aligned.
	 * Later rows shift up by one.
	 */
	public void deleteItemAtPosition(int pos){
		// Remove deleted items from lists
		ViewerPack thisItem= (ViewerPack) getItem(pos);
		
		if(thisItem != null){
			_list.remove(pos);
			_showProgress.remove(pos);
			notifyDataSetChanged();
		}
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	///////////////////////////////////////////////
	public void showPacks(){
		_display = "packs";
		notifyDataSetChanged();
	}
	
	public void showProgress(){
		_display = "progress";
		notifyDataSetChanged();
	}
	
	/**
	 * Invalid positions are ignored, since getItem returns null for them.
	 */
	public void showLoading(Integer position, boolean status){
		
		// Get the item
		ViewerPack item;
		item = (ViewerPack) getItem(position);
		
		if(item != null){
			_showProgress.set(position, status);
			notifyDataSetChanged();
		}
		
		
		
	}

	
	///////////////////////////////////////////////
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.viewer_pack_select_row, null);
		}
		
		ViewerPack pack = (ViewerPack) getItem(position);
		
		if(pack == null){
			return convertView;
		}
		
		// Modes
		TextView packModeText = (TextView) convertView.findViewById(R.id.packModeText);
		if (packModeText != null) {
			// The config mode is trimmed before the mode label is added, with one space between
			// them.
			packModeText.setText(pack.getConfigMode().trim() + " " + _context.getString(R.string.mode) );
		}
		
		//CurrencyIcon 
		ImageView rightIcon = (ImageView) convertView.findViewById(R.id.packSelectRightIcon);
		if (rightIcon != null){
			Bitmap b = pack.getPayIcon();
			rightIcon.setImageBitmap(b);
		}
		
		pack.paymentRequired();
		
		//Pack Name/Title
		TextView packTitle = (TextView) convertView.findViewById(R.id.packTitle);
		if (packTitle != null) {
			packTitle.setText(pack.getName());
		}
		
		// Progress
		LinearLayout row2 = (LinearLayout) convertView.findViewById(R.id.packSelectLayoutRow2);
		LinearLayout rightLayout = (LinearLayout) convertView.findViewById(R.id.packSubMessageRightLayout);
		LinearLayout leftLayout = (LinearLayout) convertView.findViewById(R.id.packSubMessageLeftLayout);
		LinearLayout progressLayout = (LinearLayout) convertView.findViewById(R.id.progressLayout);

		// Show progress spinner if appropriate
		if(_showProgress.get(position)){
			progressLayout.setVisibility(View.VISIBLE);
		}else{
			progressLayout.setVisibility(View.GONE);
		}
		
		if("packs".equals(_display)){
			// Hide left hand layout
			if(leftLayout != null){
				// INVISIBLE rather than GONE keeps the left layout's space, so the right side does
				// not shift between rows.
				leftLayout.setVisibility(View.INVISIBLE);
			}
			//sub message right
			TextView subMessageRight = (TextView) convertView.findViewById(R.id.packSubMessageRightText);
			if (row2 != null && rightLayout != null && subMessageRight != null) {
				String secondsPerQuestion =pack.getTimeLimitPerQuestionAsString();
				// When there is no time limit text, the row keeps whatever visibility the recycled
				// view had, with no text.
				if(secondsPerQuestion != null){
					row2.setVisibility(View.VISIBLE);
					rightLayout.setVisibility(View.VISIBLE);
					subMessageRight.setVisibility(View.VISIBLE);
					subMessageRight.setText(secondsPerQuestion);
				}else{
					subMessageRight.setText("");
				}
			}
		}else{
			// Hide right hand layout
			if(rightLayout != null){
				// INVISIBLE keeps the right layout's space in progress mode.
				rightLayout.setVisibility(View.INVISIBLE);
			}
			
			// Sub message left
			TextView subMessageLeft = (TextView) convertView.findViewById(R.id.packSubMessageLeftText);
			if(row2 !=null && leftLayout != null && subMessageLeft != null){
				row2.setVisibility(View.VISIBLE);
				leftLayout.setVisibility(View.VISIBLE);
				
				if(pack.isPackStarted()){
					
					int percent= pack.getPackPercentComplete();
					// Only values from 0 to 100 are written. For example, 40 shows as "40"
					// followed by the percent-complete string.
					if(percent >=0 && percent<=100){
						try{
							subMessageLeft.setText(Integer.toString(percent) + _context.getString(R.string.percentComplete));
						}catch(Exception e){
							Log.e(this + "", "Error setting percent complete:" + e.getMessage());
						}
					}
				}else{
					subMessageLeft.setText(_context.getString(R.string.packNotStarted));
				}
				
			}
		}
		return convertView;
	}

	
}
