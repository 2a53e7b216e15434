package com.cloud.sea.ddtandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

	/** A book's stage size from "800x1280" or "1024*768"; ImageSize's defaults when unreadable. */
	public static ImageSize bookStage(String stage) {
		ImageSize p = new ImageSize();
		if (stage == null) {
			return p;
		}
		String[] wh = stage.trim().split("[xX*]");
		try {
			if (wh.length == 2) {
				int w = Integer.parseInt(wh[0].trim());
				int h = Integer.parseInt(wh[1].trim());
				if (w > 0 && h > 0) {
					p.width = w;
					p.height = h;
				}
			}
		} catch (NumberFormatException e) {
			Log.d("img", "stage " + stage);
		}
		return p;
	}

	/** (width, height) fitted into maxWidth x maxHeight, aspect kept. */
	public static ImageSize getSize(int width, int height, int maxWidth, int maxHeight) {
		ImageSize p = new ImageSize();
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		p.width = Math.round(width * scale);
		p.height = Math.round(height * scale);
		return p;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bmp;
	}

	/**
	 * Writes the page picture in data over path, scaled to fit width by height less menuHeight
	 * with its aspect kept.
	 */
	public static void createBookImage(int width, int height, byte[] data, String path, boolean vertical, int menuHeight) {
		Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (src == null) {
			Log.d("img", "not a picture: " + path);
			return;
		}
		ImageSize p = getSize(src.getWidth(), src.getHeight(), width, height - menuHeight);
		Bitmap page = Bitmap.createScaledBitmap(src, Math.max(1, p.width), Math.max(1, p.height), true);
		try {
			FileOutputStream out = new FileOutputStream(path);
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.d("img", "write error " + path);
		}
	}
}
