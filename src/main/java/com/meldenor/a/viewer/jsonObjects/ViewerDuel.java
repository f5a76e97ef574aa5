/*
 * Represents a single duel entry alongside the "files" node it shares with its siblings, and
 * builds a table row that shows the course and pack plus the player and stake. The text getters
 * swallow missing keys and return null, and the stake defaults to 0. The course icon is resolved
 * through the inherited getBitmap cache lookup.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerDuel extends ViewerCacheableFiles {

	private JsonNode _json;
	/**
	 * The "files" node is passed in by ViewerDuels and is the same node for every duel in the
	 * list; getFiles iterates over it.
	 */
	private JsonNode _json_files;
	private LayoutInflater inflater;
	
	public ViewerDuel(Context c,JsonNode node,JsonNode filesNode) {
		super(c);
		_json=node;
		_json_files=filesNode;
		// The inflater is fetched once and reused by getYourTurnView.
		inflater=(LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public TableRow getYourTurnView(){
		try {
			// Inflated with a null parent, so the caller adds the row to its table.
			final TableRow row = (TableRow) inflater.inflate(R.layout.template_duel_row, null);
			final ImageView courseIcon=(ImageView)row.findViewById(R.id.duelCourseIcon);
			Bitmap b=getCourseIcon();
			// A null bitmap is still set, which leaves the icon view empty.
			if(courseIcon!=null) {courseIcon.setImageBitmap(b);}
			final TextView row1=((TextView)row.findViewById(R.id.duel_table_row_text1));
			final TextView row2=((TextView)row.findViewById(R.id.duel_table_row_text2));
			
			if (row1!=null) {
				// Missing names appear as the text "null" through string concatenation.
				row1.setText(getCourseName() + " - " + getPackName());
			}
			if (row2!=null) {
				try{
					// For example, display name X with stake 5 gives "X <for> 5 <shells>", built
					// from the string resources.
					row2.setText(getDisplayName() + " " + _context.getString(R.string._for) + " " + Integer.toString(getStake()) + " " + _context.getString(R.string.shells) );
				}catch (Exception e){
					// If composing the line throws, the second text is blanked instead of being
					// left with template text.
					if(row2!=null){row2.setText("");}
				}
			}
			return row;
		} catch (Exception e) {
			Log.e(""+this,"Error in getDisplayView:"+e.getMessage());
		}
		return null;
	}
	public Bitmap getCourseIcon(){
		try{
			final JsonNode ci=_json.get("course_icon");
			// A missing "course_icon" throws, which is logged and turns into a null bitmap.
			return getBitmap(ci.getTextValue());
		}catch(Exception e){Log.e(""+this,"Error in getCourseIcon:"+e.getMessage());}
		return null;
	}
	public Bitmap getFacebookImage(){
		return null;			
	}
	public String getCourseName(){
		try{
			return _json.get("course_name").getTextValue();
		}catch(Exception e){}
		return null;
	}
	public String getCourseId(){
		try{
			return _json.get("course_id").getTextValue();
		}catch(Exception e){}
		return null;
	}
	public String getPackName(){
		try{
			return _json.get("pack_name").getTextValue();
		}catch(Exception e){}
		return null;
	}
	public String getPackId(){
		try{
			return _json.get("pack_id").getTextValue();
		}catch(Exception e){}
		return null;
	}
	public String getDisplayName(){
		try{
			return _json.get("display_name").getTextValue();
		}catch(Exception e){}
		return null;		
	}
	public Integer getStake() {
		try {
			// A missing "stake" key falls through to 0.
			return _json.get("stake").getIntValue();
		} catch (Exception e) {}
		return 0;		
	}
	@Override
	protected String file_path_prefix() {
		return null;
	}
	@Override
	public Iterator<JsonNode> getFiles() {
		return _json_files.getElements(); 
	}
	@Override
	protected String getUrlResourceBase() {
		return null;
	}
}
