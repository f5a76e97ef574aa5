/*
 * Robolectric tests that drive the quiz app and the viewer through their screens: pack list,
 * instructions, pack player, summaries, answer review, leaderboard and pack purchase. A chain of
 * helpers goes to the home screen and taps Start. It then waits for the list adapter and taps a
 * pack row, downloading the pack's data first when needed. Finally it passes the instructions
 * screen and waits until the page counter has text. Each test answers items by clicking views
 * found by tag or by a recursive view search, then checks the screens and the records the server
 * keeps. The main looper is advanced explicitly, so question timers and elapsed time are
 * deterministic.
 */
package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.VideoView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SinglePackActivity;
import com.meldenor.a.qp1051.SinglePackSelectActivity;
import com.meldenor.a.qp1051.SinglePackSummaryActivity;
import com.meldenor.a.qp1051.SinglePackReviewAnswerActivity;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerLeaderBoardActivity;
import com.meldenor.a.viewer.ViewerMyCoursesActivity;
import com.meldenor.a.viewer.ViewerPackInstructionsActivity;
import com.meldenor.a.viewer.ViewerPackSelectActivity;
import com.meldenor.a.viewer.ViewerPackSummaryActivity;
import com.meldenor.a.viewer.ViewerVideoPlayerActivity;
import com.meldenor.a.viewer.jsonObjects.LeaderBoardItem;
import com.meldenor.a.viewer.layoutUtils.MeldenorImageLayout;
import com.meldenor.a.viewer.layoutUtils.ViewerAudioLayout;
import com.meldenor.a.viewer.layoutUtils.ViewerVideoLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PackTest extends AppTest {

	/**
	 * Returns only the activity; tests that must recreate the screen call packListScreen to keep
	 * its controller.
	 */
	private SinglePackSelectActivity packList() throws Exception {
		return packListScreen().get();
	}

	/**
	 * The packs load asynchronously, so the list has no adapter until they arrive; the controller
	 * is returned so a caller can recreate the activity.
	 */
	private ActivityController<SinglePackSelectActivity> packListScreen() throws Exception {
		SingleHomeActivity home = singleHome();
		click(home, R.id.btnStart);
		ActivityController<SinglePackSelectActivity> screen = nextScreen(home);
		waitFor(() -> screen.get().getListView().getAdapter() != null);
		return screen;
	}

	/** Taps a pack row; a pack without full data is fetched first and then tapped again. */
	private Activity openPack(SinglePackSelectActivity list, int row) throws Exception {
		// The pack id is read before the click so its download can be recognised by the file it
		// writes, named after the id plus .json.
		String id = ((com.meldenor.a.viewer.jsonObjects.ViewerPack) list.getListAdapter().getItem(row)).getId();
		shadowOf(list.getListView()).performItemClick(row);
		// When the first tap starts no activity, the pack's data is still being fetched; the test
		// waits for its file among the app's private files and taps again.
		if (shadowOf(list).peekNextStartedActivity() == null) {
			waitFor(() -> Arrays.asList(context().fileList()).contains(id + ".json"));
			shadowOf(list.getListView()).performItemClick(row);
		}
		Activity instructions = next(list);
		instructions.findViewById(R.id.packIcon);
		((com.meldenor.a.viewer.ViewerPackInstructionsActivity) instructions).onStartButton(null);
		Activity pack = next(instructions);
		// Waiting until the page counter has text keeps the following clicks from reaching an item
		// that is not shown yet.
		waitFor(() -> text(pack, R.id.textPage).length() > 0);
		return pack;
	}

	/**
	 * Depth-first pre-order search: the root is tested before its children, and children are
	 * visited in index order, so the first match in layout order wins. Views that are not
	 * ViewGroups end the recursion, and the result is null when nothing matches.
	 */
	static View find(View root, Predicate<View> p) {
		if (p.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), p);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * All lookups for the current item are limited to this holder view.
	 */
	private static View item(Activity a) {
		return a.findViewById(R.id.itemViewHolder);
	}

	/**
	 * A choice view carries its choice id, such as q1_0, as its tag; an unknown id gives null and
	 * fails at performClick.
	 */
	private static void answer(Activity pack, String choiceId) {
		item(pack).findViewWithTag(choiceId).performClick();
	}

	/**
	 * Presses the positive button of the most recently shown alert dialog, such as the finish or
	 * purchase confirmation.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Answers the timed test pack's two questions, finishes it and opens its summary. */
	private static <T extends Activity> T finishTimedTest(Activity pack, String firstChoice) throws Exception {
		// The second answer is always t2_1, so only the first choice varies. The generic return
		// type lets callers take either the single-app or the viewer summary without a cast.
		answer(pack, firstChoice);
		click(pack, R.id.nextBtn);
		answer(pack, "t2_1");
		click(pack, R.id.finishBtn);
		confirm();
		return next(pack);
	}

	/**
	 * Plays the first pack through a choice question, a question answered by tapping an image, a
	 * lesson with audio and video, a typed answer, a last choice question and a survey. It then
	 * checks the summary, the stored result, the review and both app-offer dialogs.
	 */
	@Test
	public void playEveryKindOfItemAndSeeTheSummary() throws Exception {
		SinglePackSelectActivity list = packList();
		// The result count is taken before playing, so the new record is found at this index
		// later.
		int results = server.db.get("results").size();
		Activity pack = openPack(list, 0);
		assertTrue(pack instanceof SinglePackActivity);
		// The pack's video is expected to have been downloaded to external storage at this exact
		// size in bytes.
		assertEquals(1713, new File(MeldenorViewerActivity.externalStorageDirectory + "/qp1051/vid_globe.mp4").length());
		assertEquals("Question 1 of 4", text(pack, R.id.textPage));
		answer(pack, "q1_0");
		click(pack, R.id.nextBtn);
		// Tapping the image layout answers the second question; the review at the end expects q2_0
		// as the picked choice.
		find(item(pack), v -> v instanceof MeldenorImageLayout).performClick();
		click(pack, R.id.nextBtn);
		View sound = find(find(item(pack), v -> v instanceof ViewerAudioLayout), v -> v.getId() == R.id.mediaLayoutPlayButton);
		// ShadowMediaPlayer plays a data source only after media info is registered for it; the
		// source comes from the play button's tag, with a 300 ms duration and no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) sound.getTag()), new ShadowMediaPlayer.MediaInfo(300, 0));
		sound.performClick();
		// The player is a private field of MeldenorViewerActivity, read by reflection; pressing
		// stop must set it back to null.
		Field player = MeldenorViewerActivity.class.getDeclaredField("player");
		player.setAccessible(true);
		assertTrue(((MediaPlayer) player.get(pack)).isPlaying());
		find(item(pack), v -> v.getId() == R.id.mediaLayoutStopButton).performClick();
		assertNull(player.get(pack));
		View video = find(item(pack), v -> v instanceof ViewerVideoLayout);
		find(video, v -> v.getId() == R.id.mediaLayoutPlayButton).performClick();
		// Playing the video opens the separate full-screen player activity instead of playing
		// inside the item.
		assertEquals(ViewerVideoPlayerActivity.class.getName(), nextClass(pack));
		click(pack, R.id.nextBtn);
		// the question after the lesson is timed again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Key events for the text, spaces included, come from the virtual keyboard map and are
		// sent one by one as typing; the stored answer keeps the spaces.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(" rome ".toCharArray())) {
			pack.findViewById(R.id.myEditText).dispatchKeyEvent(key);
		}
		click(pack, R.id.myButton);
		click(pack, R.id.nextBtn);
		answer(pack, "q4_1");
		click(pack, R.id.nextBtn);
		// The survey starts from its own button after the last question and has its own page
		// counter.
		click(pack, R.id.startSurveyButton);
		assertEquals("Survey 1 of 1", text(pack, R.id.textPage));
		find(item(pack), v -> v instanceof TextView && "Yes".equals(((TextView) v).getText().toString())).performClick();
		click(pack, R.id.finishBtn);
		confirm();
		SinglePackSummaryActivity summary = next(pack);
		// 75% means three of the four questions scored; the results table holds four rows, one per
		// question.
		assertEquals("Results (75%)", text(summary, R.id.packSummaryResultsTableHeader));
		assertEquals(4, ((TableLayout) summary.findViewById(R.id.packSummaryResultsTable)).getChildCount());
		assertEquals("Thanks for playing!", text(summary, R.id.packSummaryMessageText));
		// The summary offers the full app in an alert dialog as soon as it opens.
		assertEquals(summary.getString(R.string.getTheMeldenorAppDialogText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The result is sent asynchronously, so the test waits until the server's list has grown
		// by exactly one.
		waitFor(() -> server.db.get("results").size() == results + 1);
		assertEquals(75, server.db.get("results").get(results).get("score").getIntValue());
		assertEquals(5, server.db.get("results").get(results).get("time_taken").getLongValue());
		// The typed answer is stored as a JSON array holding the raw text, surrounding spaces
		// included.
		assertEquals("[\" rome \"]", server.db.get("results").get(results).get("answers").get(2).get("selected_answer").toString());
		((TableLayout) summary.findViewById(R.id.packSummaryResultsTable)).getChildAt(1).performClick();
		// Clicking the second row of the results table opens the review of the second question.
		SinglePackReviewAnswerActivity review = next(summary);
		assertTrue(review.findViewById(R.id.questionReviewHolder).findViewWithTag("q2_0").isSelected());
		// "No thanks" on the summary's offer makes home offer the app next time
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the dialog's negative-button handling before home is launched again.
		shadowOf(Looper.getMainLooper()).idle();
		SingleHomeActivity home = launch(SingleHomeActivity.class);
		assertEquals(home.getString(R.string.downloadMeldenorAppNow), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		// Confirming the offer starts an intent whose data is the viewer download link.
		assertEquals(home.getString(R.string.getViewerUrl), shadowOf(home).getNextStartedActivity().getDataString());
	}

	/**
	 * Plays the timed pack, letting 5 seconds pass before answering. It checks that those seconds
	 * appear as time_taken, feed the points, and that the finished pack then shows as complete.
	 */
	@Test
	public void timeIsCountedOnceTheSummaryShowsThePointsSentAndAFinishedPackIsComplete() throws Exception {
		Activity pack = openPack(packList(), 1);
		// Counted here, the size gives the index of this pack's result.
		int results = server.db.get("results").size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		SinglePackSummaryActivity summary = finishTimedTest(pack, "t1_0");
		waitFor(() -> server.db.get("results").size() == results + 1);
		JsonNode sent = server.db.get("results").get(results);
		assertEquals(5, sent.get("time_taken").getLongValue());
		// Points are 100 times the sum of 80% of the score and a 20-point time bonus scaled by the
		// seconds left out of ten. With integer steps, a score of 50 and 5 seconds give 100 * (40
		// + 10) = 5000.
		assertEquals(100 * (sent.get("score").getIntValue() * 80 / 100 + 20 * (10 - 5) / 10), sent.get("points").getLongValue());
		String row = ((TextView) ((TableLayout) summary.findViewById(R.id.packSummarySummaryTable)).getChildAt(0).findViewById(R.id.pack_summary_table_row_text)).getText().toString();
		// The leading space keeps a longer number ending in the same digits from matching.
		assertTrue(row.contains(" " + sent.get("points").getLongValue() + " points"));
		// A newly launched list reads progress again; the progress button switches the rows to
		// show it.
		SinglePackSelectActivity again = launch(SinglePackSelectActivity.class);
		again.onProgressButton(null);
		assertEquals("100% complete", ((TextView) row(again, 1).findViewById(R.id.packSubMessageLeftText)).getText().toString());
	}

	/**
	 * Checks the three rows of the list and the timed pack's title, mode and per-question time,
	 * then its progress before it has been played.
	 */
	@Test
	public void packListShowsModeLockAndProgress() throws Exception {
		SinglePackSelectActivity list = packList();
		assertEquals(3, list.getListAdapter().getCount());
		View test = row(list, 1);
		assertEquals("Timed test", ((TextView) test.findViewById(R.id.packTitle)).getText().toString());
		assertEquals("test mode", ((TextView) test.findViewById(R.id.packModeText)).getText().toString());
		assertEquals("20 seconds per question", ((TextView) test.findViewById(R.id.packSubMessageRightText)).getText().toString());
		// After the progress button, the left sub-message shows each pack's progress.
		list.onProgressButton(null);
		assertEquals("Not started", ((TextView) row(list, 1).findViewById(R.id.packSubMessageLeftText)).getText().toString());
	}

	/**
	 * The locked third pack costs 50 Q-cash. With 10 the purchase is refused; with 80 it succeeds
	 * and leaves 30. The unlock then survives both a recreated screen and a new launch.
	 */
	@Test
	public void buyALockedPackWithQCashOrBeToldWhyNot() throws Exception {
		ActivityController<SinglePackSelectActivity> screen = packListScreen();
		// The balance is set on the server before the tap, so the purchase request sees it.
		server.userBy("username", "alice").put("cash", 10);
		shadowOf(screen.get().getListView()).performItemClick(2);
		assertEquals("Buy this pack for 50 Q-cash?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// The purchase answer arrives asynchronously and shows as a new message dialog.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("The purchase failed:not enough Q-cash"));
		// the screen turns while the refusal shows; the new one still tells what follows
		SinglePackSelectActivity list = screen.recreate().get();
		waitFor(() -> list.getListAdapter() != null);

		server.userBy("username", "alice").put("cash", 80);
		shadowOf(list.getListView()).performItemClick(2);
		confirm();
		// 80 minus the price of 50 leaves 30, checked in the dialog, in the list item and on the
		// server.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Pack bought. Q-cash left: 30"));
		assertTrue(((com.meldenor.a.viewer.jsonObjects.ViewerPack) list.getListAdapter().getItem(2)).isUnlocked());
		assertEquals(30, server.userBy("username", "alice").get("cash").getIntValue());
		// home, then the packs again: still unlocked
		SinglePackSelectActivity again = launch(SinglePackSelectActivity.class);
		// The new list loads its packs again, so the unlock must come from saved state and not
		// from the old adapter.
		assertTrue(((com.meldenor.a.viewer.jsonObjects.ViewerPack) again.getListAdapter().getItem(2)).isUnlocked());
	}

	/**
	 * Plays the timed pack in the viewer app and checks that the test user's leaderboard entry
	 * holds the same points as the summary row.
	 */
	@Test
	public void leaderBoardShowsThePointsOfTheSummary() throws Exception {
		ViewerMyCoursesActivity courses = viewerMyCourses("alice", "alice-pw");
		row(courses, 0).performClick();
		ViewerPackSelectActivity list = next(courses);
		waitFor(() -> list.getListAdapter() != null);
		shadowOf(list.getListView()).performItemClick(1);
		// The first tap fetches the second pack and saves it as p2.json; the second tap opens its
		// instructions.
		waitFor(() -> Arrays.asList(context().fileList()).contains("p2.json"));
		shadowOf(list.getListView()).performItemClick(1);
		ViewerPackInstructionsActivity instructions = next(list);
		assertEquals("Answer before the time runs out.", text(instructions, R.id.messageFromHolderTextView));
		instructions.onStartButton(null);
		ViewerPackSummaryActivity summary = finishTimedTest(next(instructions), "t1_0");
		TableLayout table = (TableLayout) summary.findViewById(R.id.packSummarySummaryTable);
		String row = ((TextView) table.getChildAt(0).findViewById(R.id.pack_summary_table_row_text)).getText().toString();
		// Keeps only the number after "scored"; if the pattern does not match, the whole row text
		// is kept and the comparison fails.
		String points = row.replaceAll(".*scored (\\d+) points.*", "$1");
		table.getChildAt(0).performClick();
		ViewerLeaderBoardActivity board = next(summary);
		waitFor(() -> board.getListAdapter() != null);
		LeaderBoardItem mine = null;
		// Header rows are skipped, and a later row for the same user replaces an earlier one; with
		// no entry, mine stays null and get_Score throws.
		for (int i = 0; i < board.getListAdapter().getCount(); i++) {
			LeaderBoardItem item = (LeaderBoardItem) board.getListAdapter().getItem(i);
			if (!item.is_header() && "alice".equals(item.get_userName())) {
				mine = item;
			}
		}
		assertEquals(points, mine.get_Score());
	}

	/**
	 * Marking the second choice of the timed pack's first question as correct gives that question
	 * two right answers, so picking the second choice must not clear the first.
	 */
	@Test
	public void bothPicksOfAQuestionWithTwoRightAnswersShowAsPicked() throws Exception {
		((ObjectNode) server.db.get("packs").get("p2").get("items").get(0).get("answer").get("choices").get(1)).put("correct", true);
		Activity pack = openPack(packList(), 1);
		answer(pack, "t1_0");
		answer(pack, "t1_1");
		assertTrue(item(pack).findViewWithTag("t1_0").isSelected());
		assertTrue(item(pack).findViewWithTag("t1_1").isSelected());
	}

	@Test
	public void reviewShowsTheQuestionAsAnswered() throws Exception {
		// Finishing with t1_1 and opening the first results row checks that the review shows the
		// first question's text with that choice picked.
		SinglePackSummaryActivity summary = finishTimedTest(openPack(packList(), 1), "t1_1");
		((TableLayout) summary.findViewById(R.id.packSummaryResultsTable)).getChildAt(0).performClick();
		SinglePackReviewAnswerActivity review = next(summary);
		// The question's view is the first child of the review holder.
		View question = ((ViewGroup) review.findViewById(R.id.questionReviewHolder)).getChildAt(0);
		assertNotNull(find(question, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("What is the capital of Japan?")));
		assertTrue(question.findViewWithTag("t1_1").isSelected());
	}

	/**
	 * Each timed question allows 20 seconds. Idling 21 seconds moves to question 2, and another 21
	 * ends the pack with the out-of-time dialog, whose confirmation opens the summary.
	 */
	@Test
	public void timersMoveOnAndEndThePack() throws Exception {
		Activity pack = openPack(packList(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("Question 2 of 2", text(pack, R.id.textPage));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(pack.getString(R.string.packOutOfTimeMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertTrue(next(pack) instanceof SinglePackSummaryActivity);
	}

	/**
	 * Builds the video player directly with a path extra and checks that it starts playing and
	 * finishes when playback ends.
	 */
	@Test
	public void videoPlaysAndClosesWhenItEnds() {
		Intent intent = new Intent(context(), ViewerVideoPlayerActivity.class).putExtra("path", "/sdcard/qp1051/vid_globe.mp4");
		ViewerVideoPlayerActivity player = Robolectric.buildActivity(ViewerVideoPlayerActivity.class, intent).setup().get();
		VideoView surface = (VideoView) player.findViewById(R.id.surface);
		assertEquals("/sdcard/qp1051/vid_globe.mp4", shadowOf(surface).getVideoPath());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(surface).getCurrentVideoState());
		// Calling the registered completion listener simulates playback reaching its end.
		shadowOf(surface).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}
}
