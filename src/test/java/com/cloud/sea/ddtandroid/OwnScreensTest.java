/*
 * Checks activities that are opened directly rather than from the app's menus, plus the HTTP
 * WorkerThread. Views are judged by rendering them into bitmaps and reading pixels. The testmp3
 * screen is probed over HTTP on port 8080. WorkerThread is given one already-bound connection and
 * is driven with raw HTTP/1.1 requests from a loopback socket.
 */
package com.cloud.sea.ddtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cloud.sea.ddtandroid.httpserver.server.WorkerThread;
import com.cloud.sea.ddtandroid.plus.photobox.ScaleHBox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens nothing in the menus links to, and the library's WorkerThread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OwnScreensTest {

	@Rule
	public final Device d = new Device();

	private <T extends Activity> T open(Class<T> type) {
		return d.start(type, new Intent(Device.app(), type));
	}

	/**
	 * Draws the view into an ARGB bitmap and returns its middle pixel; the tests read (p >> 8 &
	 * 0xff) as green and (p & 0xff) as blue.
	 */
	private static int centre(View v) {
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	@Test
	public void photoViewShowsTheSceneAndADragMovesIt() {
		View big = open(PhotoViewActivity.class).findViewById(R.id.imageView1);
		int before = centre(big);
		// the middle of the scene is its green circle, its edges are sky blue
		assertTrue((before >> 8 & 0xff) > (before & 0xff) + 40);
		long t = SystemClock.uptimeMillis();
		// A 700-pixel drag to the left moves the scene so that a sky-blue part ends up at the
		// centre, which the blue-over-green check detects.
		big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 400, 0));
		big.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 400, 0));
		big.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 400, 0));
		int after = centre(big);
		assertTrue((after & 0xff) > (after >> 8 & 0xff));
	}

	@Test
	public void sceneBoxesShowTheSceneAndCloseOnBtnx1() {
		for (Class<? extends Activity> type : new Class[] {TestBoxAtv.class, ScaleHBox.class}) {
			Activity box = open(type);
			ImageView photo = (ImageView) box.findViewById(R.id.photo2);
			// Both boxes load the same 2400-wide scene into photo2.
			assertEquals(2400, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
			box.findViewById(R.id.btnx1).performClick();
			assertTrue(box.isFinishing());
		}
	}

	private static HttpURLConnection get(String path) throws IOException {
		// NO_PROXY keeps the request on loopback whatever the proxy settings are.
		return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection(Proxy.NO_PROXY);
	}

	@Test
	public void testmp3ServesAssetsWhileOpen() throws Exception {
		open(testmp3.class);
		HttpURLConnection scene = get("/scene.jpg");
		assertEquals(200, scene.getResponseCode());
		assertEquals("image/jpeg", scene.getContentType());
		try (InputStream in = scene.getInputStream(); InputStream asset = Device.app().getAssets().open("scene.jpg")) {
			assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
		}
		assertEquals(404, get("/none.png").getResponseCode());
		// Closing the rule destroys the screen, which must stop its server, so the next connection
		// attempt has to throw.
		d.close();
		try {
			get("/scene.jpg").getResponseCode();
			throw new AssertionError("still serving");
		} catch (IOException stopped) {
			// refused: the server stopped with the screen
		}
	}

	@Test
	public void browserPlusOpens() {
		assertFalse(open(BrowserPlus.class).isFinishing());
	}

	@Test
	public void workerThreadServesOneConnectionUntilItCloses() throws Exception {
		UriHttpRequestHandlerMapper handlers = new UriHttpRequestHandlerMapper();
		handlers.register("*", (request, response, context) ->
				response.setEntity(new StringEntity("page " + request.getRequestLine().getUri())));
		HttpService service = new HttpService(new ImmutableHttpProcessor(new ResponseContent()), handlers);
		// Port 0 takes any free port and a backlog of 1 is enough; the client connects before
		// accept(), so the accepted socket is ready to bind.
		try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), listen.getLocalPort())) {
			DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(8 * 1024);
			conn.bind(listen.accept());
			WorkerThread worker = new WorkerThread(service, conn);
			worker.start();
			OutputStream out = client.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
			// Both requests go over the same connection, which checks that the worker keeps
			// serving after the first response.
			for (String path : new String[] {"/a", "/b"}) {
				out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				assertEquals("HTTP/1.1 200 OK", in.readLine());
				String line;
				int length = 0;
				while (!(line = in.readLine()).isEmpty()) {
					if (line.startsWith("Content-Length:")) {
						// "Content-Length:" is 15 characters long, so substring(15) leaves just
						// the number; "page /a" gives 7.
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				char[] body = new char[length];
				assertEquals(length, in.read(body));
				assertEquals("page " + path, new String(body));
			}
			// The worker is still alive between requests; closing the client ends its loop, and
			// within five seconds it must exit and have closed the server connection.
			assertTrue(worker.isAlive());
			client.close();
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertFalse(conn.isOpen());
		}
	}
}
