/*
 * Wraps File.mkdirs, which also returns false when the directory already exists.
 */
package com.bridanix.mobile.jgdc;

import java.io.File;

public class FileUtils {
	// 创建目录及其父目录
	public static boolean mkDirs(String path) {
		return new File(path).mkdirs();
	}
}
