package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SingleLoginActivity;
import com.meldenor.a.qp1051.SingleSignupActivity;
import com.meldenor.a.qp1051.Startup;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerHomeActivity;
import com.meldenor.a.viewer.ViewerLoginActivity;
import com.meldenor.a.viewer.ViewerMyCoursesActivity;
import com.meldenor.a.viewer.ViewerStartupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	@Test
	public void startupWithoutAccountOpensSignUp() throws Exception {
		assertTrue(next(launch(Startup.class)) instanceof SingleSignupActivity);
	}

	@Test
	public void startupWithSavedAccountLogsInAndOpensHome() throws Exception {
		saveLogin("alice", "alice-pw");
		assertTrue(next(launch(Startup.class)) instanceof SingleHomeActivity);
		assertEquals("Alice", MeldenorViewerActivity.user.getDisplayName());
	}

	@Test
	public void viewerStartupWithSavedAccountOpensHome() throws Exception {
		saveLogin("alice", "alice-pw");
		ViewerHomeActivity home = next(launch(ViewerStartupActivity.class));
		waitFor(() -> text(home, R.id.userName).equals("Alice"));
	}

	private static android.app.AlertDialog dialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts with a saved password that was changed elsewhere, and then once more. */
	private static void startWithAStalePassword(Class<? extends Activity> start, Class<? extends Activity> loginScreen) throws Exception {
		saveLogin("alice", "old");
		Activity startScreen = launch(start);
		assertEquals("wrong username or password", shadowOf(dialog()).getMessage().toString());
		assertFalse(MeldenorViewerActivity.viewerProgressDialog.isShowing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(loginScreen.getName(), nextClass(startScreen));
		assertEquals(loginScreen.getName(), nextClass(launch(start)));
	}

	@Test
	public void aStalePasswordShowsTheErrorThenTheLogInScreenOnEveryStart() throws Exception {
		startWithAStalePassword(Startup.class, SingleLoginActivity.class);
		startWithAStalePassword(ViewerStartupActivity.class, ViewerLoginActivity.class);
	}

	@Test
	public void viewerFirstRunShowsTheTopCoursesAndAGuestStaysAGuestAfterARestart() throws Exception {
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		next(launch(ViewerStartupActivity.class));
		assertFalse(MeldenorViewerActivity.viewerProgressDialog.isShowing());
		shadowOf(network).setActiveNetworkInfo(online);

		ViewerHomeActivity home = next(launch(ViewerStartupActivity.class));
		waitFor(() -> ((ViewGroup) home.findViewById(R.id.HomePageBottomScrollViewChild)).getChildCount() > 0);
		assertFalse(MeldenorViewerActivity.viewerProgressDialog.isShowing());
		home.onLearnButton(null);
		ViewerLoginActivity loginScreen = next(home);
		click(loginScreen, R.id.btnSkip);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ViewerMyCoursesActivity.class.getName(), nextClass(loginScreen));

		ViewerHomeActivity restarted = next(launch(ViewerStartupActivity.class));
		restarted.onCompeteButton(null);
		assertEquals(restarted.getString(R.string.needFullAccountToCompete), shadowOf(dialog()).getMessage().toString());
	}
}
