/*
 * Shows the results for one pack's duels. onCreate reads packId and numberOfDuelsTotal from the
 * intent. load() then requests the detail with "D0005", looks up the two tables, and adds
 * currentTableRow to the first. When the reply succeeds, each "duels" entry becomes a row in
 * table2. If there are fewer entries than the total, a final row says how many opponents are still
 * awaited. Nothing is requested when offline or when packId is null.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerInPlayDetailActivity extends MeldenorViewerActivity {
	private LayoutInflater inflater;

	String packId;
	/**
	 * Defaults to 0 when the extra is absent, so no waiting row is added.
	 */
	int numberOfDuelsTotal;
	TableLayout table1, table2;	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_in_play_detail);
		Intent myIntent = getIntent();
		try {
			packId = myIntent.getStringExtra("packId");
		}
		catch (Exception e) {
			packId = null;
		}
		numberOfDuelsTotal = myIntent.getIntExtra("numberOfDuelsTotal", 0);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		load();
	}

	@Override
	public void onDestroy() {
		// Cleared so the field no longer refers to a row placed in this activity's table.
		currentTableRow = null;
		super.onDestroy();
	}
	
	
	protected void load() {
		loadDetail();
		// The tables must be found before the reply is handled, because buildDetailRow adds no row
		// while table2 is null.
		table1 = (TableLayout) findViewById(R.id.inPlayDetailTable1);
		table2 = (TableLayout) findViewById(R.id.inPlayDetailTable2);
		if ((table1!=null)&&(currentTableRow!=null)) {
			table1.addView(currentTableRow);
		}
	}
	
	private void loadDetail() {
		if (internetConnection()) {
			if (packId!=null) {
				ViewerCBTask cbt = new ViewerCBTask() {
					@Override
					public void loaded(ViewerAPIResult r) {
						if (r.isSuccess()) {
							detailLoaded(r.getJson());
						}
					}
					@Override
					public void closed(ViewerAPIResult r) {
					}
					@Override
					public void disconnected() {
					}
				};
				ViewerAPITask task = new ViewerAPITask(api,this,cbt);
				task.execute(new String[] {"D0005",packId});
			}
		}
	}
	
	
	private void detailLoaded(JsonNode detail) {
		if (detail!=null)
		{
			Iterator<JsonNode>iter = detail.get("duels").getElements();
			int count=0;
			while ((iter !=null)&&iter.hasNext()) {
				JsonNode j = iter.next();
				buildDetailRow(j);
				count++;
			}
			// For example, a total of 5 with 3 entries adds a row saying 2 opponents have still to
			// accept.
			if (count<numberOfDuelsTotal) {
				buildFinalRow(numberOfDuelsTotal-count);
			}
				
		}
	}
	

	protected void buildDetailRow(JsonNode node) {
		if(node!=null) {
			try {
				if (table2!=null) {
					TableRow row = (TableRow) inflater.inflate(R.layout.template_in_play_detail_table_row, null);
					TextView row1 = (TextView) row.findViewById(R.id.in_play_detail_text1);
					TextView row2 = (TextView) row.findViewById(R.id.in_play_detail_text2);
					
					
					
					// A missing "win" field throws, and the outer catch skips the whole row.
					Boolean won = node.get("win").getBooleanValue();
					int yourPoints=0,opponentPoints=0,stake=0;
					// If any field is missing, both point values become 0. stake keeps 0 if its
					// own read failed, or the value read if an earlier field failed.
					try {
						yourPoints = node.get("your_points").getIntValue();
						opponentPoints = node.get("opponent_points").getIntValue();
						stake = node.get("stake").getIntValue();
					} catch (Exception e) {
						yourPoints=0;
						opponentPoints=0;
					}
					if (won) {
						// The margin is positive in both branches: 30 against 20 shows won by 10,
						// and 20 against 30 shows lost by 10.
						row1.setText(getString(R.string.youWon)+" "+getString(R.string.by)+" "+Integer.toString(yourPoints-opponentPoints)+" "+getString(R.string.points));
						row2.setText(getString(R.string.youChallenged)+" "+node.get("opponent_username").getTextValue()+" "+getString(R.string._for)+" "+Integer.toString(stake)+" "+getString(R.string.shells)+" "+getString(R.string.andWon));
					}
					else {
						row1.setText(getString(R.string.youLost)+" "+getString(R.string.by)+" "+Integer.toString(opponentPoints-yourPoints)+" "+getString(R.string.points));
						row2.setText(getString(R.string.youChallenged)+" "+node.get("opponent_username").getTextValue()+" "+getString(R.string._for)+"  "+Integer.toString(stake)+" "+getString(R.string.shells)+" "+getString(R.string.andLost));
					}
						
					table2.addView(row);
				}
			} catch (Exception e) {
				Log.e(""+this,"Error building detail row:"+e.getMessage());
			}
		}
	}

	private void buildFinalRow(int numberOutstanding) {
		TableRow row = (TableRow) inflater.inflate(R.layout.template_in_play_detail_table_row, null);
		if (row!=null) {
			TextView row1 = (TextView) row.findViewById(R.id.in_play_detail_text1);
			TextView row2 = (TextView) row.findViewById(R.id.in_play_detail_text2);
			if (row1!=null) {
			// One opponent gets the singular wording; any other count uses the plural string.
			if (numberOutstanding==1) {
				row1.setText(getString(R.string.waitingFor)+" 1 "+getString(R.string.opponent)+" "+getString(R.string.toAcceptTheChallenge));
			}
			else
			{
				row1.setText(getString(R.string.waitingFor)+" "+Integer.toString(numberOutstanding)+" "+getString(R.string.opponents)+" "+getString(R.string.toAcceptTheChallenge));
			}
				table2.addView(row);
			}
		}
	}
}
