/*
 * Turns a game-list XML stream into GameEntry objects with a pull parser. Each ArcadeGame start
 * tag begins a new entry, and the Gname, Iconname, Pgname and Devname tags fill its fields. The
 * NewFlag tag appends the entry to the result, so an entry with no NewFlag is never returned. A
 * child tag read after NewFlag still changes the entry already added.
 */
package com.game.store.allview;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArcadeGameParser {
	public static  List<GameEntry> parseGameList(InputStream inStream) throws IOException,XmlPullParserException {
		List<GameEntry> agList = null;
		GameEntry ag = null;
		
		// 由android.util.Xml建立一個XmlPullParser的實例
		XmlPullParser parser = Xml.newPullParser();
		// 設置需要解析的XML資料
		parser.setInput(inStream, "UTF-8");
		
		// 產生第一個事件
		int eventType = parser.getEventType();
		// 只要不是文件結束事件，就持續作迴圈
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT: // 文件開始，初始工作先作在這
				agList = new ArrayList<GameEntry>();
				break;
			case XmlPullParser.START_TAG:// 開始元素事件
				String name = parser.getName();
				switch (name) {
				case "ArcadeGame":
					ag = new GameEntry();
					// The id comes from the first attribute, whatever its name, and a non-numeric
					// value throws NumberFormatException out of the method. Example: <ArcadeGame
					// id="7"> gives gameId 7.
					int gameId = Integer.parseInt(parser.getAttributeValue(0));
					ag.setGameId(gameId);
					break;
				case "Gname":
					String title = parser.nextText();
					ag.setTitle(title);
					break;
				case "Iconname":
					String iconName = parser.nextText();
					ag.setIconName(iconName);
					break;
				case "Pgname":
					String packageName = parser.nextText();
					ag.setPackageName(packageName);
					break;
				case "Devname":
					String devName = parser.nextText();
					ag.setInfo(devName);
					break;
				case "NewFlag":
					String newFlagName = parser.nextText();
					ag.setNewFlag(newFlagName);
					agList.add(ag);
					break;
				}
				break;
			case XmlPullParser.END_TAG:// 結束元素事件
				break;
			}
			// 幫助索引到下一個事件的tag
			eventType = parser.next();
		}
		return agList;
	}
}
