package com.zenronix.hodo.palm.picture;

/**
 * 
 * 此文件名：Utils.java
 * 功能：图片处理Utils
 *
 */
public class Utils {

	/***
	 * 获取宽（固定返回1）
	 */
	public static int getWidth(int width) {
		return 1;
	}

	/***
	 *  获取高
	 * @param width 传入的屏幕宽度以百分比的方式
	 * @param height 目标高
	 * @param targetwidth 传入的屏幕宽
	 */
	public static int getHeight(int width, int height, int targetwidth) {
		// Multiplies first: targetwidth 1080, width 100 and height 30 give 32400 / 100 = 324.
		return targetwidth * height / width;
	}
}
