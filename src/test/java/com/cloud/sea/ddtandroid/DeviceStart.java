/*
 * Runs the app against the data served by BookServer and produces a picture of the loaded shelf.
 * It waits until the shelf has items and a cell for each of them, then until every cover bitmap is
 * narrower than 200 pixels. It prints each book's name with its button label and draws the
 * window's decor view into an ARGB bitmap, which it saves as target/shelf.png.
 */
package com.cloud.sea.ddtandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test (the README names its command): runs the app as a tablet would, against
 * the server stand-in, prints the shelf and writes the screen to target/shelf.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceStart {

	@Rule
	public final Device d = new Device();

	@Test
	public void start() throws Exception {
		d.network(true);
		MainActivity a = d.launch();
		Device.waitFor("the shelf", () -> a.imgAry.size() > 0 && a.getGV().getChildCount() == a.imgAry.size());
		for (int i = 0; i < a.getGV().getChildCount(); i++) {
			ImageView cover = (ImageView) a.getGV().getChildAt(i).findViewById(R.id.gridview_img);
			Device.waitFor("the covers", () -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() < 200);
		}
		for (int i = 0; i < a.imgAry.size(); i++) {
			System.out.println(a.imgAry.get(i).prodname + "\t" + Device.label(a, a.imgAry.get(i).book_guid));
		}
		View screen = a.getWindow().getDecorView();
		// The bitmap takes the decor view's own size, so it captures the whole 1280x800 landscape
		// screen set by the config.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/shelf.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/shelf.png");
	}
}
