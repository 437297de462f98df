/*
 * Holds shared constant values, grouped in nested classes.
 */
package com.bridanix.mobile.jgdc;

public class Constants {
	public static class Common {
		// 外部存储下存放下载文件的目录
		public static final String downloadDir = "jgdc/download";
	}
}
