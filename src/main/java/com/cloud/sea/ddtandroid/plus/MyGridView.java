package com.cloud.sea.ddtandroid.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView that tells its adapter when it is only measuring (isOnMeasure). */
public class MyGridView extends GridView {

	public boolean isOnMeasure;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		isOnMeasure = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		isOnMeasure = false;
		super.onLayout(changed, l, t, r, b);
	}
}
