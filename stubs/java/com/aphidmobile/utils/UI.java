package com.aphidmobile.utils;

import android.view.View;

/** Stand-in for the aphidmobile flip library's view helper. */
public class UI {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View parent, int id) {
		return (T) parent.findViewById(id);
	}
}
