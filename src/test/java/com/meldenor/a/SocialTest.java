package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleFacebookConnectActivity;
import com.meldenor.a.qp1051.SingleFindFriendsActivity;
import com.meldenor.a.qp1051.SingleFriendsActivity;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SingleInboxActivity;
import com.meldenor.a.qp1051.SingleMessageActivity;
import com.meldenor.a.qp1051.SingleTwitterConnectActivity;
import com.meldenor.a.qp1051.SingleUserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends AppTest {

	/** Opens one of the home sub-menu screens: 1 message board, 2 friends, 3 inbox. */
	private <T extends Activity> T fromHome(int icon) throws Exception {
		SingleHomeActivity home = singleHome();
		((LinearLayout) home.findViewById(R.id.subMenu)).getChildAt(icon).performClick();
		return next(home);
	}

	private static String rowText(Activity a, int listId, int index) {
		View row = ((ViewGroup) a.findViewById(listId)).getChildAt(index);
		return ((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0))).getText().toString();
	}

	private static int rows(Activity a, int listId) {
		return ((ViewGroup) a.findViewById(listId)).getChildCount();
	}

	@Test
	public void messageBoardPagesPostsAndOpensThePoster() throws Exception {
		SingleMessageActivity board = fromHome(1);
		waitFor(() -> rows(board, R.id.messages) == 10);
		assertEquals("alice:\nMessage 7 about capitals", rowText(board, R.id.messages, 0));
		assertEquals(View.VISIBLE, board.findViewById(R.id.btnMore).getVisibility());
		click(board, R.id.btnMore);
		waitFor(() -> rows(board, R.id.messages) == 14);
		assertEquals("alice:\nMessage 1 about capitals", rowText(board, R.id.messages, 12));
		assertEquals(View.INVISIBLE, board.findViewById(R.id.btnMore).getVisibility());
		type(board, R.id.editMessage, "Hello board, привет");
		click(board, R.id.postMessage);
		waitFor(() -> rows(board, R.id.messages) == 16);
		assertEquals("alice:\nHello board, привет", rowText(board, R.id.messages, 0));
		// the new row's line stays under it
		assertEquals("alice:\nMessage 7 about capitals", rowText(board, R.id.messages, 2));
		assertEquals("", text(board, R.id.editMessage));
		((ViewGroup) board.findViewById(R.id.messages)).getChildAt(4).performClick();
		Intent poster = shadowOf(board).getNextStartedActivity();
		assertEquals(SingleUserInfoActivity.class.getName(), poster.getComponent().getClassName());
		assertEquals("3", poster.getStringExtra("user_id"));
	}

	@Test
	public void aPostThatContainsTheWordErrorStaysOnTheBoard() throws Exception {
		SingleMessageActivity board = fromHome(1);
		waitFor(() -> rows(board, R.id.messages) == 10);
		type(board, R.id.editMessage, "Beware the terrors of the Bosporus");
		click(board, R.id.postMessage);
		waitFor(() -> rows(board, R.id.messages) == 12);
		assertEquals("alice:\nBeware the terrors of the Bosporus", rowText(board, R.id.messages, 0));
	}

	@Test
	public void friendsListOpensAFriendsInfoAndFindFriends() throws Exception {
		SingleFriendsActivity friends = fromHome(2);
		waitFor(() -> rows(friends, R.id.friends) == 1);
		((ViewGroup) friends.findViewById(R.id.friends)).getChildAt(0).performClick();
		SingleUserInfoActivity bob = next(friends);
		waitFor(() -> text(bob, R.id.username).equals("bob"));
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.btnRequest).getVisibility());
		assertEquals("World capitals", rowText(bob, R.id.coursesList, 0));
		((ViewGroup) bob.findViewById(R.id.coursesList)).getChildAt(0).performClick();
		assertEquals("market://details?id=com.example.course1051", shadowOf(bob).getNextStartedActivity().getDataString());
		click(friends, R.id.btnFind);
		assertEquals(SingleFindFriendsActivity.class.getName(), nextClass(friends));
	}

	@Test
	public void userInfoSendsAFriendRequest() throws Exception {
		singleHome();
		Intent intent = new Intent(context(), SingleUserInfoActivity.class).putExtra("user_id", "3");
		SingleUserInfoActivity carol = Robolectric.buildActivity(SingleUserInfoActivity.class, intent).setup().get();
		waitFor(() -> text(carol, R.id.username).equals("carol"));
		click(carol, R.id.btnRequest);
		waitFor(() -> "Requested".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3", server.db.get("friend_requests").get(0).get("to").getTextValue());
	}

	@Test
	public void findFriendsByTwitterAndFacebook() throws Exception {
		singleHome();
		SingleFindFriendsActivity find = launch(SingleFindFriendsActivity.class);
		click(find, R.id.btnTwitter);
		assertEquals(SingleTwitterConnectActivity.class.getName(), nextClass(find));

		context().getSharedPreferences("twitter", Context.MODE_PRIVATE).edit().putString("token", "tw-alice").putString("secret", "tw-alice-secret").commit();
		SingleFindFriendsActivity byTwitter = launch(SingleFindFriendsActivity.class);
		click(byTwitter, R.id.btnTwitter);
		waitFor(() -> rows(byTwitter, R.id.friends) == 2);
		assertEquals("bob:Bob Tweets", rowText(byTwitter, R.id.friends, 0));
		((ViewGroup) byTwitter.findViewById(R.id.friends)).getChildAt(1).performClick();
		assertEquals("3", shadowOf(byTwitter).getNextStartedActivity().getStringExtra("user_id"));

		click(byTwitter, R.id.btnFacebook);
		Activity connect = next(byTwitter);
		assertTrue(connect instanceof SingleFacebookConnectActivity);
		click(byTwitter, R.id.btnFacebook);
		waitFor(() -> rows(byTwitter, R.id.friends) == 2 && rowText(byTwitter, R.id.friends, 0).equals("Bob B."));
	}

	@Test
	public void inboxListsTheSenders() throws Exception {
		SingleInboxActivity inbox = fromHome(3);
		waitFor(() -> rows(inbox, R.id.mails) == 2);
		assertEquals("bob", rowText(inbox, R.id.mails, 0));
		assertEquals("carol", rowText(inbox, R.id.mails, 1));
	}
}
