/*
 * Fills three tables on the compete screen: duels where it is the user's turn, games in play, and
 * game history. Each list is drawn first from a JSON file cached under the user name. When online,
 * it is then refreshed from the API (requests D0001, G0001 and G0002), saved back to the same file
 * and drawn again. The three requests run on their own, so the tables may update in any order.
 * Tapping a duel loads its pack with P0006 and opens the challenge screen. Tapping an in-play row
 * opens its detail screen and sets reloadInPlay for onResume.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.ViewerDuel;
import com.meldenor.a.viewer.jsonObjects.ViewerDuels;
import com.meldenor.a.viewer.jsonObjects.ViewerGamesHistory;
import com.meldenor.a.viewer.jsonObjects.ViewerGamesInTurn;
import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;
import com.meldenor.a.viewer.utils.ViewerLoader;

import org.codehaus.jackson.JsonNode;

public class ViewerCompeteActivity extends MeldenorViewerActivity {
	private LayoutInflater inflater;

	private String challengesFilename;
	private String inPlayFilename;
	private String historyFilename;
	private JsonNode myTurnNode;
	private JsonNode theirTurnNode;
	private JsonNode historyNode;
	private ViewerDuels myTurnDuels;
	private ViewerGamesInTurn myGamesInTurn;
	private ViewerGamesHistory historyGames;
	/**
	 * Assigned only when the duels refresh succeeds.
	 */
	private ViewerLoader loader;
	/**
	 * Course id of the last duel tapped. challengeClicked sets it before the pack request so that
	 * packLoaded can attach it to the new currentPack.
	 */
	private String currentCourseId;
	boolean reloadInPlay = false;
	/**
	 * True while a P0006 pack request is running. loadBattlePack ignores further taps until a
	 * callback clears it.
	 */
	protected boolean loading;

	/**
	 * Kept as a field so that inPlayClicked can remove the tapped row from this table.
	 */
	TableLayout myGamesInTurnTable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_compete);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		load();
	}
	
	/*
	 * If a game has been completed,
	 * we need to redraw the in play games table
	 * so it goes away.
	 */
	@Override
	public void onResume() {
		// Set when an in-play row is opened. It is cleared before reloading so the reload happens
		// once per return. The list is loaded again, as the game opened may have ended meanwhile.
		if(this.reloadInPlay) {
			reloadInPlay = false;
			
			loadInPlay();
		}	
		super.onResume();
	}
	
	private void load() {
		loadChallenges();
		loadInPlay();
		loadHistory();
	}
	
	private void loadChallenges() {
		// The cache file is named per user, so user u1 reads duelsMyTurn:u1.json.
		challengesFilename = "duelsMyTurn:" + MeldenorViewerActivity.userName + ".json";
		// Any cached copy is drawn at once, so the table has content while offline or while the
		// request is running.
		myTurnNode = ViewerJsonUtils.loadJsonFile(challengesFilename, this);
		if(myTurnNode != null) {
			myTurnDuels = new ViewerDuels(this, myTurnNode);
			showChallenges(myTurnDuels);
		}
		if(this.internetConnection()) {
			ViewerCBTask cbt = new ViewerCBTask() {
				@Override	
				public void loaded(ViewerAPIResult r) {
					if(r.isSuccess()) {
						// The fresh response overwrites the cache before it is drawn, so the next
						// visit starts from it.
						ViewerJsonUtils.saveJsonFile(challengesFilename, r.getJson(), thisApplicationContext);
						myTurnNode = r.getJson();
						myTurnDuels = new ViewerDuels(thisApplicationContext, myTurnNode);
						loader = new ViewerLoader(thisApplicationContext, myTurnDuels, myTurnDuels.getUrlResourceBase());
						showChallenges(myTurnDuels);
					}
				}
				@Override
				public void closed(ViewerAPIResult r) {}

				@Override
				public void disconnected() {}
			};
			ViewerAPITask task = new ViewerAPITask(api, this, cbt);
			// closed and disconnected do nothing, so a failed refresh leaves the cached table as
			// it was.
			task.execute("D0001");
		}
	}
	
	private void loadInPlay() {
		inPlayFilename = "duelsTheirTurn:" + MeldenorViewerActivity.userName + ".json";
		// Same pattern as loadChallenges: cached file first, then a G0001 refresh that overwrites
		// the file and redraws.
		theirTurnNode = ViewerJsonUtils.loadJsonFile(inPlayFilename, this);
		if(theirTurnNode != null) {
			myGamesInTurn = new ViewerGamesInTurn(this, theirTurnNode);
			showInPlay(myGamesInTurn);
		}
		if(this.internetConnection()) {
			ViewerCBTask cbt = new ViewerCBTask() {
				@Override	
				public void loaded(ViewerAPIResult r) {
					if(r.isSuccess()) {
						ViewerJsonUtils.saveJsonFile(inPlayFilename, r.getJson(), thisApplicationContext);
						theirTurnNode = r.getJson();
						myGamesInTurn = new ViewerGamesInTurn(thisApplicationContext, r.getJson());
						showInPlay(myGamesInTurn);
					}
				}
				@Override
				public void closed(ViewerAPIResult r) {}

				@Override
				public void disconnected() {}
			};
			ViewerAPITask task = new ViewerAPITask(api, this, cbt);
			task.execute("G0001");
		}

	}
	
	private void loadHistory() {
		historyFilename = "gameHistory:" + MeldenorViewerActivity.userName + ".json";
		// Same cache-then-refresh pattern, here with request G0002.
		historyNode = ViewerJsonUtils.loadJsonFile(historyFilename, this);
		if(historyNode != null) {
			historyGames = new ViewerGamesHistory(this, historyNode);
			showHistory(historyGames);
		}
		if(this.internetConnection()) {
			ViewerCBTask cbt = new ViewerCBTask() {
				@Override	
				public void loaded(ViewerAPIResult r) {
					if(r.isSuccess()) {
						ViewerJsonUtils.saveJsonFile(historyFilename, r.getJson(), thisApplicationContext);
						historyNode = r.getJson();
						historyGames = new ViewerGamesHistory(thisApplicationContext, r.getJson());
						showHistory(historyGames);
					}
				}
				@Override
				public void closed(ViewerAPIResult r) {}

				@Override
				public void disconnected() {}
			};
			ViewerAPITask task = new ViewerAPITask(api, this, cbt);
			task.execute("G0002");
		}
	}
	
	private void showChallenges(ViewerDuels duels) {
		TableLayout myDuelsTable = (TableLayout)findViewById(R.id.battleYourTurnTable);
		// A new listener is made on each redraw, and every duel row shares it.
		OnClickListener challengesListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				challengeClicked(v);
			}
		};
		int numberOfChallenges = 0;
		if(duels != null) {
			if(myDuelsTable != null) {
				// Clearing first stops the refreshed draw from adding its rows to those from the
				// cached draw.
				myDuelsTable.removeAllViews();
				// The position is reset so that a second draw of the same duels object walks it
				// again from the start.
				duels.setPos(0);
				while(duels.hasNext()) {
					ViewerDuel thisRowDuel = duels.next();
					// Duels with no your-turn view are skipped and not counted.
					TableRow rowView = thisRowDuel.getYourTurnView();
					if(rowView != null) {
						rowView.setTag(thisRowDuel);
						rowView.setOnClickListener(challengesListener);
						numberOfChallenges++;
						myDuelsTable.addView(rowView);
					}
				}
			}
		}
		// If no row was added, whether the list is null, empty or every view is null, a single row
		// offering to start a challenge is shown instead.
		if(numberOfChallenges == 0) {
			TableRow row = (TableRow)inflater.inflate(R.layout.template_duel_row, null);
			if(row != null) {
				TextView rowText = (TextView)row.findViewById(R.id.duel_table_row_text1);
				if(rowText != null) {
					rowText.setText(getString(R.string.clickHereToStartAChallenge));
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onStartGameButton(v);
						}
					});
					myDuelsTable.addView(row);
				}
			}
		}
		// The join-a-tournament row is added on every call, after any duel rows.
		TableRow row = (TableRow)inflater.inflate(R.layout.template_duel_row, null);
		if(row != null) {
			TextView rowText = (TextView)row.findViewById(R.id.duel_table_row_text1);
			if(rowText != null) {
				rowText.setText(getString(R.string.clickHereToJoinATournament));
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onJoinTournamentButton(v);
					}
				});
				myDuelsTable.addView(row);
			}
		}
	}
	
	private void showInPlay(ViewerGamesInTurn gamesInTurn) {
		int pos = 0;
		myGamesInTurnTable = (TableLayout)findViewById(R.id.battleTheirTurnTable);
		OnClickListener inPlayListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				inPlayClicked(v);
			}
		};		
		if(gamesInTurn != null) {
			myGamesInTurnTable.removeAllViews();
			gamesInTurn.setGamePos(0);
			while(gamesInTurn.hasNextGame()) {
				TableRow rowView = gamesInTurn.nextGameSummaryView();
				rowView.setOnClickListener(inPlayListener);
				// The tag is the row's 0-based position, which inPlayClicked uses to find the game
				// again.
				rowView.setTag(pos);
				myGamesInTurnTable.addView(rowView);
				
				pos++;
			}
		}
	}
	
	private void showHistory(ViewerGamesHistory history) {
		TableLayout historyTable = (TableLayout)findViewById(R.id.battleHistoryTable);
		if(history != null) {
			historyTable.removeAllViews();
			while(history.hasNextGame()) {
				// History rows get no listener and no tag, so tapping them does nothing.
				TableRow rowView = history.nextGameSummaryView();
				historyTable.addView(rowView);
			}
		}		
	}
	
	public void challengeClicked(View v) {
		ViewerDuel thisRowTag;
		String packId;
		//TODO: More tag verification before insisting on up-casting
		try {
			// showChallenges sets a ViewerDuel as the tag. Any other tag makes the cast throw,
			// which is logged and the tap is dropped.
			thisRowTag = (ViewerDuel)v.getTag();
			packId = thisRowTag.getPackId();
			// A duel without a pack id is dropped and no message is shown.
			if(packId == null) {
				//TODO: Notify user somehow.
				return;
			}
		} catch(Exception e) {
			Log.e("" + this,"challengeClicked got bad tag:" + e.getMessage());
			return;
		}
		// Stored before the request because packLoaded runs later, from the async callback.
		currentCourseId = thisRowTag.getCourseId();
		this.loadBattlePack(packId);
	}
	
	protected void loadBattlePack(String packId) {
		if(!loading) {
			if(!this.internetConnection()) {
				super.showOKDialog(getString(R.string.youNeedAConnectionToDoThis));
			} else {
				ViewerCBTask cbt = new ViewerCBTask() {
					@Override
					public void loaded(ViewerAPIResult r) {
						// Every callback clears loading so that a later tap can load again.
						loading = false;
						if(r.isSuccess()) {
							packLoaded(r);
						} else {
							packLoadFailed();
						}
					}

					@Override
					public void closed(ViewerAPIResult r) {
						loading = false;
					}

					@Override
					public void disconnected() {
						loading = false;
						packLoadFailed();
					}	
				};
				ViewerAPITask task = new ViewerAPITask(api, this, cbt);
				// Set before execute, so a second tap during the request is rejected.
				loading = true;
				super.showProgressDialog(R.string.loadingMessage);
				task.execute("P0006", packId);
			}
		}
	}
	
	protected void packLoaded(ViewerAPIResult r) {
		// The progress dialog from loadBattlePack is closed even when r is null.
		cancelProgressDialog();
		if(r != null) {
			JsonNode packJson = r.getJson();
			// The pack is built from the response, with its url_resource text as the resource
			// base, and then takes the course id of the tapped duel.
			currentPack = new ViewerPack(thisApplicationContext, packJson, packJson.get("url_resource").getTextValue());
			currentPack.setCourseId(currentCourseId);
			Intent intent = new Intent(this, ViewerChallengeActivity.class);
			startActivity(intent);
		}
	}
	
	protected void packLoadFailed() {
		cancelProgressDialog();
		showOKDialog(getString(R.string.problemLoadingData));
	}
	
	/*
	 * Called when a in play game has been clicked
	 */
	public void inPlayClicked(View v) {
		JsonNode j;
		if(v instanceof TableRow) {
			currentTableRow = (TableRow)v;
			String type;
			String packId;
			try {
				int pos = (Integer)v.getTag();
				// Tag 0 (the first row) asks getGameItem for item 1, and tag 2 asks for 3. A
				// missing or non-Integer tag, or any lookup error, ends the tap with nothing
				// changed.
				j = myGamesInTurn.getGameItem(pos+1);
			} catch(Exception e){ 
				return;
			}
			
			// The row is removed at once, before the detail screen opens, and reloadInPlay makes
			// onResume redraw the list later.
			myGamesInTurnTable.removeView(v);
			
			this.reloadInPlay = true;
			
			Intent intent = new Intent(this, ViewerInPlayDetailActivity.class);
			
			//Attach where in the Duel is
			try {
				
				// number_of_duels_total is read first, so if it or the type is missing, the
				// exception skips both extras and the detail screen opens without them.
				int numberOfDuelsTotal = j.get("number_of_duels_total").getIntValue();
				type = j.get("type").getTextValue();
				// The pack id comes from "id" for a duel and from "pack_id" for a battle_royale,
				// and any other type sends an empty string.
				if("duel".equals(type)) {
					packId=j.get("id").getTextValue();
				} else if("battle_royale".equals(type)) {
					packId=j.get("pack_id").getTextValue();
				} else {
					packId="";
				}
				
				intent.putExtra("packId", packId);
				intent.putExtra("numberOfDuelsTotal", numberOfDuelsTotal);
			} catch(Exception e) {
				;
				// TODO: Toast that there's a problem with this game.
			}
			
			// The detail screen is started even when the extras could not be attached.
			startActivity(intent);
		}
	}
	
	public void onStartGameButton(View v) {
		Intent intent = new Intent(this, ViewerStartGameActivity.class);
		startActivity(intent);
	}
	
	public void onJoinTournamentButton(View v) {
		Intent intent = new Intent(this, ViewerJoinTournamentActivity.class);
		startActivity(intent);
	}

}
