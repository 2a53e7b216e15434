/*
 * Exercises the reader on the free book. setUp places that book as a finished download before the
 * shelf is launched, so its shelf button opens it. Opening unpacks page images for the screen in
 * the background before PgActivity is requested. The tests then turn pages, use the panel, zoom
 * with ScaleVBox and tap the page's hot area, whose clip is decoded on a separate DecodeThread.
 * Playback is observed through BTT log lines, toasts, uncaught exceptions that play() catches, and
 * the Speaker shadow, which records what reaches the audio track; tests that replace the clip edit
 * the package's media table before opening.
 */
package com.cloud.sea.ddtandroid;

import static com.cloud.sea.ddtandroid.Device.FREE;
import static com.cloud.sea.ddtandroid.Device.cell;
import static com.cloud.sea.ddtandroid.Device.label;
import static com.cloud.sea.ddtandroid.Device.shelfLoaded;
import static com.cloud.sea.ddtandroid.Device.waitFor;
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cloud.sea.ddtandroid.plus.photobox.ScaleVBox;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderTest {

	@Rule
	public final Device d = new Device();
	MainActivity shelf;

	@Before
	public void setUp() throws Exception {
		// Placing the package before launch lets the shelf show FREE as downloaded from its first
		// load.
		Device.downloaded(FREE);
		d.network(true);
		shelf = d.launch();
		shelfLoaded(shelf, 3);
	}

	/** Opens the free book from its shelf button and starts the reader the shelf asked for. */
	private PgActivity open() {
		// The shelf unpacks the book first, so the start request is polled for before next()
		// builds the reader.
		cell(shelf, FREE).findViewById(R.id.gv_btn).performClick();
		waitFor("the reader", () -> shadowOf(shelf).peekNextStartedActivity() != null);
		return (PgActivity) d.next(shelf);
	}

	/**
	 * pgtx shows the 1-based number of the current page.
	 */
	private static String page(PgActivity pg) {
		return ((TextView) pg.findViewById(R.id.pgtx)).getText().toString();
	}

	@Test
	public void openUnpacksPagesForTheScreenThenOpensDirectly() {
		TextView overlay = (TextView) cell(shelf, FREE).findViewById(R.id.dtx);
		cell(shelf, FREE).findViewById(R.id.gv_btn).performClick();
		// The overlay changes synchronously on the click; by the time the reader is requested it
		// shows the unpack progress.
		assertEquals("加载中..", overlay.getText().toString());
		waitFor("the reader", () -> shadowOf(shelf).peekNextStartedActivity() != null);
		assertTrue(overlay.getText().toString().startsWith("解压中..."));
		String folder = SDCardHelper.AppRoot() + "books/" + SDCardHelper.AppUnid() + "/" + FREE + "/";
		assertEquals(2, SDCardHelper.bookExist(FREE));
		// Page files are named md5(AppUnid) plus the page's libid, as Device.downloaded sets them;
		// 101 is the first page.
		Bitmap p1 = BitmapFactory.decodeFile(folder + SecurityUtil.md5(SDCardHelper.AppUnid()) + "101");
		// The unpacked page keeps the 800:1280 shape of the stage: for a 500x800 page,
		// 500*1280/800 = 800 and 800/10 = 80, and the integer division leaves room for small
		// rounding.
		assertTrue(p1.getHeight() > 320 && p1.getWidth() * 1280 / p1.getHeight() / 10 == 80);
		PgActivity pg = (PgActivity) d.next(shelf);
		pg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.idle();
		// Records when bookindex.jso was written; an unchanged time after the second open shows
		// that the book was not unpacked again.
		long unpacked = new File(folder + "bookindex.jso").lastModified();
		cell(shelf, FREE).findViewById(R.id.gv_btn).performClick();
		// No wait is needed here: a book that is already unpacked is requested at once on the
		// click.
		assertNotNull(shadowOf(shelf).getNextStartedActivity());
		assertEquals(unpacked, new File(folder + "bookindex.jso").lastModified());
	}

	@Test
	public void readerShowsPagesInOrderWithTheirNumber() {
		PgActivity pg = open();
		assertEquals("1", page(pg));
		ImageView photo = (ImageView) pg.findViewById(R.id.photo);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The corner pixel of page 1 must have a red value close to 0xE5, within 8.
		assertEquals(0xE5, (shown.getPixel(5, 5) >> 16) & 0xff, 8);
		pg.findViewById(R.id.nextp).performClick();
		shown = ((BitmapDrawable) ((ImageView) pg.findViewById(R.id.photo)).getDrawable()).getBitmap();
		assertEquals("2", page(pg));
		// For page 2 the tolerance 0xB5 - 0x64 + 8 = 89 accepts any red value from 0x5C upwards,
		// and a blue value above 0xE0 is what identifies the page.
		assertEquals(0xB5, shown.getPixel(5, 5) >> 16 & 0xff, 0xB5 - 0x64 + 8);
		assertTrue((shown.getPixel(5, 5) & 0xff) > 0xE0);
	}

	@Test
	public void pagesTurnWrapAtTheEndAndJumpByPicker() {
		PgActivity pg = open();
		// On page 1, previous stays on page 1; forward from page 4 wraps to page 1, so the book
		// has four pages.
		pg.findViewById(R.id.prep).performClick();
		assertEquals("1", page(pg));
		for (int i = 0; i < 3; i++) {
			pg.findViewById(R.id.nextp).performClick();
		}
		assertEquals("4", page(pg));
		pg.findViewById(R.id.nextp).performClick();
		assertEquals("1", page(pg));
		// Tapping the page number opens a NumberPicker dialog that ranges up to the page count.
		pg.findViewById(R.id.pgtx).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("跳转到页面", shadowOf(dialog).getTitle().toString());
		NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
		assertEquals(4, picker.getMaxValue());
		picker.setValue(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("3", page(pg));
	}

	@Test
	public void panelTogglesAndFirstButtonHidesIt() {
		PgActivity pg = open();
		// on the first page PgActivity gives btn_sc1 a listener of its own
		pg.findViewById(R.id.nextp).performClick();
		// The panel starts hidden and each btn_x click toggles it; btn_sc1 then removes it with
		// GONE rather than INVISIBLE.
		View lbc = pg.findViewById(R.id.lbc);
		assertEquals(View.INVISIBLE, lbc.getVisibility());
		pg.findViewById(R.id.btn_x).performClick();
		assertEquals(View.VISIBLE, lbc.getVisibility());
		pg.findViewById(R.id.btn_x).performClick();
		assertEquals(View.INVISIBLE, lbc.getVisibility());
		pg.findViewById(R.id.btn_x).performClick();
		pg.findViewById(R.id.btn_sc1).performClick();
		assertEquals(View.GONE, lbc.getVisibility());
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point, dispatched straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean clipDecoded() {
		// More than four BTT log entries count as the clip having produced frames.
		return ShadowLog.getLogsForTag("BTT").size() > 4;
	}

	@Test
	public void hotAreaPlaysItsClipAndTurningPageStopsIt() throws Exception {
		PgActivity pg = open();
		View photo = pg.findViewById(R.id.photo);
		ShadowLog.clear();
		// A tap outside the hot area must start nothing within 300 ms.
		tap(photo, 100, 100);
		Thread.sleep(300);
		assertFalse(clipDecoded());
		// the hot area is square200,300,400,400 on an 800x1280 stage, shown 500x800 in the middle
		tap(photo, 640, 300);
		waitFor("the clip's frames", ReaderTest::clipDecoded);
		pg.findViewById(R.id.nextp).performClick();
		// Turning the page must set stopmusic.
		assertTrue(pg.stopmusic);
	}

	@Test
	public void zoomViewPagesWithinBoundsPlaysAndReturnsItsPage() throws Exception {
		PgActivity pg = open();
		pg.findViewById(R.id.btn_x).performClick();
		pg.findViewById(R.id.btn_sc2).performClick();
		Intent zoom = shadowOf(pg).getNextStartedActivityForResult().intent;
		// btn_sc2 asks for the zoom view at scale 150 through startActivityForResult.
		assertEquals("150", zoom.getStringExtra("scale"));
		ScaleVBox box = d.start(ScaleVBox.class, zoom);
		TextView number = (TextView) box.findViewById(R.id.btnx2);
		assertEquals("1", number.getText().toString());
		// Paging in the zoom view is bounded: previous at page 1 stays at 1, and the fourth
		// forward click stays at 4, unlike the reader's wrap.
		box.findViewById(R.id.btnx3).performClick();
		assertEquals("1", number.getText().toString());
		for (int i = 0; i < 4; i++) {
			box.findViewById(R.id.btnx4).performClick();
		}
		assertEquals("4", number.getText().toString());
		box.findViewById(R.id.btnx3).performClick();
		box.findViewById(R.id.btnx3).performClick();
		box.findViewById(R.id.btnx3).performClick();
		ShadowLog.clear();
		// the hot area, at 150: the page is 750x1200 for the 800x1280 stage
		tap(box.findViewById(R.id.photo2), 375, 470);
		waitFor("the clip's frames", ReaderTest::clipDecoded);
		box.findViewById(R.id.btnx4).performClick();
		box.findViewById(R.id.btnx1).performClick();
		assertTrue(box.isFinishing());
		// The box's result is passed back by hand, so the reader shows page 2, where the zoom view
		// ended.
		shadowOf(pg).receiveResult(zoom, Activity.RESULT_OK, shadowOf(box).getResultIntent());
		assertEquals("2", page(pg));

		pg.findViewById(R.id.btn_x).performClick();
		pg.findViewById(R.id.btn_sc3).performClick();
		// btn_sc3 asks for scale 200.
		assertEquals("200", shadowOf(pg).getNextStartedActivityForResult().intent.getStringExtra("scale"));
	}

	/** Replaces the free book's clip and gives the one it had; null leaves its hot area without a media row. */
	private static byte[] clip(byte[] mp3) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(SDCardHelper.getBookFilePath(FREE), null, 0);
		// Reads the old clip before changing it, so callers can put it back later.
		Cursor c = db.rawQuery("select msgdata from media where libid = 900", null);
		c.moveToFirst();
		byte[] was = c.getBlob(0);
		c.close();
		if (mp3 == null) {
			// Deleting the row leaves the hot area with no clip to play.
			db.execSQL("delete from media where libid = 900");
		} else {
			db.execSQL("update media set msgdata = ? where libid = 900", new Object[] {mp3});
		}
		db.close();
		return was;
	}

	private ScaleVBox zoom(PgActivity pg) {
		pg.findViewById(R.id.btn_x).performClick();
		pg.findViewById(R.id.btn_sc2).performClick();
		return d.start(ScaleVBox.class, shadowOf(pg).getNextStartedActivityForResult().intent);
	}

	/** Taps, waits for the clip's decode thread and gives what it threw, as a device would crash on. */
	private static Throwable play(View v, float x, float y) throws InterruptedException {
		Throwable[] thrown = {null};
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// An exception that escapes the decode thread reaches this handler; the old handler is
		// restored in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			tap(v, x, y);
			// Joins every thread whose class is named DecodeThread, waiting up to 20 s for each,
			// so playback has finished before the caller checks.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getSimpleName().equals("DecodeThread")) {
					t.join(20000);
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		// Runs any toasts the decode thread posted before returning.
		Device.idle();
		return thrown[0];
	}

	@Test
	public void hotAreaWithoutAClipPlaysNothing() throws Exception {
		// No throwable from either view means the missing clip is handled without a crash.
		clip(null);
		PgActivity pg = open();
		assertNull(play(pg.findViewById(R.id.photo), 640, 300));
		assertNull(play(zoom(pg).findViewById(R.id.photo2), 375, 470));
	}

	@Test
	public void corruptClipShowsAnErrorAndTheNextClipStillPlays() throws Exception {
		// This first call only serves to read the good clip; the empty write is replaced at once
		// by the damaged copy.
		byte[] good = clip(new byte[0]);
		byte[] bad = good.clone();
		// XORs every fiftieth byte (0, 50, 100, ...) with 0x55, damaging frames throughout the
		// clip.
		for (int i = 0; i < bad.length; i += 50) {
			bad[i] ^= 0x55;
		}
		clip(bad);
		PgActivity pg = open();
		View photo = pg.findViewById(R.id.photo);
		assertNull(play(zoom(pg).findViewById(R.id.photo2), 375, 470));
		// Each failure shows the error toast instead of crashing, first in the zoom view and then
		// in the reader.
		assertEquals("IOExceptio ", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(play(photo, 640, 300));
		assertEquals("IOExceptio ", ShadowToast.getTextOfLatestToast());
		// Putting the good clip back shows that a later clip still decodes after the failures.
		clip(good);
		ShadowLog.clear();
		assertNull(play(photo, 640, 300));
		assertTrue(clipDecoded());
	}

	/** Keeps the samples per channel of a track's last write, as a device's speaker plays them. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static so that the test can read what the last write recorded.
		 */
		static int samples;
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Dividing by the channel count turns interleaved shorts into samples per channel, so
			// 2304 shorts in stereo give 1152; returning size reports every sample as written.
			samples = size / track.getChannelCount();
			return size;
		}
	}

	@Test
	@Config(shadows = Speaker.class)
	public void stereoClipPlaysEachSampleOnce() throws Exception {
		// ten frames of stereo silence: MPEG-1 layer III, 128 kbit/s, 44100 Hz, 1152 samples a channel
		byte[] stereo = new byte[4170];
		for (int i = 0; i < stereo.length; i += 417) {
			stereo[i] = (byte) 0xFF;
			stereo[i + 1] = (byte) 0xFB;
			stereo[i + 2] = (byte) 0x90;
		}
		clip(stereo);
		PgActivity pg = open();
		play(pg.findViewById(R.id.photo), 640, 300);
		// A count of 1152 per channel shows that each decoded frame was written once; a doubled or
		// halved count would differ.
		assertEquals(1152, Speaker.samples);
		// Reset so that the zoom view's check cannot pass on the reader's value.
		Speaker.samples = 0;
		play(zoom(pg).findViewById(R.id.photo2), 375, 470);
		assertEquals(1152, Speaker.samples);
	}

	private static MotionEvent fingers(long t, int action, float x) {
		// Two pointers with ids 0 and 1 at y 300: the first stays at x 300 and the second sits at
		// the given x.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			c[i].y = 300;
		}
		c[0].x = 300;
		c[1].x = x;
		return MotionEvent.obtain(t, t + 20, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsTheZoomView() {
		ImageView photo = (ImageView) zoom(open()).findViewById(R.id.photo2);
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		// The second finger goes down 100 px from the first and then moves to 200 px away,
		// doubling the span, so the image matrix's scale must reach 2.
		photo.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400));
		photo.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 500));
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void backClosesReaderAndShelfButtonReadsOpen() {
		// The reader is opened and closed once first; the checks below apply to the second open.
		open().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		PgActivity pg = open();
		// While the reader is open, the shelf button is disabled.
		assertFalse(cell(shelf, FREE).findViewById(R.id.gv_btn).isEnabled());
		// Back returns true and finishes the reader; once the main looper runs, the shelf button
		// shows the open label and is enabled again.
		assertTrue(pg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(pg.isFinishing());
		Device.idle();
		assertEquals("打开", label(shelf, FREE));
		assertTrue(cell(shelf, FREE).findViewById(R.id.gv_btn).isEnabled());
	}
}
