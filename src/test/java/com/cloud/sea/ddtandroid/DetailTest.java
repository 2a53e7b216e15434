/*
 * Drives the book detail screen, the download flow, the my-books screen and the update check on a
 * simulated 1280x800 landscape tablet, against the BookServer that the Device rule starts. Each
 * test reaches a detail screen from the launched shelf by clicking a cover and then starting the
 * activity the shelf asked for. Downloads, covers and server calls finish on other threads, so the
 * tests wait on view state with Device.waitFor. SDCardHelper.bookExist is read as the book's
 * state: the tests expect 0 after deletion, 1 for a package that is copied in but not unpacked,
 * and 2 once opening has unpacked it.
 */
package com.cloud.sea.ddtandroid;

import static com.cloud.sea.ddtandroid.Device.FREE;
import static com.cloud.sea.ddtandroid.Device.PAID;
import static com.cloud.sea.ddtandroid.Device.WIDE;
import static com.cloud.sea.ddtandroid.Device.cell;
import static com.cloud.sea.ddtandroid.Device.label;
import static com.cloud.sea.ddtandroid.Device.shelfLoaded;
import static com.cloud.sea.ddtandroid.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bookserver.BookServer;

import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DetailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public final Device d = new Device();

	/**
	 * Waits for all three book cells so that later cell() lookups find each of FREE, WIDE and
	 * PAID.
	 */
	private MainActivity shelf() {
		d.network(true);
		MainActivity a = d.launch();
		shelfLoaded(a, 3);
		return a;
	}

	/**
	 * The cover click only asks for the detail screen; next() builds it from the shelf's pending
	 * intent, so each call consumes one started intent.
	 */
	private BookDetailActivity detail(MainActivity shelf, String guid) {
		cell(shelf, guid).findViewById(R.id.gridview_img).performClick();
		return (BookDetailActivity) d.next(shelf);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsServerCopyCachesItAndFallsBackToCache() {
		MainActivity shelf = shelf();
		BookDetailActivity paid = detail(shelf, PAID);
		// The title arrives from the server asynchronously, so the wait comes before any other
		// field is read.
		waitFor("the detail", () -> text(paid, R.id.pagetitle).equals("恐龙百科"));
		assertEquals("价 格 : 5金币", text(paid, R.id.pce));
		// The expected size comes from the same package file the server sends, formatted by the
		// app's own helper, so the check holds whatever the file's length is.
		long size = new File("stubs/data/books/" + PAID + ".fddt").length();
		assertEquals("文件大小 : " + SDCardHelper.getDataSize(size), text(paid, R.id.fs));
		assertTrue(text(paid, R.id.dtx).startsWith("会员收费书"));
		ImageView cover = (ImageView) paid.findViewById(R.id.pic1);
		// Waiting for a bitmap 110 pixels wide proves that the served cover was decoded and set,
		// not just that some drawable is showing.
		waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 110);
		// Viewing the detail must have written the server's JSON to PAID.jso in the cache, and the
		// offline steps below rely on that copy.
		assertTrue(SDCardHelper.getCacheTextFile(PAID + ".jso").contains("恐龙百科"));
		BookDetailActivity free = detail(shelf, FREE);
		waitFor("the detail", () -> text(free, R.id.pce).equals("价 格 :  免费"));

		// With the server down the request fails, and the title still appears because the screen
		// falls back to the JSON cached above.
		d.server.stop();
		BookDetailActivity failed = detail(shelf, PAID);
		waitFor("the cached copy", () -> text(failed, R.id.pagetitle).equals("恐龙百科"));
		d.network(false);
		// Offline, FREE's detail is filled at once from the copy cached on its earlier visit, so
		// no wait is needed.
		BookDetailActivity offline = detail(shelf, FREE);
		assertEquals("免费下载", text(offline, R.id.button1));
		// WIDE was never opened, so with no network and no cached copy its button gets a disabled
		// label instead.
		BookDetailActivity none = detail(shelf, WIDE);
		assertEquals("无法操作", text(none, R.id.button1));
		assertFalse(none.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void detailButtonDownloadsThroughShelfThenOpens() {
		MainActivity shelf = shelf();
		BookDetailActivity detail = detail(shelf, FREE);
		Button btn = (Button) detail.findViewById(R.id.button1);
		waitFor("the detail", () -> btn.getText().toString().equals("免费下载"));
		// The label changes synchronously on the click; completion is awaited separately.
		btn.performClick();
		assertEquals("下载中..", btn.getText().toString());
		waitFor("the download", () -> btn.getText().toString().equals("打开") && btn.isEnabled());
		// The shelf cell shows the same label as the detail button, so the download runs through
		// the shelf's state and not only the detail screen's.
		assertEquals("打开", label(shelf, FREE));
		btn.performClick();
		// Opening a downloaded book first unpacks it off the main thread, so the start request is
		// polled for; bookExist then reads 2.
		waitFor("the reader", () -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(2, SDCardHelper.bookExist(FREE));
		Activity reader = d.next(detail);
		assertTrue(reader instanceof PgActivity);
		reader.finish();
		// A second open starts the reader without waiting because the book is already unpacked,
		// and the button must stay enabled afterwards.
		btn.performClick();
		d.next(detail).finish();
		assertTrue(btn.isEnabled());
	}

	@Test
	public void detailOpensADownloadedBookOfflineFromItsCachedCopy() throws Exception {
		MainActivity shelf = shelf();
		BookDetailActivity online = detail(shelf, FREE);
		waitFor("the detail", () -> text(online, R.id.pce).equals("价 格 :  免费"));
		// The book is placed as a finished download only after the online visit has cached its
		// detail JSON, so the offline screen can still show it.
		Device.downloaded(FREE);
		d.network(false);
		BookDetailActivity offline = detail(shelf, FREE);
		Button btn = (Button) offline.findViewById(R.id.button1);
		// Offline, the screen decides from the local package alone that the book can be opened.
		assertEquals("打开", btn.getText().toString());
		btn.performClick();
		waitFor("the reader", () -> shadowOf(offline).peekNextStartedActivity() != null);
		assertEquals(2, SDCardHelper.bookExist(FREE));
	}

	@Test
	public void brokenPackageIsNeitherMarkedUnpackedNorOpened() throws Exception {
		MainActivity shelf = shelf();
		Device.downloaded(WIDE);
		// Dropping the media table leaves a package that exists on disk but cannot be unpacked.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(SDCardHelper.getBookFilePath(WIDE), null, 0);
		db.execSQL("drop table media");
		db.close();
		BookDetailActivity detail = detail(shelf, WIDE);
		Button btn = (Button) detail.findViewById(R.id.button1);
		waitFor("the detail", () -> btn.getText().toString().equals("打开"));
		btn.performClick();
		waitFor("the failure", () -> "解压失败...".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the book stays at state 1, no reader is requested and the button is
		// usable again.
		assertEquals(1, SDCardHelper.bookExist(WIDE));
		assertNull(shadowOf(detail).peekNextStartedActivity());
		assertTrue(btn.isEnabled());

		// The same failure is exercised from the my-books screen, where WIDE is the only
		// downloaded book and so sits in the first grid cell.
		UserBooksActivity mine = d.start(UserBooksActivity.class, new Intent(Device.app(), UserBooksActivity.class));
		// Clears the earlier toast so that the wait below succeeds only on a new one.
		ShadowToast.reset();
		Button open = (Button) ((GridView) mine.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.gv_btn);
		open.performClick();
		waitFor("the failure", () -> "解压失败...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, SDCardHelper.bookExist(WIDE));
		assertNull(shadowOf(mine).peekNextStartedActivity());
		assertTrue(open.isEnabled());
	}

	@Test
	public void myBooksOpensTicksDeletesAndCancels() throws Exception {
		MainActivity shelf = shelf();
		ImageView shelfCover = (ImageView) cell(shelf, FREE).findViewById(R.id.gridview_img);
		// Waits until the shelf's covers are decoded; the my-books grid below is expected to show
		// the same 110-wide bitmap.
		waitFor("the covers", () -> ((BitmapDrawable) shelfCover.getDrawable()).getBitmap().getWidth() == 110);
		Device.downloaded(FREE);
		Device.downloaded(PAID);
		// refreshData followed by idle makes the shelf pick up the two packages that were copied
		// in directly.
		shelf.refreshData();
		Device.idle();
		UserBooksActivity mine = d.start(UserBooksActivity.class, new Intent(Device.app(), UserBooksActivity.class));
		GridView grid = (GridView) mine.findViewById(R.id.grid_view);
		assertEquals(2, grid.getChildCount());
		// GetBookIndex gives each book's position in the grid, so the test does not depend on the
		// order of the rows.
		View first = grid.getChildAt(mine.GetBookIndex(FREE));
		ImageView cover = (ImageView) first.findViewById(R.id.gridview_img);
		assertEquals(110, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

		Button open = (Button) first.findViewById(R.id.gv_btn);
		open.performClick();
		waitFor("the reader", () -> shadowOf(mine).peekNextStartedActivity() != null);
		assertEquals(2, SDCardHelper.bookExist(FREE));
		d.next(mine).finish();
		// Opening again needs no wait because the book is already unpacked.
		open.performClick();
		d.next(mine).finish();
		assertTrue(open.isEnabled());

		View tools = mine.findViewById(R.id.toolbar);
		// Ticking any book makes the toolbar visible.
		grid.getChildAt(mine.GetBookIndex(PAID)).findViewById(R.id.cbox).performClick();
		assertEquals(View.VISIBLE, tools.getVisibility());
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		// Rebinding the rows and waiting for layout checks that the tick is kept in the adapter's
		// state, not only in the old CheckBox view.
		waitFor("the grid's new rows", () -> !grid.isLayoutRequested());
		CheckBox tick = (CheckBox) grid.getChildAt(mine.GetBookIndex(PAID)).findViewById(R.id.cbox);
		assertTrue(tick.isChecked());
		// Cancel must clear the tick and hide the toolbar again.
		mine.findViewById(R.id.txt_canel).performClick();
		assertFalse(tick.isChecked());
		assertEquals(View.INVISIBLE, tools.getVisibility());

		grid.getChildAt(mine.GetBookIndex(FREE)).findViewById(R.id.cbox).performClick();
		// Delete must remove FREE's package and its unpacked folder and drop its row; the shelf
		// label goes back to the download label while PAID keeps the open label.
		mine.findViewById(R.id.txt_del).performClick();
		Device.idle();
		assertEquals(0, SDCardHelper.bookExist(FREE));
		assertFalse(new File(SDCardHelper.AppRoot() + "books/" + SDCardHelper.AppUnid() + "/" + FREE).exists());
		assertEquals(1, grid.getChildCount());
		assertEquals("免费下载", label(shelf, FREE));
		assertEquals("打开", label(shelf, PAID));
	}

	@Test
	public void updateCheckOffersHigherVersionAndHandsApkToInstaller() throws Exception {
		MainActivity same = shelf();
		// The real-time sleep gives the update check against the original data time to answer; no
		// dialog means that data offers no higher version.
		Thread.sleep(300);
		Device.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		same.finish();

		// Builds a new data folder that links the original shelf data and adds an update
		// descriptor with version 2 and the APK it names, so only the update check differs.
		Path data = tmp.newFolder("data").toPath();
		for (String f : new String[] {"books.json", "books", "covers"}) {
			Files.createSymbolicLink(data.resolve(f), new File("stubs/data/" + f).getAbsoluteFile().toPath());
		}
		Files.write(data.resolve("android_update.xml"), ("<update><version>2</version><name>2.0</name>"
				+ "<url>http://api.bookshelf.example/files/ddt-2.apk</url></update>").getBytes(StandardCharsets.UTF_8));
		Files.createDirectory(data.resolve("files"));
		byte[] apk = "an apk".getBytes(StandardCharsets.UTF_8);
		Files.write(data.resolve("files/ddt-2.apk"), apk);
		d.server.stop();
		// Reassigning d.server makes the rule's after() stop this server rather than the one
		// already stopped.
		d.server = BookServer.start(data.toFile());
		MainActivity a = shelf();
		waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(offer).getTitle().toString());
		// Accepting the offer downloads the APK and hands the saved file to the package installer
		// through a VIEW intent; that file must hold exactly the served bytes.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the installer", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
