/*
 * Drives the sign-up, login, guest, Facebook and logout flows of both apps through their screens
 * against the test server. It checks what ends up in the private "login" preferences. Each test
 * launches a screen, fills fields by view id, clicks, and follows the started activities with next
 * or nextClass from AppTest.
 */
package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleAgreementActivity;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SingleInboxActivity;
import com.meldenor.a.qp1051.SingleLoginActivity;
import com.meldenor.a.qp1051.SingleOptionsActivity;
import com.meldenor.a.qp1051.SingleSignupActivity;
import com.meldenor.a.qp1051.Startup;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerLoginActivity;
import com.meldenor.a.viewer.ViewerMyCoursesActivity;
import com.meldenor.a.viewer.ViewerSignupActivity;
import com.meldenor.a.viewer.utils.ViewerAPI;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * This is the preferences file holding the saved username, password and flags, read after each
	 * flow to check what was stored.
	 */
	private static SharedPreferences login() {
		return context().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signUpFromStartupAgreesToTermsAndOpensSingleHome() throws Exception {
		// With no saved login, Startup opens the sign-up screen first.
		SingleSignupActivity signup = next(launch(Startup.class));
		type(signup, R.id.editSignupUsername, "dave");
		type(signup, R.id.editSignupPassword, "dave-pw");
		click(signup, R.id.btnSignup);
		SingleAgreementActivity terms = next(signup);
		// The username is already saved by the time the terms screen appears.
		assertEquals("dave", login().getString("username", null));
		assertEquals("file:///android_asset/terms_of_use.html", shadowOf((WebView) terms.findViewById(R.id.termsOfUseWebview)).getLastLoadedUrl());
		click(terms, R.id.btnAgree);
		assertTrue(next(terms) instanceof SingleHomeActivity);
	}

	@Test
	public void signUpWithATakenNameShowsTheServersError() throws Exception {
		ViewerSignupActivity signup = launch(ViewerSignupActivity.class);
		type(signup, R.id.editSignupUsername, "alice");
		type(signup, R.id.editSignupPassword, "x");
		click(signup, R.id.btnSignup);
		// The error text reaches a toast from a background reply, so the test polls instead of
		// asserting once.
		waitFor(() -> "that username is taken".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInOpensHome() throws Exception {
		SingleLoginActivity loginScreen = launch(SingleLoginActivity.class);
		type(loginScreen, R.id.editUsername, "bob");
		type(loginScreen, R.id.editPassword, "bob-pw");
		click(loginScreen, R.id.btnLogin);
		assertTrue(next(loginScreen) instanceof SingleHomeActivity);
		assertEquals("bob-pw", login().getString("password", null));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndForgetsThePassword() throws Exception {
		// An old password is saved first, so the test can see it removed after the failed login.
		saveLogin("alice", "old");
		ViewerLoginActivity loginScreen = launch(ViewerLoginActivity.class);
		type(loginScreen, R.id.editUsername, "alice");
		type(loginScreen, R.id.editPassword, "wrong");
		click(loginScreen, R.id.btnLogin);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("wrong username or password", dialogMessage());
		assertFalse(login().contains("password"));
	}

	@Test
	public void playAsGuestSignsUpAGuestAndOpensMyCourses() throws Exception {
		ViewerLoginActivity loginScreen = launch(ViewerLoginActivity.class);
		click(loginScreen, R.id.btnSkip);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Confirms the guest dialog, and only after that is My Courses expected as the next
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ViewerMyCoursesActivity.class.getName(), nextClass(loginScreen));
		assertTrue(login().getBoolean("guest", false));
		// The guest name saved on the device must exist as a user on the server.
		assertNotNull(server.userBy("username", login().getString("username", null)));
	}

	@Test
	public void facebookConnectLogsInTheFacebookUser() throws Exception {
		SingleLoginActivity loginScreen = launch(SingleLoginActivity.class);
		// Calls the button handler directly instead of clicking a view.
		loginScreen.onFacebookButton(null);
		Activity connect = next(loginScreen);
		// The connect screen finishes itself during setup, and its result intent is then handed to
		// the login screen by hand, as the system would on return.
		assertTrue(connect.isFinishing());
		shadowOf(loginScreen).receiveResult(shadowOf(loginScreen).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(connect).getResultIntent());
		assertTrue(next(loginScreen) instanceof SingleHomeActivity);
		assertEquals("alice", login().getString("username", null));
		assertTrue(login().getBoolean("facebook", false));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFacebookUserIsServedAndLogsInByFacebookOnTheNextStart() throws Exception {
		// Fills the Facebook class's static sessions map by reflection, so a session for id
		// 100200300 exists before any screen starts.
		Field sessions = com.facebook.android.Facebook.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		((Map<String, String>) sessions.get(null)).put("100200300", "fb-100200300"); // the device is signed in to Facebook
		SingleSignupActivity signup = next(launch(Startup.class));
		click(signup, R.id.btnGotoLogin);
		SingleLoginActivity loginScreen = next(signup);
		loginScreen.onFacebookButton(null);
		// With that session present, the Facebook button leads straight to home with no connect
		// screen in between.
		SingleHomeActivity home = next(loginScreen);
		assertEquals("fb-100200300", login().getString("facebookToken", null));
		((LinearLayout) home.findViewById(R.id.subMenu)).getChildAt(3).performClick();
		SingleInboxActivity inbox = next(home);
		// The inbox loads in the background, and two mails must appear for this Facebook user.
		waitFor(() -> ((LinearLayout) inbox.findViewById(R.id.mails)).getChildCount() == 2);
		// A fresh Startup now goes straight to home because the Facebook login was kept.
		assertTrue(next(launch(Startup.class)) instanceof SingleHomeActivity);
	}

	@Test
	public void optionsLogOutOrAskForALoginBeforeQCash() throws Exception {
		saveLogin("alice", "alice-pw");
		SingleOptionsActivity options = launch(SingleOptionsActivity.class);
		// With only a saved name and password, Q-cash answers with the must-be-logged-in dialog.
		options.onQCashButton(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(options.getString(R.string.youMustBeLoggedInTOBuyQCash), dialogMessage());
		options.onLogoutButton(null);
		assertEquals(SingleLoginActivity.class.getName(), nextClass(options));
		// Logout removes the username but leaves the password as an empty string.
		assertNull(login().getString("username", null));
		assertEquals("", login().getString("password", null));
	}

	@Test
	public void aGetWithoutASessionLogsInAgainAndRetries() {
		// This API object has no prior session, so getCourseMain must log in by itself and retry
		// to return the course named "World capitals".
		ViewerAPI api = new ViewerAPI(context().getString(R.string.api_url), "carol", "carol-pw");
		assertEquals("World capitals", api.getCourseMain("1051").getJson().get("name").getTextValue());
		// With a wrong password the retried login fails and getCourseMain returns null.
		assertNull(new ViewerAPI(context().getString(R.string.api_url), "carol", "wrong").getCourseMain("1051"));
	}
}
