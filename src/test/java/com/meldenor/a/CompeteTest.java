/*
 * Exercises the viewer's compete screens for a logged-in user. These cover the duel lists,
 * starting a timed game, challenging random opponents, Facebook friends or a battle royale,
 * playing received duels and tournaments, and the in-play detail. Most tests start from compete or
 * startAGame and play by clicking choice views found by tag. They then check both the screens'
 * table rows and what the test server's db recorded. The lists fill from background replies, so
 * the tests wait by polling the main looper.
 */
package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerChallengeActivity;
import com.meldenor.a.viewer.ViewerChallengeFriendsActivity;
import com.meldenor.a.viewer.ViewerChallengeSomeoneActivity;
import com.meldenor.a.viewer.ViewerChallengeSummaryActivity;
import com.meldenor.a.viewer.ViewerCompeteActivity;
import com.meldenor.a.viewer.ViewerFacebookConnectActivity;
import com.meldenor.a.viewer.ViewerHomeActivity;
import com.meldenor.a.viewer.ViewerInPlayDetailActivity;
import com.meldenor.a.viewer.ViewerJoinTournamentActivity;
import com.meldenor.a.viewer.ViewerSelectFriendsActivity;
import com.meldenor.a.viewer.ViewerSendChallengeActivity;
import com.meldenor.a.viewer.ViewerStartBattleRoyaleActivity;
import com.meldenor.a.viewer.ViewerStartGameActivity;
import com.meldenor.a.viewer.dataUtils.ViewerFriend;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

public class CompeteTest extends AppTest {

	/**
	 * Logs alice in through the viewer launcher and opens the compete screen from home.
	 */
	private ViewerCompeteActivity compete() throws Exception {
		ViewerHomeActivity home = viewerHome("alice", "alice-pw");
		home.onCompeteButton(null);
		return next(home);
	}

	private static TableLayout table(Activity a, int id) {
		return (TableLayout) a.findViewById(id);
	}

