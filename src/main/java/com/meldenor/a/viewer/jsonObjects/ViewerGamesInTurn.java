/*
 * Walks a "games" array with a 1-based cursor and turns each entry into a table row whose text
 * depends on the entry's "type". Rows for a duel show progress and the won/lost counts, and rows
 * for a battle royale show the leader and the stake, using the two label fields that a subclass
 * can replace. Files and the resource base come from the top-level node for the inherited caching.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerGamesInTurn extends ViewerCacheableFiles {
	protected LayoutInflater inflater;
	protected JsonNode _json;
	protected JsonNode _game_items;
	/**
	 * 1-based cursor; 0 means before the first game.
	 */
	protected int _game_pointer;
	/**
	 * Labels used for battle royale rows; they are set in the constructor and may be overwritten
	 * by a subclass.
	 */
	protected String youWinning;
	protected String yourPrize;
	
	public ViewerGamesInTurn(Context c,JsonNode node) {
		super(c);
		_json=node;
		_game_items=_json.get("games");
		inflater=(LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		youWinning=_context.getString(R.string.youAreWinning);
		yourPrize=_context.getString(R.string.prize);
	}
	
	public void setGamePos(int pos) {
		_game_pointer=pos;
	}
	public int getGamePos() {
		return _game_pointer;
	}
	public boolean hasNextGame() {
		// True while the cursor is below the game count; at 3 games, position 3 ends the walk.
		return (_game_items.size() > _game_pointer);
	}
	public boolean hasPrevGame() {
		return (_game_pointer > 1 );
	}
	public JsonNode nextGame() {
		_game_pointer++;
		return getGameItem(_game_pointer);
	}
	
	/**
	 * Advances before building the row, so calling it from position 0 yields the first game's row.
	 */
	public TableRow nextGameSummaryView() {
		_game_pointer++;
		return getSummaryView(_game_pointer);
	}
	public JsonNode prevGame() {
		_game_pointer--;
		return getGameItem(_game_pointer);
	}
	public JsonNode currentGame() {
		return getGameItem(_game_pointer);
	}
	public JsonNode getGameItem(int number){
		JsonNode d_json;
		try {
			// An index outside the array returns null; the catch handles a missing "games" array.
			d_json = _game_items.get(number-1);
		} catch (Exception e) {
			Log.e(""+this,"Error in getGameItem:"+e.getMessage());
			return null;
		}
		return d_json;
	}

	@Override
	public String getUrlResourceBase() {
		try{
			JsonNode res=_json.get("url_resource");
			return res.getTextValue();
		}catch(Exception e){}
		return null;
	}
	@Override
	protected Iterator<JsonNode> getFiles() {
		return _json.get("files").getElements();
	}
	@Override
	protected String file_path_prefix() {
		return "/files/";
	}
	public TableRow getSummaryView(Integer pos){
		TableRow row = null;
		try {
			// The row is inflated first and returned even if the entry is missing or incomplete.
			row=(TableRow) inflater.inflate(R.layout.template_duel_row, null);
			final JsonNode item=getGameItem(pos);
			if(item!=null){
				final String type=item.get("type").getTextValue();
				final String courseName=item.get("course_name").getTextValue();
				final String courseIconName=item.get("course_icon").getTextValue();
				String packName="";
				
				final ImageView courseIcon=(ImageView)row.findViewById(R.id.duelCourseIcon);
				Bitmap b=getBitmap(courseIconName);
				courseIcon.setImageBitmap(b);
				
				final TextView row1=((TextView)row.findViewById(R.id.duel_table_row_text1));
				final TextView row2=((TextView)row.findViewById(R.id.duel_table_row_text2));
				
				// Type matching is case-insensitive.
				if("duel".equalsIgnoreCase(type)){
					try {
						// Duel entries take the pack part of the first line from "name".
						packName=item.get("name").getTextValue();
						int duelsTotal=item.get("number_of_duels_total").getIntValue();
						int duelsDone=item.get("number_of_duels_done").getIntValue();
						// For example, done 2 of total 5 gives "2/5 <haveCompletedTheChallenge>".
						row2.setText(Integer.toString(duelsDone)+"/"+Integer.toString(duelsTotal)+" "+_context.getString(R.string.haveCompletedTheChallenge)); 
					} catch (Exception e) {
						Log.e(""+this,"getSummaryView:Error populating row2"+e.getMessage());
					}
					// A separate try, so that failing to read the won/lost counts does not undo
					// the second line.
					try {
						int duelsWon=item.get("number_of_won").getIntValue();
						int duelsLost=item.get("number_of_lost").getIntValue();
						final TextView row3=(TextView)row.findViewById(R.id.duel_table_row_text3);
						// The third line is made visible only for duel rows that have both counts.
						row3.setVisibility(View.VISIBLE);
						
						row3.setText(_context.getString(R.string.youHaveWon)+" "+Integer.toString(duelsWon)+" "+_context.getString(R.string.andLost)+" "+Integer.toString(duelsLost)); 	
					} catch (Exception e) {
						Log.e(""+this,"getSummaryView:Error populating row3"+e.getMessage());
					}
				}else if ("battle_royale".equalsIgnoreCase(type)){
					try {
						packName=item.get("pack_name").getTextValue();
						boolean win=item.get("win").getBooleanValue();
						int highestPoints=item.get("highest_points").getIntValue();
						int stake=item.get("stake").getIntValue();
						
						if(win){
							row2.setText(youWinning+", "+_context.getString(R.string.yourScore)+" ("+Integer.toString(highestPoints)+") "+yourPrize+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells)); 
						}else{
							// The leader line uses the literal " is winning " text, not a string
							// resource.
							row2.setText(item.get("leader_display_name").getTextValue()+" is winning ("+Integer.toString(highestPoints)+") "+yourPrize+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells));							
						}
					} catch (Exception e) {
						Log.e(""+this,"getSummaryView:Error populating row2 for Battle Royale"+e.getMessage());
					}
					
				}
				// Set last, so it picks up the packName read by the branch; an unknown type gives
				// "Course - ".
				row1.setText(courseName+" - "+ packName);
			}
		} catch (Exception e) {
			Log.e(""+this,"Error in getSummaryView:"+e.getMessage());
		}
		return row;
	}
	
	// walks all games from the start; the returned list is not filled
	public ArrayList<String> getCourseList() {
		final ArrayList<String> result=new ArrayList<String>();
		// Resets the cursor and then advances it to the game count, so afterwards the shared
		// cursor sits on the last game.
		setGamePos(0);
		while(hasNextGame()){
			nextGame();
		}
		return result;
	}
}
