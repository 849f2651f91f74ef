/*
 * Holds one game read from the game list: its id, title, icon file name, package name, info text
 * and new-flag string.
 */
package com.game.store.allview;

public class GameEntry {
	private int gameId = 0;
	private String iconName = "";
	private String packageName = "";
	private String info = "";
	private String title = "";
	private String newFlag = "";
	
	public GameEntry()
	{
		// The constructor replaces the field's 0 with -1, so an id that was never set reads as -1.
		// The string fields start empty rather than null.
		this.gameId = -1;
	}
	
	public String getIconName() {
		return iconName;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}
	
}
