/*
 * Drives MainActivity's shelf end to end under Robolectric against the in-JVM BookServer. Each
 * test sets the network through the Device rule d, launches the activity, waits for the three-book
 * grid, then clicks cell buttons and checks labels, toasts, files on storage and the server's
 * coins. Asynchronous work is awaited with waitFor and a named condition, or with Device.idle.
 * Stopping or replacing d.server stands for a dead or recovered network, and wholeChunked changes
 * how downloads are served.
 */
package com.cloud.sea.ddtandroid;

import static com.cloud.sea.ddtandroid.Device.FREE;
import static com.cloud.sea.ddtandroid.Device.PAID;
import static com.cloud.sea.ddtandroid.Device.WIDE;
import static com.cloud.sea.ddtandroid.Device.cell;
import static com.cloud.sea.ddtandroid.Device.label;
import static com.cloud.sea.ddtandroid.Device.shelfLoaded;
import static com.cloud.sea.ddtandroid.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import bookserver.BookServer;

import cn.refactor.lib.colordialog.ColorDialog;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ShelfTest {

	@Rule
	public final Device d = new Device();

	@Test
	public void offlineStartShowsTopBarAndEmptyShelfThatReloads() {
		d.network(false);
		MainActivity a = d.launch();
		assertNotNull(a.findViewById(R.id.topbar));
		assertEquals(0, ((GridView) a.findViewById(R.id.grid_view)).getCount());
		// Reload while offline must leave the grid empty rather than fail.
		a.findViewById(R.id.reload).performClick();
		assertEquals(0, ((GridView) a.findViewById(R.id.grid_view)).getCount());
	}

	@Test
	public void onlineStartFillsGridWithCoversAndLabelsAndCachesList() throws Exception {
		// Marks WIDE as already on storage before launch, so its cell reads 打开 (open), FREE reads
		// 免费下载 (free download) and PAID shows its price, 5金币 (5 coins).
		Device.downloaded(WIDE);
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		assertEquals("免费下载", label(a, FREE));
		assertEquals("打开", label(a, WIDE));
		assertEquals("5金币", label(a, PAID));
		ImageView cover = (ImageView) cell(a, PAID).findViewById(R.id.gridview_img);
		// Covers load asynchronously, so the test waits until the drawable is the 110 px wide
		// cover, then expects it cached as <guid>.jpg and the list kept locally.
		waitFor("the cover", () -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 110);
		assertTrue(SDCardHelper.CheckCacheFileExist(PAID + ".jpg"));
		assertTrue(SDCardHelper.getLocalBookList().contains(PAID));
	}

	@Test
	public void offlineStartShowsCachedList() {
		// A first online launch caches the list; the second launch, offline, must show the same
		// three books from that cache.
		d.network(true);
		shelfLoaded(d.launch(), 3);
		d.network(false);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		assertEquals("5金币", label(a, PAID));
	}

	@Test
	public void listIsAskedForAgainAfterTenTicks() throws Exception {
		// With the server down the first list request fails, so loadCount reaches 1 and the grid
		// stays empty; a new server on the same data folder, whose start points the proxy at its
		// new port, lets the timed retry fill the shelf, after which the timer and task are
		// cleared.
		d.server.stop();
		d.network(true);
		MainActivity a = d.launch();
		Device.waitFor("the failed request", () -> a.loadCount == 1);
		assertEquals(0, a.getGV().getChildCount());
		d.server = BookServer.start(new File("stubs/data"));
		shelfLoaded(a, 3);
		assertTrue(a.dataLoadTime == 0 && a.getDataTask == null);
	}

	@Test
	public void reloadIconRedrawsLabelsAfterBookFileHasGone() throws Exception {
		// After the book file is deleted, the reload icon must work each label out again from
		// storage, turning FREE from open back to free download.
		Device.downloaded(FREE);
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		assertEquals("打开", label(a, FREE));
		SDCardHelper.DeleteBookFile(FREE);
		a.findViewById(R.id.reload).performClick();
		Device.idle();
		assertEquals("免费下载", label(a, FREE));
	}

	@Test
	public void freeBookDownloadsAndOpensLabel() {
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		cell(a, FREE).findViewById(R.id.gv_btn).performClick();
		// The label changes to 下载中 (downloading) and the arrow appears right on the click, before
		// any data arrives.
		assertEquals("下载中", label(a, FREE));
		assertEquals(View.VISIBLE, cell(a, FREE).findViewById(R.id.arrow_download_button).getVisibility());
		waitFor("the download", () -> label(a, FREE).equals("打开"));
		assertDownloaded(FREE);
	}

	/**
	 * A finished download is state 1, saved but not unpacked, leaves no .btmp partial file, and
	 * page 101's pic column holds md5(AppUnid) followed by 101.
	 */
	private static void assertDownloaded(String guid) {
		assertEquals(1, SDCardHelper.bookExist(guid));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(SDCardHelper.getBookFilePath(guid), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select pic from pagelist where libid = 101", null);
		c.moveToFirst();
		assertEquals(SecurityUtil.md5(SDCardHelper.AppUnid()) + "101", c.getString(0));
		c.close();
		db.close();
		assertFalse(new File(SDCardHelper.getBookFilePath(guid) + ".btmp").exists());
	}

	@Test
	public void downloadsOfUnknownLengthAndIgnoredRangeSaveTheWholeBook() throws Exception {
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		// From here the server ignores Range and sends whole files chunked with no length, so the
		// app cannot rely on Content-Length.
		d.server.wholeChunked = true;
		cell(a, FREE).findViewById(R.id.gv_btn).performClick();
		waitFor("the download", () -> label(a, FREE).equals("打开"));
		assertDownloaded(FREE);
		byte[] book = Files.readAllBytes(new File("stubs/data/books/" + WIDE + ".fddt").toPath());
		// Seeds WIDE with a 1000-byte partial file; a resuming request asks to start past it, but
		// the server answers 200 with the whole book, and the saved book must still be complete
		// and readable.
		Files.write(new File(SDCardHelper.getBookFilePath(WIDE) + ".btmp").toPath(), Arrays.copyOf(book, 1000));
		cell(a, WIDE).findViewById(R.id.gv_btn).performClick();
		waitFor("the download", () -> label(a, WIDE).equals("打开"));
		assertDownloaded(WIDE);
	}

	@Test
	public void paidBookAsksFirstThenNeedsLoginAndCoins() throws Exception {
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		Button btn = (Button) cell(a, PAID).findViewById(R.id.gv_btn);

		// Cancel in the confirm dialog must queue nothing in SeawindApplication.dAry.
		btn.performClick();
		confirm("取消");
		assertTrue(SeawindApplication.dAry.isEmpty());

		btn.performClick();
		// Confirming without a session gets -5 from the server, shown as a please-log-in toast;
		// the button then returns to its price, enabled again.
		confirm("确定");
		waitFor("refusal", () -> "请登录后下载!".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the button back", () -> label(a, PAID).equals("5金币") && btn.isEnabled());

		d.login("12345678");
		btn.performClick();
		confirm("确定");
		// Logged in with 0 coins the server answers -2, which shows the too-few-coins toast.
		waitFor("refusal", () -> "抱歉，剩余金币不足!".equals(ShadowToast.getTextOfLatestToast()));

		// 7 coins cover the 5-coin price; the server charges once, leaving 7 - 5 = 2.
		d.server.giveCoins("12345678", 7);
		waitFor("the button back", () -> btn.isEnabled());
		btn.performClick();
		confirm("确定");
		waitFor("the download", () -> label(a, PAID).equals("打开"));
		assertEquals(2, d.server.coins("12345678"));
		assertEquals(1, SDCardHelper.bookExist(PAID));
	}

	/**
	 * Clicks the button whose text is choice in the latest ColorDialog and expects the click to
	 * have dismissed it once Device.idle returns.
	 */
	private static void confirm(String choice) {
		ColorDialog dialog = (ColorDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Device.find((ViewGroup) dialog.getWindow().getDecorView(), choice).performClick();
		Device.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void downloadFailingOnNetworkRestoresButton() {
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		// Stopping the server after the shelf has loaded makes the download itself fail; the
		// button must come back enabled with its free label, and nothing is saved.
		d.server.stop();
		cell(a, FREE).findViewById(R.id.gv_btn).performClick();
		waitFor("the failure", () -> "抱歉，网络不给力下载失败".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the button back", () -> label(a, FREE).equals("免费下载") && cell(a, FREE).findViewById(R.id.gv_btn).isEnabled());
		assertEquals(0, SDCardHelper.bookExist(FREE));
	}

	@Test
	public void backOnceAsksForSecondPress() {
		d.network(false);
		MainActivity a = d.launch();
		// The first back press is consumed (true) and only shows the press-again-to-exit toast;
		// the activity keeps running.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void connectivityBroadcastSetsOnlineFlags() {
		d.network(false);
		MainActivity a = d.launch();
		// Each network change after launch must update both the activity's and the application's
		// isOnline flags.
		d.network(true);
		assertTrue(a.isOnline && SeawindApplication.isOnline);
		d.network(false);
		assertFalse(a.isOnline || SeawindApplication.isOnline);
	}
}
