package com.cloud.sea.ddtandroid.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download indicator over a cover: an arrow before it starts, a ring that fills with the
 * progress, and a tick at 100.
 */
public class ArrowDownloadButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean started = false;
	private int progress = 0;

	public ArrowDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void startAnimating() {
		started = true;
		invalidate();
	}

	public void setProgress(int percent) {
		progress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = Math.min(w, h) / 2 - 6;
		float cx = w / 2, cy = h / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(160, 0, 0, 0));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		if (!started) {
			canvas.drawLine(cx, cy - r / 2, cx, cy + r / 2, paint);
			Path head = new Path();
			head.moveTo(cx - r / 3, cy + r / 6);
			head.lineTo(cx, cy + r / 2);
			head.lineTo(cx + r / 3, cy + r / 6);
			canvas.drawPath(head, paint);
		} else if (progress >= 100) {
			Path tick = new Path();
			tick.moveTo(cx - r / 2, cy);
			tick.lineTo(cx - r / 8, cy + r / 3);
			tick.lineTo(cx + r / 2, cy - r / 3);
			canvas.drawPath(tick, paint);
		} else {
			paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
			canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, progress * 360 / 100f, false, paint);
		}
	}
}
