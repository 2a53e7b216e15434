package com.cloud.sea.ddtandroid.plus.photobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture larger than the screen by decoding only the part in view; a drag moves that
 * part.
 */
public class LargeImageView extends View {

	private BitmapRegionDecoder decoder;
	private int imageWidth, imageHeight;
	private final Rect rect = new Rect();
	private final BitmapFactory.Options options = new BitmapFactory.Options();
	private float lastX, lastY;

	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		options.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	public void setInputStream(InputStream is) {
		try {
			decoder = BitmapRegionDecoder.newInstance(is, false);
			imageWidth = decoder.getWidth();
			imageHeight = decoder.getHeight();
			invalidate();
		} catch (IOException e) {
			Log.d("large", "not a picture " + e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.d("large", e.toString());
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The view starts on the middle of the picture.
		rect.left = Math.max(0, (imageWidth - w) / 2);
		rect.top = Math.max(0, (imageHeight - h) / 2);
		rect.right = rect.left + w;
		rect.bottom = rect.top + h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			moveBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
			lastX = event.getX();
			lastY = event.getY();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void moveBy(int dx, int dy) {
		if (imageWidth > rect.width()) {
			int left = Math.max(0, Math.min(imageWidth - rect.width(), rect.left + dx));
			rect.offsetTo(left, rect.top);
		}
		if (imageHeight > rect.height()) {
			int top = Math.max(0, Math.min(imageHeight - rect.height(), rect.top + dy));
			rect.offsetTo(rect.left, top);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (decoder == null || rect.isEmpty()) {
			return;
		}
		Rect part = new Rect(rect);
		if (!part.intersect(0, 0, imageWidth, imageHeight)) {
			return;
		}
		Bitmap bmp = decoder.decodeRegion(part, options);
		if (bmp != null) {
			canvas.drawBitmap(bmp, part.left - rect.left, part.top - rect.top, null);
		}
	}
}
