package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerCompeteActivity;
import com.meldenor.a.viewer.ViewerCourseDetailActivity;
import com.meldenor.a.viewer.ViewerHomeActivity;
import com.meldenor.a.viewer.ViewerLoginActivity;
import com.meldenor.a.viewer.ViewerMyCoursesActivity;
import com.meldenor.a.viewer.ViewerOptionsActivity;
import com.meldenor.a.viewer.ViewerPackSelectActivity;
import com.meldenor.a.viewer.ViewerSearchActivity;
import com.meldenor.a.viewer.ViewerSignupActivity;
import com.meldenor.a.viewer.ViewerStartupActivity;
import com.meldenor.a.viewer.ViewerTopCoursesActivity;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class ViewerCoursesTest extends AppTest {

	private static String name(android.app.ListActivity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.courseDescription)).getText().toString();
	}

	@Test
	public void homeShowsTheUserTopCourseIconsAndItsButtons() throws Exception {
		saveLogin("alice", "alice-pw");
		ViewerHomeActivity home = next(launch(ViewerStartupActivity.class));
		waitFor(() -> "120".equals(text(home, R.id.numberOfShells)));
		assertEquals("Alice", text(home, R.id.userName));
		waitFor(() -> ((LinearLayout) home.findViewById(R.id.HomePageBottomScrollViewChild)).getChildCount() == 12);
		home.onCompeteButton(null);
		assertEquals(ViewerCompeteActivity.class.getName(), nextClass(home));
		home.onOptionsButton(null);
		assertEquals(ViewerOptionsActivity.class.getName(), nextClass(home));
		home.onFooterClick(null);
		assertEquals(ViewerTopCoursesActivity.class.getName(), nextClass(home));
	}

	@Test
	public void aGuestIsAskedToSignUpBeforeCompeting() throws Exception {
		ViewerLoginActivity login = launch(ViewerLoginActivity.class);
		// the network drops during the first try
		server.stop();
		click(login, R.id.btnSkip);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "network disconnected".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MeldenorViewerActivity.viewerProgressDialog.isShowing());
		server = StandInServer.start();
		click(login, R.id.btnSkip);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextClass(login);
		ViewerHomeActivity home = launch(ViewerHomeActivity.class);
		waitFor(() -> "guest".equals(text(home, R.id.userName)));
		home.onCompeteButton(null);
		assertEquals(home.getString(R.string.needFullAccountToCompete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ViewerSignupActivity.class.getName(), nextClass(home));
	}

	@Test
	public void myCoursesOpensACourseShowsItsDetailAndDeletesMarkedOnes() throws Exception {
		ViewerMyCoursesActivity courses = viewerMyCourses("alice", "alice-pw");
		assertEquals(2, courses.getListAdapter().getCount());
		assertEquals("World capitals", name(courses, 0));
		row(courses, 0).performClick();
		assertEquals(ViewerPackSelectActivity.class.getName(), nextClass(courses));
		row(courses, 1).findViewById(R.id.btnInfo).performClick();
		ViewerCourseDetailActivity detail = next(courses);
		assertEquals("Rivers", text(detail, R.id.courseName));
		assertEquals("Start", text(detail, R.id.myButton));

		courses.onEditButton(null);
		courses.onDeleteBtn(row(courses, 0).findViewById(R.id.btnDelete));
		assertEquals(courses.getString(R.string.deleteSelected), text(courses, R.id.btnEditMyCourses));
		courses.onEditButton(null);
		// the row left opens its own course before the list is loaded again
		row(courses, 0).findViewById(R.id.btnInfo).performClick();
		assertEquals("Rivers", text(next(courses), R.id.courseName));
		waitFor(() -> server.userBy("username", "alice").get("courses").size() == 1);
		waitFor(() -> courses.getListAdapter().getCount() == 1);
		assertEquals("Rivers", name(courses, 0));
	}

	@Test
	public void addATopCourseThenStartIt() throws Exception {
		ViewerMyCoursesActivity courses = viewerMyCourses("bob", "bob-pw");
		context().deleteFile("topNCourses.json"); // no list kept yet: the screen asks the server
		courses.onAddCoursesButton(null);
		ViewerTopCoursesActivity top = next(courses);
		waitFor(() -> top.getListAdapter() != null);
		assertEquals(12, top.getListAdapter().getCount());
		assertEquals("World capitals", name(top, 0));
		row(top, 3).performClick();
		ViewerCourseDetailActivity detail = next(top);
		assertEquals("Flags", text(detail, R.id.courseName));
		// the course is withdrawn meanwhile, then offered again: the second tap adds it
		JsonNode flags = ((ArrayNode) server.db.get("courses")).remove(3);
		click(detail, R.id.myButton);
		waitFor(() -> "Course not added".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((ArrayNode) server.db.get("courses")).insert(3, flags);
		click(detail, R.id.myButton);
		waitFor(() -> "Course added".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(server.userBy("username", "bob").get("courses").toString().contains("2002"));
		click(detail, R.id.myButton);
		assertEquals(ViewerPackSelectActivity.class.getName(), nextClass(detail));

		// after a restart of the app no course is held: Add tells so
		MeldenorViewerActivity.currentCourse = null;
		ViewerCourseDetailActivity restarted = launch(ViewerCourseDetailActivity.class);
		click(restarted, R.id.myButton);
		assertEquals("Course not added", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchFromTopCoursesFindsByNameShowsTheDetailAndEmptiesOnNoMatch() throws Exception {
		ViewerHomeActivity home = viewerHome("alice", "alice-pw");
		home.onFooterClick(null);
		ViewerTopCoursesActivity top = next(home);
		waitFor(() -> top.getListAdapter() != null);
		for (int i = 0; i < top.getListAdapter().getCount(); i++) {
			assertTrue(((TextView) row(top, i).findViewById(R.id.courseRatings)).getText().toString().matches("\\d\\.\\d"));
		}
		click(top, R.id.searchIcon);
		ViewerSearchActivity search = next(top);
		type(search, R.id.searchText, "world cap");
		search.onSearchButton(search.findViewById(R.id.searchButton));
		waitFor(() -> search.getListAdapter() != null);
		assertEquals(1, search.getListAdapter().getCount());
		row(search, 0).performClick();
		ViewerCourseDetailActivity detail = next(search);
		assertEquals("World capitals", text(detail, R.id.courseName));
		assertEquals("A course about world capitals.", shadowOf((WebView) detail.findViewById(R.id.courseDescription)).getLastLoadDataWithBaseURL().data);
		type(search, R.id.searchText, "no such course");
		search.onSearchButton(search.findViewById(R.id.searchButton));
		waitFor(() -> search.getListAdapter().getCount() == 0);
	}
}
