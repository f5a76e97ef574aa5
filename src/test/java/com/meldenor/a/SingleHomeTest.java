/*
 * Robolectric tests of the single-course home screen and the screens it opens: options, news,
 * promotions, sharing and the Twitter connection. Most start from singleHome and inspect the next
 * activity or intent the screen starts. The blink test holds the course refresh's async task in a
 * list to run it at a chosen moment, and samples the news line in 100 ms looper steps. The Twitter
 * tests reach the server over real HTTP for the OAuth callback and check the token saved in shared
 * preferences.
 */
package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SingleNewsActivity;
import com.meldenor.a.qp1051.SingleOptionsActivity;
import com.meldenor.a.qp1051.SinglePromoActivity;
import com.meldenor.a.qp1051.SingleShareActivity;
import com.meldenor.a.qp1051.SingleTwitterActivity;
import com.meldenor.a.qp1051.SingleTwitterConnectActivity;
import com.meldenor.a.qp1051.Startup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SingleHomeTest extends AppTest {

	/**
	 * The home shows the logo and four sub-menu entries; the menu opens options and the footer
	 * opens the viewer link.
	 */
	@Test
	public void homeRefreshesTheCourseAndShowsLogoNewsAndSubMenu() throws Exception {
		SingleHomeActivity home = singleHome();
		assertNotNull(((ImageView) home.findViewById(R.id.holderLogo)).getDrawable());
		assertEquals(4, ((LinearLayout) home.findViewById(R.id.subMenu)).getChildCount());
		shadowOf(home).clickMenuItem(R.id.config);
		assertEquals(SingleOptionsActivity.class.getName(), nextClass(home));
		click(home, R.id.footerBar);
		assertEquals(Uri.parse(home.getString(R.string.getViewerUrl)), shadowOf(home).getNextStartedActivity().getData());
	}

	@Test
	public void tappingTheNewsShowsIt() throws Exception {
		SingleHomeActivity home = singleHome();
		click(home, R.id.news);
		SingleNewsActivity news = next(home);
		// The news screen's content view is a single TextView holding the title, the author line
		// and the body, separated by newlines.
		String shown = ((TextView) shadowOf(news).getContentView()).getText().toString();
		assertEquals("New pack: Timed test\nQuiz team, 2026-12-01\n\nTry the new timed test pack.", shown);
	}

	@Test
	public void theNewsLineBlinksTheItemThatATapOpens() throws Exception {
		((ObjectNode) server.db.get("courses").get(0).get("news").get(0)).put("title", "Flags quiz out now");
		// With a saved login, Startup goes on to start the home screen.
		saveLogin("alice", "alice-pw");
		Startup start = launch(Startup.class);
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		// the course refresh answers while the line is blank with the bundled course's title
		List<Runnable> refresh = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(refresh::add);
		ActivityController<SingleHomeActivity> screen = Robolectric.buildActivity(SingleHomeActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		SingleHomeActivity home = screen.get();
		// After 100 ms, with the refresh still held, the news line is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("", text(home, R.id.news));
		refresh.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> shown = new HashSet<String>();
		// Forty samples of 100 ms cover four seconds, enough to catch both phases of the blink;
		// the set keeps only the distinct texts.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shown.add(text(home, R.id.news));
		}
		assertEquals(new HashSet<String>(Arrays.asList("", "Flags quiz out now")), shown);
		// away from the screen the line stays still, and back on it it blinks again
		screen.pause();
		// While paused, the samples see a single text; after resume they see both again.
		assertEquals(1, blinks(home).size());
		screen.resume();
		assertEquals(2, blinks(home).size());
		click(home, R.id.news);
		SingleNewsActivity news = next(home);
		assertTrue(((TextView) shadowOf(news).getContentView()).getText().toString().startsWith("Flags quiz out now\n"));
	}

	/**
	 * Samples the news line twenty times at 100 ms steps, two seconds in all, and returns the
	 * distinct texts seen.
	 */
	private static Set<String> blinks(SingleHomeActivity home) {
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shown.add(text(home, R.id.news));
		}
		return shown;
	}

	@Test
	public void promoListsTheAppsAndOpensTheStore() throws Exception {
		SingleHomeActivity home = singleHome();
		((LinearLayout) home.findViewById(R.id.subMenu)).getChildAt(0).performClick();
		// The first sub-menu entry opens the promotions screen.
		SinglePromoActivity promo = next(home);
		LinearLayout rows = (LinearLayout) promo.findViewById(R.id.promos);
		LinearLayout first = (LinearLayout) rows.getChildAt(0);
		assertEquals("Flags quiz", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("downloads: 300", ((TextView) first.getChildAt(1)).getText().toString());
		first.performClick();
		// Tapping a promoted app opens a market URI naming its package.
		assertEquals(Uri.parse("market://details?id=com.example.flags"), shadowOf(promo).getNextStartedActivity().getData());
	}

	@Test
	public void shareSendsTheMessageByTwitterEmailAndFacebook() throws Exception {
		SingleHomeActivity home = singleHome();
		shadowOf(home).clickMenuItem(R.id.share);
		SingleShareActivity share = next(home);
		// The share screen receives its message as an intent extra and passes it unchanged to each
		// channel.
		String message = share.getIntent().getStringExtra("message");
		assertTrue(message.startsWith("I am enjoying World capitals"));
		click(share, R.id.btnTwitter);
		Intent twitter = shadowOf(share).getNextStartedActivity();
		assertEquals(SingleTwitterActivity.class.getName(), twitter.getComponent().getClassName());
		assertEquals(message, twitter.getStringExtra("message"));
		click(share, R.id.btnEmail);
		// Email goes through a chooser, so the send intent is taken out of the chooser's
		// EXTRA_INTENT.
		Intent email = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(message, email.getStringExtra(Intent.EXTRA_TEXT));
		click(share, R.id.btnFacebook);
		Activity connect = next(share);
		// The connect activity's result is delivered back to the share screen by hand, after which
		// a Posted toast confirms the post.
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(connect).getResultIntent());
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectTwitterGetsAnAccessTokenByOAuth() throws Exception {
		ActivityController<SingleTwitterConnectActivity> controller = Robolectric.buildActivity(SingleTwitterConnectActivity.class).setup();
		SingleTwitterConnectActivity connect = controller.get();
		waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
		// the host's browser: Twitter's authorize page answers with the callback
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(connect).getNextStartedActivity().getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertTrue(callback.toString().startsWith(SingleTwitterConnectActivity.CALLBACK_URL));
		// The callback is delivered as a new intent; the connection then completes asynchronously
		// and the activity finishes.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		waitFor(connect::isFinishing);
		assertEquals("tw-alice", context().getSharedPreferences("twitter", Context.MODE_PRIVATE).getString("token", null));
		assertEquals("tw-alice-secret", context().getSharedPreferences("twitter", Context.MODE_PRIVATE).getString("secret", null));
	}

	@Test
	public void tweetPostsTheMessageOrAsksToConnect() throws Exception {
		Intent intent = new Intent(context(), SingleTwitterActivity.class).putExtra("message", "Hello");
		SingleTwitterActivity unconnected = Robolectric.buildActivity(SingleTwitterActivity.class, intent).setup().get();
		// With no stored token, tweeting first opens the connect screen.
		assertEquals(SingleTwitterConnectActivity.class.getName(), nextClass(unconnected));

		// commit writes synchronously, so the next activity reads this token and secret.
		context().getSharedPreferences("twitter", Context.MODE_PRIVATE).edit().putString("token", "tw-bob").putString("secret", "tw-bob-secret").commit();
		SingleTwitterActivity tweet = Robolectric.buildActivity(SingleTwitterActivity.class, intent).setup().get();
		assertEquals("Hello", text(tweet, R.id.editMessage));
		type(tweet, R.id.editMessage, "Hello from the quiz");
		click(tweet, R.id.btnTweet);
		// the post goes out off the UI thread
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// The Posted toast appears only once the post returns; the server then holds the edited
		// text as its first status.
		waitFor(() -> "Posted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Hello from the quiz", server.db.get("twitter").get("statuses").get(0).get("text").getTextValue());
	}
}
