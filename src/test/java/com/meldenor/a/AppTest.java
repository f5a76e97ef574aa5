/*
 * Base class for the app's Robolectric tests. Before each test it resets static state that would
 * otherwise leak between tests, clears Facebook sessions, resets the AppStore switches, mounts
 * external storage and starts a StandInServer. After each test it drains background tasks and
 * stops the server. The helpers launch screens, follow the activity each screen starts, and poll
 * the main looper with waitFor until background replies have arrived.
 */
package com.meldenor.a;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meldenor.a.qp1051.MeldenorSingleAppActivity;
import com.meldenor.a.qp1051.R;
import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.MeldenorViewerListActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Runs the app in Robolectric against a fresh stand-in server per test, with external storage
 * mounted as on a phone with a card.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// These classes keep static fields such as user and currentPack. Each static non-final
		// boolean is reset to false and each reference to null, while other primitives such as int
		// keep their values.
		for (Class<?> c : new Class<?>[] {MeldenorViewerActivity.class, MeldenorSingleAppActivity.class, MeldenorViewerListActivity.class,
				com.meldenor.a.qp1051.SingleHomeActivity.class}) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Setting null into an int or long field would throw, so among primitives only
				// booleans are reset.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (f.getType() == boolean.class || !f.getType().isPrimitive())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? false : null);
				}
			}
		}
		// The Facebook class keeps its sessions in a static map, and clearing it starts every test
		// with no signed-in device account.
		Field facebookSessions = com.facebook.android.Facebook.class.getDeclaredField("sessions");
		facebookSessions.setAccessible(true);
		((java.util.Map<?, ?>) facebookSessions.get(null)).clear();
		// Each test starts with purchases unpaid and billing supported unless it changes them.
		appstore.AppStore.setPaid(false);
		appstore.AppStore.setBillingSupported(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start();
	}

	/** Lets the test's background calls finish here, so that none answers into the next test. */
	@After
	public void stopServer() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits at most 100 × 20 ms = 2 s for the AsyncTask pool to go idle, then runs what those
		// tasks posted to the main looper before the server is stopped.
		for (int i = 0; i < 100 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void saveLogin(String username, String password) {
		context().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("username", username).putString("password", password).commit();
	}

	/** Idles the main looper until the condition holds, as background replies arrive. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 20 ms each, about 10 s, before failing with "timed out". The
		// condition is checked before each idle, so a state that already holds returns at once.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static <T extends Activity> T launch(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/** Waits for the activity to start another and opens that one, as the system would. */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		return AppTest.<T>nextScreen(from).get();
	}

	/** As next, with the controller that pauses, resumes or turns the screen. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> nextScreen(Activity from) throws Exception {
		// Polling uses peek, so the intent stays queued until the next line actually takes it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// An intent without a component, such as a browser view, fails the test here.
		assertNotNull(intent.getComponent());
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		System.out.println("Screen reached: " + c.getSimpleName());
		// The screen is built with the intent that started it, so it sees the same extras.
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** Waits for the activity to start another and names the class it asked for. */
	protected static String nextClass(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** The row view that a list screen's adapter makes for a position. */
	protected static View row(android.app.ListActivity list, int position) {
		// Passes a null convertView, so the adapter builds a fresh row.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** Logs alice into the qp1051 app from its launcher and waits for home to refresh the course. */
	protected static com.meldenor.a.qp1051.SingleHomeActivity singleHome() throws Exception {
		saveLogin("alice", "alice-pw");
		com.meldenor.a.qp1051.SingleHomeActivity home = next(launch(com.meldenor.a.qp1051.Startup.class));
		// Home counts as ready once course_main.json exists among the app's files.
		waitFor(() -> java.util.Arrays.asList(context().fileList()).contains("course_main.json"));
		return home;
	}

	/** Logs the viewer app in from its launcher and waits for home to show the user. */
	protected static com.meldenor.a.viewer.ViewerHomeActivity viewerHome(String name, String password) throws Exception {
		saveLogin(name, password);
		com.meldenor.a.viewer.ViewerHomeActivity home = next(launch(com.meldenor.a.viewer.ViewerStartupActivity.class));
		// Home counts as ready once the shell count field has text.
		waitFor(() -> text(home, R.id.numberOfShells).length() > 0);
		return home;
	}

	/** Logs the viewer app in from its launcher and opens the user's courses. */
	protected static com.meldenor.a.viewer.ViewerMyCoursesActivity viewerMyCourses(String name, String password) throws Exception {
		com.meldenor.a.viewer.ViewerHomeActivity home = viewerHome(name, password);
		home.onLearnButton(null);
		com.meldenor.a.viewer.ViewerMyCoursesActivity courses = next(home);
		waitFor(() -> courses.getListAdapter() != null);
		return courses;
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
