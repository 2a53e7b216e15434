/*
 * Holds the default cover image size, 220 wide by 300 high.
 */
package com.cloud.sea.ddtandroid.utils;

public class ImageSize {

	public  int width   = 220;// 课本封面图片的宽
	public  int height  = 300;// 课本封面图片的高
}
