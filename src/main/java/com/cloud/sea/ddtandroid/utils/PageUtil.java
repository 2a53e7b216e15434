/*
 * Parses region strings such as "square10,20,30,40" (x, y, width, height) into Android Rect corner
 * coordinates, either scaled to the current view or left as given.
 */
package com.cloud.sea.ddtandroid.utils;

import android.graphics.Rect;

public class PageUtil {

	//返回根据缩放比例修改的Rect，以免受到屏幕宽度的影响
	public static Rect  getRect(String strRect,float measuredWidth,float measuredHeight,int offsetWidth,int offsetHeight)
	{
		Rect rect=new Rect(0,0,0,0);
		// Too-short input or a parse failure yields an empty zero Rect.
		if(strRect.length()<7)
			return rect;
		strRect=strRect.replace("square", "");
		String[] tokens = strRect.split(",");
		try {			
			if(tokens.length!=4)
				return rect;
			int dx=Integer.parseInt(tokens[0]);
			// Example: "square10,20,30,40" with scales 2 and 3 and offsetWidth 5 gives x=20+5=25,
			// y=60, right=60+25=85, bottom=120+60=180; the int casts truncate fractions.
			dx=(int) (dx*measuredWidth);
			int dy=Integer.parseInt(tokens[1]);
			dy=(int) (dy*measuredHeight);
			int cx=Integer.parseInt(tokens[2]);
			cx=(int) (cx*measuredWidth);
			int cy=Integer.parseInt(tokens[3]);
			cy=(int) (cy*measuredHeight);
			dx+=offsetWidth;
			// Width and height become the right and bottom edges by adding them to the left and
			// top.
			cx+=dx;
			cy+=dy;
			rect = new Rect(dx, dy, cx, cy);
		} catch (Exception e) {
		}
		return rect;
	}
	//返回不根据宽度修改的源Rect
	public static Rect  getRect(String strRect)
	{
		Rect rect= new Rect ();
		// "square1,2,3,4", exactly 13 characters, is the shortest string that gets parsed.
		if(strRect.length()<13)
			return rect;
		strRect=strRect.replace("square", "");
		String[] tokens = strRect.split(",");
		try {			
			if(tokens.length!=4)
				return rect;
			int dx=Integer.parseInt(tokens[0]);
			int dy=Integer.parseInt(tokens[1]);
			int cx=Integer.parseInt(tokens[2]);
			int cy=Integer.parseInt(tokens[3]);
			cx+=dx;
			cy+=dy;
			rect = new Rect(dx, dy, cx, cy);
		} catch (Exception e) {
		}
		return rect;
	}
}