	private static String line(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Answers each question by its choice id; the challenge moves on by itself. */
	private static ViewerChallengeSummaryActivity play(Activity challenge, String... choices) throws Exception {
		for (String choice : choices) {
			waitFor(() -> challenge.findViewById(R.id.itemViewHolder).findViewWithTag(choice) != null);
			challenge.findViewById(R.id.itemViewHolder).findViewWithTag(choice).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		return next(challenge);
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Plays the timed test pack from Start a game and returns its summary. */
	private ViewerChallengeSummaryActivity startAGame(ViewerCompeteActivity compete) throws Exception {
		compete.onStartGameButton(null);
		ViewerStartGameActivity start = next(compete);
		assertEquals("file:///android_asset/start_game.html", shadowOf((android.webkit.WebView) start.findViewById(R.id.startGameWebview)).getLastLoadedUrl());
		// Two pack rows are expected; the first must be the Timed test pack, which is then tapped.
		waitFor(() -> table(start, R.id.packSelectTable).getChildCount() == 2);
		assertEquals("Timed test", line(table(start, R.id.packSelectTable).getChildAt(0), R.id.pack_select_text1));
		table(start, R.id.packSelectTable).getChildAt(0).performClick();
		ViewerChallengeActivity challenge = next(start);
		// The two questions are answered with the choice tags t1_0 and then t2_1.
		ViewerChallengeSummaryActivity summary = play(challenge, "t1_0", "t2_1");
		// The result is saved in the background, so the summary is returned only once the current
		// pack has its user pack id from the server.
		waitFor(() -> MeldenorViewerActivity.currentPack.getUserPackId() != null);
		return summary;
	}

	private static ViewerChallengeSomeoneActivity challengeSomeone(ViewerChallengeSummaryActivity summary) throws Exception {
		// Row 2 of the summary table opens the challenge-someone screen.
		table(summary, R.id.packSummarySummaryTable).getChildAt(2).performClick();
		return next(summary);
	}

	@Test
	public void competeListsMyTurnTheirTurnAndHistory() throws Exception {
		ViewerCompeteActivity compete = compete();
		// The test waits on the history table, then checks the other two tables at once.
		waitFor(() -> table(compete, R.id.battleHistoryTable).getChildCount() == 2);
		TableLayout mine = table(compete, R.id.battleYourTurnTable);
		assertEquals(2, mine.getChildCount());
		assertEquals("World capitals - Timed test", line(mine.getChildAt(0), R.id.duel_table_row_text1));
		// Your-turn holds one duel row plus a final row inviting the user to join a tournament.
		assertEquals(compete.getString(R.string.clickHereToJoinATournament), line(mine.getChildAt(1), R.id.duel_table_row_text1));
		assertEquals(1, table(compete, R.id.battleTheirTurnTable).getChildCount());
		assertTrue(line(table(compete, R.id.battleHistoryTable).getChildAt(0), R.id.duel_table_row_text2).startsWith("You beat Carol"));

		// the pack of the duel is stored once, and not fetched again on the next visit
		waitFor(() -> java.util.Arrays.asList(context().fileList()).contains("p2.json"));
		((ObjectNode) server.db.get("packs").get("p2")).put("rev", 2);
		// The server's copy of p2 is bumped to rev 2 and the cached my-turn list is removed, so
		// the next visit fetches duels again. p2.json must still hold rev 1 afterwards, which
		// shows the pack was not fetched again.
		context().deleteFile("duelsMyTurn:alice.json");
		ViewerCompeteActivity again = launch(ViewerCompeteActivity.class);
		waitFor(() -> table(again, R.id.battleYourTurnTable).getChildCount() == 2);
		// Waits for all background tasks to end and then runs their main-thread results, so any
		// late pack download is written before the check.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ViewerJsonUtils.loadJsonFile("p2.json", context()).get("rev").getIntValue());
	}

	@Test
	public void startAGameListensForShakesOnlyWhileItShows() throws Exception {
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer so the start screen has a sensor to register with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ViewerCompeteActivity compete = compete();
		compete.onStartGameButton(null);
		// nextScreen keeps the controller, so the test can pause and resume the screen and watch
		// the listener come and go.
		ActivityController<ViewerStartGameActivity> start = nextScreen(compete);
		assertTrue(shadowOf(sensors).hasListener(start.get()));
		start.pause();
		assertFalse(shadowOf(sensors).hasListener(start.get()));
		start.resume();
		assertTrue(shadowOf(sensors).hasListener(start.get()));
	}

	@Test
	public void startAGamePlaysTheTimedChallengeAndScores() throws Exception {
		ViewerChallengeSummaryActivity summary = startAGame(compete());
		assertTrue(MeldenorViewerActivity.currentPack.getPoints() > 0);
		TableLayout rows = table(summary, R.id.packSummarySummaryTable);
		// There are four summary rows; row 1 names the points, and tapping row 3 adds the course.
		assertEquals(4, rows.getChildCount());
		assertTrue(line(rows.getChildAt(1), R.id.pack_summary_table_row_text).contains(MeldenorViewerActivity.currentPack.getPoints() + " points"));
		// The last result stored on the server must carry the same points as the pack on the
		// device.
		assertEquals((long) MeldenorViewerActivity.currentPack.getPoints(), server.db.get("results").get(server.db.get("results").size() - 1).get("points").getLongValue());
		rows.getChildAt(3).performClick();
		waitFor(() -> "Course added".equals(dialog()));
	}

	@Test
	public void challengeRandomOpponentsWithAStakeTheBalanceCovers() throws Exception {
		ViewerChallengeSummaryActivity summary = startAGame(compete());
		ViewerChallengeSomeoneActivity someone = challengeSomeone(summary);
		// Row 0 of challenge-someone leads to the random opponents screen.
		table(someone, R.id.challengeSomeoneTable).getChildAt(0).performClick();
		ViewerSendChallengeActivity send = next(someone);
		((Spinner) send.findViewById(R.id.sendChallengeNoShellsSpinner)).setSelection(3);
		// Each spinner change posts its selection callback, so the looper is idled before the
		// labels are read.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) send.findViewById(R.id.sendChallengeNoPeopleSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Shell position 3 gives a 50-shell stake and people position 2 gives 10 people, which the
		// insufficient-shells dialog then rejects.
		assertEquals("50 shells", text(send, R.id.sendChallengeStake));
		assertEquals("10 people", text(send, R.id.sendChallengeNoPeople));
		click(send, R.id.sendChallengeButton);
		assertEquals(send.getString(R.string.insufficientShells), dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		MeldenorViewerActivity.okDialogIsShowing = false;
		((Spinner) send.findViewById(R.id.sendChallengeNoShellsSpinner)).setSelection(1);
		((Spinner) send.findViewById(R.id.sendChallengeNoPeopleSpinner)).setSelection(0);
		// Positions 1 and 0 give a 10-shell stake for one person, which the balance covers.
		shadowOf(Looper.getMainLooper()).idle();
		int before = server.userBy("username", "alice").get("shells").getIntValue();
		click(send, R.id.sendChallengeButton);
		waitFor(() -> send.getString(R.string.challengeSent).equals(dialog()));
		// The stake is taken off both the server's record and the shared user on the device.
		assertEquals(before - 10, server.userBy("username", "alice").get("shells").getIntValue());
		assertEquals("" + (before - 10), MeldenorViewerActivity.user.getShells());
	}

	@Test
	public void challengeFacebookFriends() throws Exception {
		ViewerCompeteActivity compete = compete();
		// The connect screen is launched first, and challenge-someone is then expected to show
		// three rows, the third for Facebook friends.
		launch(ViewerFacebookConnectActivity.class);
		ViewerChallengeSummaryActivity summary = startAGame(compete);
		ViewerChallengeSomeoneActivity someone = challengeSomeone(summary);
		waitFor(() -> table(someone, R.id.challengeSomeoneTable).getChildCount() == 3);
		table(someone, R.id.challengeSomeoneTable).getChildAt(2).performClick();
		ViewerSelectFriendsActivity select = next(someone);
		assertEquals(2, select.getListAdapter().getCount());
		// a row recycled for a friend whose picture is not kept shows no other friend's picture
		String bobsPicture = MeldenorViewerActivity.externalStorageDirectory + "/qp1051/" + ((ViewerFriend) select.getListAdapter().getItem(0)).getPictureId();
		// Waits until the first friend's picture is on external storage before building a row from
		// it.
		waitFor(() -> new java.io.File(bobsPicture).isFile());
		View bob = row(select, 0);
		// The second friend's picture is deleted, and the first row is then passed back as
		// convertView for position 1; its icon must come out empty.
		new java.io.File(MeldenorViewerActivity.externalStorageDirectory + "/qp1051/" + ((ViewerFriend) select.getListAdapter().getItem(1)).getPictureId()).delete();
		assertNull(((ImageView) select.getListAdapter().getView(1, bob, select.getListView()).findViewById(R.id.friendIcon)).getDrawable());
		View carol = row(select, 1);
		assertEquals("Carol", line(carol, R.id.friendName));
		// Tapping the row selects this friend.
		carol.performClick();
		select.onChallengeButton(null);
		ViewerChallengeFriendsActivity send = next(select);
		((Spinner) send.findViewById(R.id.sendChallengeNoShellsSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// With one friend selected, the people count reads 1.
		assertEquals("1", text(send, R.id.sendChallengeNoPeople));
		click(send, R.id.sendChallengeButton);
		waitFor(() -> send.getString(R.string.challengeSent).equals(dialog()));
		// The new duel is the fifth db entry, against user id 3, with the 30-shell stake from
		// spinner position 2.
		assertEquals("3", server.db.get("duels").get(4).get("opponent").getTextValue());
		assertEquals(30, server.db.get("duels").get(4).get("stake").getIntValue());
	}

	@Test
	public void startABattleRoyaleOthersCanJoin() throws Exception {
		ViewerChallengeSummaryActivity summary = startAGame(compete());
		ViewerChallengeSomeoneActivity someone = challengeSomeone(summary);
		table(someone, R.id.challengeSomeoneTable).getChildAt(1).performClick();
		ViewerStartBattleRoyaleActivity battle = next(someone);
		battle.onStartBattleRoyaleButton(null);
		waitFor(() -> battle.getString(R.string.battleRoyaleStarted).equals(dialog()));
		// The battle royale is stored as the second entry, for p2, the pack of the timed game.
		assertEquals("p2", server.db.get("battle_royales").get(1).get("pack_id").getTextValue());
	}

	@Test
	public void playAReceivedDuelSettlesIt() throws Exception {
		ViewerCompeteActivity compete = compete();
		waitFor(() -> table(compete, R.id.battleYourTurnTable).getChildCount() == 2);
		// Row 0 of your-turn is the received duel.
		table(compete, R.id.battleYourTurnTable).getChildAt(0).performClick();
		ViewerChallengeActivity challenge = next(compete);
		// The challenge screen must open with no dialog showing over it.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		play(challenge, "t1_0", "t2_1");
		// Playing settles the duel on the server, with status done and challenger_points set to
		// 4000 for these two answers.
		waitFor(() -> "done".equals(server.db.get("duels").get(0).get("status").getTextValue()));
		assertEquals(4000, server.db.get("duels").get(0).get("challenger_points").getLongValue());
	}

	@Test
	public void joinATournamentPlaysItsPack() throws Exception {
		// a tournament whose pack has left every course comes first; no row can be built for it
		ObjectNode gone = ((ArrayNode) server.db.get("battle_royales")).insertObject(0);
		// The inserted entry maps user id 2 to 100 points. Only the real tournament may yield a
		// row, so the table must hold exactly one.
		gone.put("pack_id", "gone");
		gone.put("status", "open");
		gone.putObject("players").put("2", 100);
		ViewerCompeteActivity compete = compete();
		compete.onJoinTournamentButton(null);
		ViewerJoinTournamentActivity join = next(compete);
		waitFor(() -> table(join, R.id.joinTournamentTable).getChildCount() == 1);
		View tournament = table(join, R.id.joinTournamentTable).getChildAt(0);
		// The entry fee of 10 and the top score of 900 come from the remaining tournament.
		assertEquals("Entry fee: 10 Highest points: 900", line(tournament, R.id.join_tournament_text2));
		tournament.performClick();
		ViewerChallengeActivity challenge = next(join);
		play(challenge, "x2000_0");
		// The insert moved the real tournament to index 1, and user id 1 must now be among its
		// players.
		waitFor(() -> server.db.get("battle_royales").get(1).get("players").has("1"));
	}

	@Test
	public void aTournamentsCourseCanBeAddedAndTheirTurnNamesItsLeader() throws Exception {
		// Here the player is carol, who appears as id 3 in the players map.
		ViewerHomeActivity home = viewerHome("carol", "carol-pw");
		home.onCompeteButton(null);
		ViewerCompeteActivity compete = next(home);
		compete.onJoinTournamentButton(null);
		ViewerJoinTournamentActivity join = next(compete);
		waitFor(() -> table(join, R.id.joinTournamentTable).getChildCount() == 1);
		table(join, R.id.joinTournamentTable).getChildAt(0).performClick();
		ViewerChallengeSummaryActivity summary = play(next(join), "x2000_1");
		// The add-course row is found by its tag rather than by its position.
		table(summary, R.id.packSummarySummaryTable).findViewWithTag("addCourse").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Course added".equals(dialog()));
		// Course 2000, the course of the tournament's pack, must now be among carol's courses on
		// the server.
		assertTrue(server.userBy("username", "carol").get("courses").toString().contains("\"2000\""));
		waitFor(() -> server.db.get("battle_royales").get(0).get("players").has("3"));
		home.onCompeteButton(null);
		ViewerCompeteActivity again = next(home);
		waitFor(() -> table(again, R.id.battleTheirTurnTable).getChildCount() == 1);
		// Carol's their-turn row names the current leader with their score, and the prize.
		assertEquals("Bob is winning (900) prize 10 shells", line(table(again, R.id.battleTheirTurnTable).getChildAt(0), R.id.duel_table_row_text2));
	}

	@Test
	public void inPlayDetailShowsSettledDuelsAndThoseWaiting() throws Exception {
		ViewerHomeActivity home = viewerHome("alice", "alice-pw");
		home.onCompeteButton(null);
		ActivityController<ViewerCompeteActivity> screen = nextScreen(home);
		ViewerCompeteActivity compete = screen.get();
		waitFor(() -> table(compete, R.id.battleTheirTurnTable).getChildCount() == 1);
		View sent = table(compete, R.id.battleTheirTurnTable).getChildAt(0);
		// The sent game shows that 1 of its 2 opponents has completed it.
		assertEquals("1/2 " + compete.getString(R.string.haveCompletedTheChallenge), line(sent, R.id.duel_table_row_text2));
		sent.performClick();
		ViewerInPlayDetailActivity detail = next(compete);
		waitFor(() -> table(detail, R.id.inPlayDetailTable2).getChildCount() == 2);
		TableLayout duels = table(detail, R.id.inPlayDetailTable2);
		assertEquals("You won by 200 points", line(duels.getChildAt(0), R.id.in_play_detail_text1));
		assertEquals("Waiting for 1 opponent to accept the challenge", line(duels.getChildAt(1), R.id.in_play_detail_text1));

		// carol plays the last duel meanwhile: back on compete, the game has left the list
		ObjectNode last = (ObjectNode) server.db.get("duels").get(3);
		// Duel 3 is settled directly in the server db, 700 points against 400, without any screen.
		last.put("status", "done");
		last.put("challenger_points", 700);
		last.put("opponent_points", 400);
		// Runs the full stop and restart cycle on the same compete instance, and its reload must
		// drop the now finished game from their-turn.
		screen.pause().stop().restart().start().resume();
		waitFor(() -> table(compete, R.id.battleTheirTurnTable).getChildCount() == 0);
	}
}
