package com.cloud.sea.ddtandroid.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The book detail's description text. */
public class MuTextView extends TextView {

	public MuTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
