/*
 * Plain holder for one version record, filled and read through setters and getters. versionCode
 * and forceUpdate are ints and default to 0. descriptContent starts as an empty string, and
 * nothing here assigns it, so its getter never returns null.
 */
package com.bridanix.mobile.jgdc;

public class VersionInfo {
	private int versionCode;
	private String downloadUrl;
	private int forceUpdate;
	private String from;
	private String descriptContent = "";

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(int forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getDescriptContent() {
		return descriptContent;
	}
}
