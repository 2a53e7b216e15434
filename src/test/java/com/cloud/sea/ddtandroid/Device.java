/*
 * Acts as a JUnit rule around every test: before() resets the application's static state and
 * EventBus so that nothing carries over between tests, then serves stubs/data through BookServer.
 * Activities are started through start(), so close() can later cancel MainActivity's timer and
 * take each activity through pause, stop and destroy before it stops the server. waitFor mixes
 * real sleeps with advancing the main looper's clock, which lets both background threads and
 * delayed posts make progress.
 */
package com.cloud.sea.ddtandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bookserver.BookServer;

import com.cloud.sea.ddtandroid.plus.CookieManager;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.data.UserInfoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the device's part for the tests, as a rule: network, server stand-in, launcher start,
 * waiting; after each test it closes what was started.
 */
class Device extends ExternalResource {

	/**
	 * The GUIDs of the three sample books, used to find their grid cells, package files and cache
	 * entries.
	 */
	static final String FREE = "b1a2c3d4e5f60001";
	static final String WIDE = "b1a2c3d4e5f60002";
	static final String PAID = "b1a2c3d4e5f60003";

	/**
	 * Every controller that start() built, so close() can tear each one down.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();
	/**
	 * Not final: a test may stop it and put another server in its place, and close() stops
	 * whichever one is current.
	 */
	BookServer server;

	@Override
	protected void before() throws Exception {
		SeawindApplication.u = new UserInfoModel();
		SeawindApplication.cm = new CookieManager();
		SeawindApplication.dAry.clear();
		SeawindApplication.bookOnOpen = false;
		SeawindApplication.isOnline = false;
		// EventBus keeps its default bus in a static field; clearing it makes the next
		// getDefault() build a new bus, so subscribers registered by an earlier test's activities
		// are gone.
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		server = BookServer.start(new File("stubs/data"));
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the active network and sends the system's sticky connectivity broadcast. */
	void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees being offline.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast is sticky so that receivers registered after this call also see the
		// current state; idle() then delivers it.
		app().sendStickyBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
	}

	MainActivity launch() {
		// Uses the launcher intent that the package manager resolves for the app, so the same
		// activity starts as it would from the home screen.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(MainActivity.class, launcher);
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible; idle() then runs
		// what those callbacks posted.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	/** Starts the activity that the given one asked for, as the system would. */
	Activity next(Activity from) {
		// Consumes the pending intent, so each request is started at most once.
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			return start(type, i);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Gives up with an AssertionError after 20 seconds of wall time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			try {
				// The real sleep lets the app's worker threads run; idleFor then moves the paused
				// main looper's clock by 20 ms so that handlers posted with a delay also run.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		// One more idle runs whatever the last step posted, before the caller asserts.
		idle();
	}

	/** The shelf is loaded when the grid shows a cell for every book. */
	static void shelfLoaded(MainActivity a, int books) {
		waitFor("the shelf", () -> a.getGV().getChildCount() == books);
	}

	/** The grid cell of a book, found by its button's tag. */
	static View cell(MainActivity a, String guid) {
		for (int i = 0; i < a.getGV().getChildCount(); i++) {
			View c = a.getGV().getChildAt(i);
			// Each cell's gv_btn carries the BookHolder it was bound with; the method throws if no
			// cell has the guid.
			if (((com.cloud.sea.ddtandroid.data.BookHolder) c.findViewById(R.id.gv_btn).getTag()).book_guid.equals(guid)) {
				return c;
			}
		}
		throw new AssertionError("no cell for " + guid);
	}

	static String label(MainActivity a, String guid) {
		return ((TextView) cell(a, guid).findViewById(R.id.gv_btn)).getText().toString();
	}

	/** Copies a sample book into books/ as a finished download leaves it. */
	static void downloaded(String guid) throws Exception {
		com.cloud.sea.ddtandroid.utils.SDCardHelper.AppFolderInit();
		File to = new File(com.cloud.sea.ddtandroid.utils.SDCardHelper.getBookFilePath(guid));
		// Files.copy without a replace option fails if the target exists, so a book can be placed
		// only once per test.
		java.nio.file.Files.copy(new File("stubs/data/books/" + guid + ".fddt").toPath(), to.toPath());
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(to.getPath(), null, 0);
		// Renames every page image to md5(AppUnid) followed by its libid; page 101 becomes that
		// hash plus "101", which is the name ReaderTest looks for.
		db.execSQL("update pagelist set pic = ? || libid", new Object[] {
				com.cloud.sea.ddtandroid.utils.SecurityUtil.md5(com.cloud.sea.ddtandroid.utils.SDCardHelper.AppUnid())});
		db.close();
	}

	static View find(ViewGroup root, String text) {
		// Searches the view tree depth first and returns the first TextView whose text matches
		// exactly, or null.
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
				return v;
			}
			if (v instanceof ViewGroup) {
				View f = find((ViewGroup) v, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Signs a new account in as the login screen does: the session cookie goes to the app. */
	void login(String uname) throws Exception {
		server.register(uname, "secret1");
		// Posts the same form as the login screen to the app's login URL and stores the response's
		// session cookie in the app's cookie manager.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(SeawindApplication.loginApiUrl).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("uname=" + uname + "&pwd=secret1").getBytes("UTF-8"));
		SeawindApplication.cm.storeCookies(c);
		// Closing the input ends the exchange; the app is then marked as logged in.
		c.getInputStream().close();
		SeawindApplication.u.isLogin = true;
	}

	@Override
	protected void after() {
		close();
	}

	void close() {
		for (ActivityController<?> c : started) {
			// Cancelling MainActivity's timer2 keeps its timer from running on after the test.
			if (c.get() instanceof MainActivity) {
				((MainActivity) c.get()).timer2.cancel();
			}
			try {
				// Activities that a test already finished may throw here; those are skipped.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the test itself
			}
		}
		// Once the list is cleared, close() can run again from after() without touching the same
		// activities twice.
		started.clear();
		server.stop();
	}
}
