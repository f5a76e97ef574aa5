package com.meldenor.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldenor.a.qp1051.R;
import com.meldenor.a.qp1051.SingleHomeActivity;
import com.meldenor.a.qp1051.SingleSignupActivity;
import com.meldenor.a.qp1051.Startup;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.ViewerHomeActivity;
import com.meldenor.a.viewer.ViewerStartupActivity;

import org.junit.Test;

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
}
