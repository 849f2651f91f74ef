/*
 * Holds four integer values read from a store version record, each zero until set; only the
 * version number has a getter, so the other three are write-only here.
 */
package com.game.store.allview;

public class VersionInfo {
	private int version = 0;
	private int startFlag = 0;
	private int showFlag = 0;
	private int versionCode = 0;
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setStartFlag(int startFlag) {
		this.startFlag = startFlag;
	}

	public void setShowFlag(int showFlag) {
		this.showFlag = showFlag;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

}
