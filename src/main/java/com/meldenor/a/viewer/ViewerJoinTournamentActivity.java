/*
 * Lists open tournaments and opens the one chosen. onCreate shows instructions from an asset page
 * in a WebView, then load() requests "R0003". Each "battle_royales" entry becomes a clickable row
 * tagged with its index, and packIds keeps its pack id at the same index. A click takes the
 * matching pack id and course id and requests the pack with "P0006". On success it sets
 * currentPack and starts the challenge screen. The loading flag stops a second pack request from
 * starting while one is in progress.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerJoinTournamentActivity extends MeldenorViewerActivity {

	TableLayout myTableLayout;
	WebView myWebView;
	/**
	 * Index-aligned with the row tags and with the "battle_royales" array in j.
	 */
	ArrayList<String> packIds;
	protected View.OnClickListener rowListener;
	/**
	 * The last tournament reply, kept so onRowClick can read course_id from it.
	 */
	protected JsonNode j;
	/**
	 * Set on a row click and attached to the pack once that pack has loaded.
	 */
	private String currentCourseId;
	boolean loading=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_join_tournament);
		packIds = new ArrayList<String>();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myWebView = (WebView) findViewById(R.id.joinTournamentWebview);
		String instructionsResource = "file:///android_asset/"+getString(R.string.joinTournamentInstructionsResource);
		if (myWebView!=null) {
			if (instructionsResource!=null) {
				try {
					// A transparent background lets the layout show through; if loading throws,
					// the view is hidden instead.
					myWebView.setBackgroundColor(Color.TRANSPARENT);
					myWebView.loadUrl(instructionsResource);
				} catch (Exception e) {
					myWebView.setVisibility(View.INVISIBLE);
				}
				
			}
		}
		myTableLayout = (TableLayout) findViewById(R.id.joinTournamentTable);
		rowListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick(v);
				}
		};
		load();
	}

	protected void load() {
		ViewerAPITask task = new ViewerAPITask(api,this,
				new ViewerCBTask() 
				{
					public void loaded(ViewerAPIResult r) {
						if (r.isSuccess()) {
							j = r.getJson();
							loadComplete();
						}
						else {
							loadFailed();
						}
					}
					public void closed(ViewerAPIResult r) {
						loadClosed();
					}
					public void disconnected() {
						loadDisconnected();
					}
				});
		super.showProgressDialog(R.string.loadingMessage);
		task.execute(new String[] {"R0003"});
	}

	protected void loadComplete() {
		super.cancelProgressDialog();
		
		// Reset before building so that the indices start at 0 and match count.
		packIds.clear();
		int count=0;
		if (j!=null)
		{
			Iterator<JsonNode>iter = j.get("battle_royales").getElements();
			while ((iter !=null)&&iter.hasNext()) {
				JsonNode j = iter.next();
				buildRow(j,count);
				count++;
			}
		}
		// An empty reply gives a single message row with no tag or click listener.
		if (count==0) {
			buildNoDataRow();
		}
	}
	
	

	protected void buildRow(JsonNode node,int pos) {
		if(node!=null) {
			try {
				if (myTableLayout!=null) {
					TableRow row = (TableRow) inflater.inflate(R.layout.template_join_tournament_row, null);
				
					TextView row1 = (TextView) row.findViewById(R.id.join_tournament_text1);
					TextView row2 = (TextView) row.findViewById(R.id.join_tournament_text2);
					if (row1!=null) {
						row1.setText(node.get("course_name").getTextValue()+" - "+node.get("pack_name").getTextValue());
					}
					if (row2!=null) {
						row2.setText(getString(R.string.entryFee)+node.get("entry_fee").getTextValue()+
								getString(R.string.highestPoints)+node.get("highest_points").getTextValue());
					}
					row.setOnClickListener(rowListener);
					// The tag indexes both packIds and the stored "battle_royales" array.
					row.setTag(pos);
					myTableLayout.addView(row);
					packIds.add(node.get("pack_id").getTextValue());
				}
			} catch (Exception e) {
				// A null keeps the later pack ids at their rows' positions.
				packIds.add(null);
				Log.e(""+this,"Error building detail row:"+e.getMessage());
			}
		}
	}

	protected void buildNoDataRow() {
		try {
			if (myTableLayout!=null) {
				TableRow row = (TableRow) inflater.inflate(R.layout.template_join_tournament_row, null);
			
				TextView row1 = (TextView) row.findViewById(R.id.join_tournament_text1);
				if (row1!=null) {
					row1.setText(getString(R.string.noTournaments));
				}
				myTableLayout.addView(row);
			}
		} catch (Exception e) {
			Log.e(""+this,"Error building detail row:"+e.getMessage());
		}
	}

	public void onRowClick(View v) {
		if (v!=null) {
			// A tag that is not an Integer leaves -1, which the range check below rejects.
			Integer  pos = -1;
			try {
				pos = (Integer) v.getTag();
			}
			catch (Exception e) {
				Log.e(""+this,"Got bad tag from table row onClick:"+e.getMessage());
			}
			// For example, with 3 pack ids only positions 0 to 2 are accepted.
			if ((packIds!=null)&&(pos >=0)&&(pos <=packIds.size()-1)) {
				String packId=packIds.get(pos);
				// The course id comes from the stored reply at the same index, not from the row's
				// views.
				currentCourseId = j.get("battle_royales").get(pos).get("course_id").getTextValue();
				loadBattlePack(packId);
			}
		}
	}

	protected void loadFailed() {
		super.cancelProgressDialog();
		super.showOKDialog(getString(R.string.problemLoadingData));		
	}

	protected void loadClosed() {
		super.cancelProgressDialog();
	}
	
	protected void loadDisconnected() {
		super.cancelProgressDialog();
		super.showOKDialog(getString(R.string.problemLoadingData));		
	}
	
	protected void loadBattlePack(String packId) {
		// Clicks are ignored while a pack request is running; each callback clears the flag.
		if (!loading) {
			if (!internetConnection()) {
				super.showOKDialog(getString(R.string.youNeedAConnectionToDoThis));
			}
			else
			{
				ViewerCBTask cbt = new ViewerCBTask() {
					@Override
					public void loaded(ViewerAPIResult r) {
						loading=false;
						if (r.isSuccess()) {
							packLoaded(r);
						}
						else {
							packLoadFailed();
						}
					}
					@Override
					public void closed(ViewerAPIResult r) {
						loading=false;
						// A closed request reuses loadClosed, which only removes the progress
						// dialog.
						loadClosed();
					}
					@Override
					public void disconnected() {
						loading=false;
						packLoadFailed();
					}
				};
				ViewerAPITask task = new ViewerAPITask(api,this,cbt);
				loading=true;
				super.showProgressDialog(R.string.loadingMessage);
				task.execute(new String[] {"P0006",packId});
			}
		}		
	}	

	
	protected void packLoaded(ViewerAPIResult r) {
		if (r!=null) {
			JsonNode j = r.getJson();
			// The pack is built from the reply, with the reply's "url_resource" text passed as its
			// resource.
			currentPack = new ViewerPack(thisApplicationContext,j,j.get("url_resource").getTextValue());
			currentPack.setCourseId(currentCourseId);
			Intent i  = new Intent(this,ViewerChallengeActivity.class);
			startActivity(i);
		}
	}
	
	protected void packLoadFailed() {
		showOKDialog(getString(R.string.problemLoadingData));
	}

}
