/*
 * Builds summary rows for finished games by reusing the game cursor of ViewerGamesInTurn. The
 * constructor swaps both inherited labels for the "won" wording. The overridden getSummaryView
 * reads the result fields of finished duel and battle royale entries instead of the in-progress
 * counts.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

import org.codehaus.jackson.JsonNode;

public class ViewerGamesHistory extends ViewerGamesInTurn {
	public ViewerGamesHistory(Context c,JsonNode j) {
		super(c, j);
		// Runs after the parent constructor, replacing both labels that it set.
		youWinning=_context.getString(R.string.youWon);
		yourPrize=_context.getString(R.string.youWon);
	}
	@Override
	public TableRow getSummaryView(Integer pos){
		TableRow row = null;
		try {
			row=(TableRow) inflater.inflate(R.layout.template_duel_row, null);
			final JsonNode item=getGameItem(pos);
			if(item!=null){
				// If any of these three keys is missing, the outer catch runs and the bare
				// inflated row is returned.
				final String type=item.get("type").getTextValue();
				final String courseName=item.get("course_name").getTextValue();
				final String courseIconName=item.get("course_icon").getTextValue();
				String packName="";
				
				final ImageView courseIcon=(ImageView)row.findViewById(R.id.duelCourseIcon);
				Bitmap b=getBitmap(courseIconName);
				courseIcon.setImageBitmap(b);
				
				final TextView row1=((TextView)row.findViewById(R.id.duel_table_row_text1));
				final TextView row2=((TextView)row.findViewById(R.id.duel_table_row_text2));
				
				// A case-sensitive match here, whereas the parent uses equalsIgnoreCase.
				if("duel".equals(type)){
					try {
						packName=item.get("pack_name").getTextValue();
						boolean win=item.get("win").getBooleanValue();
						// read only to fail early on incomplete entries
						item.get("your_points").getIntValue();
						item.get("opponent_points").getIntValue();
						int stake=item.get("stake").getIntValue();
						String opponentName=item.get("opponent_display_name").getTextValue();
						
						if(win){
							// A win with stake 20 reads "<youBeat> X <andWon> 20 <shells>".
							row2.setText(_context.getString(R.string.youBeat)+" "+opponentName+" "+_context.getString(R.string.andWon)+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells)); 
						}else{
							row2.setText(opponentName+ " "+_context.getString(R.string.won)+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells)); 
								
						}
					} catch (Exception e) {
						// On failure the second line keeps its template text, and packName keeps
						// whatever was read before the throw.
						Log.e(""+this,"getSummaryView:Error populating row2 for Battle Royale"+e.getMessage());
					}
				}else if ("battle_royale".equals(type)){
					try {
						packName=item.get("pack_name").getTextValue();
						boolean win=item.get("win").getBooleanValue();
						int highestPoints=item.get("highest_points").getIntValue();
						int stake=item.get("stake").getIntValue();
						String winner=item.get("winner_display_name").getTextValue();
						
						if(win){
							// yourPrize holds the youWon string in this class.
							row2.setText(_context.getString(R.string.youWon)+", "+_context.getString(R.string.yourScore)+" ("+Integer.toString(highestPoints)+") "+yourPrize+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells)); 
						}else{
							row2.setText(winner+" "+_context.getString(R.string.won)+" ("+Integer.toString(highestPoints)+") "+_context.getString(R.string.andWon)+" "+Integer.toString(stake)+" "+_context.getString(R.string.shells));							
						}
					} catch (Exception e) {
						Log.e(""+this,"getSummaryView:Error populating row2 for Battle Royale"+e.getMessage());
					}
					
				}
				// Any other type leaves packName empty, giving "Course - ".
				row1.setText(courseName+" - "+ packName);
			}
		} catch (Exception e) {
			Log.e(""+this,"Error in getSummaryView:"+e.getMessage());
		}
		return row;
	}
}
