/*
 * Ties a list position and libid to a rectangle, which stays null until assigned.
 */
package com.cloud.sea.ddtandroid.data;

import android.graphics.Rect;

public class HotArea {
	public int position=0;
	public int libid=0;
	public Rect rect;
}
