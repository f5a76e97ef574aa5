/*
 * Turns a leader board into a flat list of rows for a list view, mixing header rows and ranked
 * entry rows. buildList runs at construction and in set_leaderBoard. It reads the show-top and
 * show-around flags and lays out an optional "top" section, then an optional "around" section,
 * each led by a header item. getView picks a layout per row by checking whether the item is a
 * header.
 */
package com.meldenor.a.viewer.rowAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.LeaderBoardItem;
import com.meldenor.a.viewer.jsonObjects.ViewerLeaderBoard;

import java.util.ArrayList;

public class LeaderBoardRowAdapter extends MeldenorBaseRowAdapter {

	private ViewerLeaderBoard _leaderBoard;
	/**
	 * The rows built from _leaderBoard; it is rebuilt whole rather than updated in place.
	 */
	ArrayList<LeaderBoardItem> list;
	
	private boolean _showAround;
	private boolean _showTop;

	LayoutInflater inflater;
	
	public LeaderBoardRowAdapter(Context c, ViewerLeaderBoard leaderBoard, boolean showAround, boolean showTop){
		_context = c;
		_leaderBoard = leaderBoard;
		_showAround = showAround;
		_showTop = showTop;
		
		list = buildList(_leaderBoard);
		
		// A reference to the systems LAYOUT INFLATER
		inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	/**
	 * With no board, the result is a single item made from the no-data string. Otherwise each
	 * enabled section adds its header before its items. For example, with both flags on, 2 top
	 * entries and 3 around entries, it gives 7 rows: header, 2 entries, header, 3 entries.
	 */
	private ArrayList<LeaderBoardItem> buildList(ViewerLeaderBoard lb) {
		ArrayList<LeaderBoardItem> result = new ArrayList<LeaderBoardItem>();
		
		if(lb == null){
			result.add(new LeaderBoardItem(_context, _context.getString(R.string.noDataToDisplay)));
		}else{

			if(_showTop){
				result.add(new LeaderBoardItem(_context, _context.getString(R.string.leaderBoardTopHeader)));
				result=appendItems(result, lb.getList("top"));
			}
			if(_showAround){
				result.add(new LeaderBoardItem(_context, _context.getString(R.string.leaderBoardAroundHeader)));
				result=appendItems(result, lb.getList("around"));
			}
		}
		
		return result;
	}


	/**
	 * Appends to baseList in place and returns it. A null list to add is skipped, so a board
	 * missing a section still keeps that section's header.
	 */
	private ArrayList<LeaderBoardItem> appendItems(ArrayList<LeaderBoardItem> baseList, ArrayList<LeaderBoardItem> listToAdd) {
		if(listToAdd != null && baseList != null){
			for(LeaderBoardItem item: listToAdd){
				baseList.add(item);
			}
		}
		return baseList;
	}


	@Override
	public int getCount() {
			return list == null? 0: list.size();
	}

	@Override
	public Object getItem(int position) {
				// There is no bounds check here, unlike the other adapters, so a position past the
				// end throws from the list.
				return list == null? null: list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		LeaderBoardItem jsonItem = (LeaderBoardItem) getItem(position);
		
		if(jsonItem == null){
			return null;
		}
		
		// A new view is inflated for every row, ignoring convertView, so a recycled header view is
		// never reused for an entry row or the other way round.
		if(jsonItem.is_header()){
			convertView = inflater.inflate(R.layout.viewer_leader_board_header_row, null);
		
			TextView leaderBoardRowHeaderText = (TextView) convertView.findViewById(R.id.leaderBoardRowHeaderText);
			
			if(leaderBoardRowHeaderText != null){
				String headerText = jsonItem.get_headerText();
				leaderBoardRowHeaderText.setText(headerText);
			}
		}else{
			convertView = inflater.inflate(R.layout.viewer_leader_board_row, null);

			TextView leaderBoardRowRank = (TextView) convertView.findViewById(R.id.leaderBoardRowRank);
			if (leaderBoardRowRank != null) {
				int rank = jsonItem.get_rank();
				// The int rank is turned into text before setText, so it is shown as the number
				// itself.
				leaderBoardRowRank.setText(Integer.toString(rank));
			}
			
			TextView leaderBoardRowName = (TextView) convertView.findViewById(R.id.leaderBoardRowName);
			if (leaderBoardRowName != null) {
				String userName = jsonItem.get_userName();
				leaderBoardRowName.setText(userName);
			}
			
			TextView leaderBoardRowScore = (TextView) convertView.findViewById(R.id.leaderBoardRowScore);
			if (leaderBoardRowScore != null) {
				String score = jsonItem.get_Score();
				leaderBoardRowScore.setText(score);
			}
		
		}
		return convertView;
	}

	
	public boolean displayShowAround() {
		return _showAround;
	}


	/**
	 * The flag is read only in buildList, so it shapes the rows when the list is next built by
	 * set_leaderBoard.
	 */
	public void setShowAround(boolean showAround) {
		this._showAround = showAround;
		notifyDataSetChanged();
	}


	public boolean displayShowTop() {
		return _showTop;
	}


	public void setShowTop(boolean showTop) {
		this._showTop = showTop;
		notifyDataSetChanged();
	}


	public ViewerLeaderBoard get_leaderBoard() {
		return _leaderBoard;
	}


	/**
	 * Rebuilds the rows using the current show-top and show-around flags.
	 */
	public void set_leaderBoard(ViewerLeaderBoard leaderBoard) {
		this._leaderBoard = leaderBoard;
		list = buildList(_leaderBoard);
		notifyDataSetChanged();
	}

}
