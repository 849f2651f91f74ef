/*
 * Reads the version XML into VersionInfo objects with a pull parser. An ArcadeGameVersion tag
 * starts an entry with the number from its first attribute, and the showflag and version tags fill
 * integer fields. The startflag tag appends the entry to the list, so entries without startflag
 * are never returned. A tag read after startflag still changes the entry already added.
 */
package com.game.store.allview;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionParser {
	public static List<VersionInfo> parseVersion(InputStream inStream) throws IOException,
			XmlPullParserException {
		List<VersionInfo> agVersionList = null;
		VersionInfo agVersion = null;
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
				agVersionList = new ArrayList<VersionInfo>();
				break;
			case XmlPullParser.START_TAG:// 開始元素事件
				String tagName = parser.getName();
				switch (tagName) {
				case "ArcadeGameVersion":
					agVersion = new VersionInfo();
					// A non-numeric attribute or flag text throws NumberFormatException, which
					// fetchVersion catches, returning null.
					int version = Integer.parseInt(parser.getAttributeValue(0));
					agVersion.setVersion(version);
					Log.i("moregamelog", "getAGV tagName:" + tagName);
					break;
				case "startflag":
					String startFlag = parser.nextText();
					agVersion.setStartFlag(Integer.parseInt(startFlag));
					agVersionList.add(agVersion);
					break;
				case "showflag":
					String showFlag = parser.nextText();
					agVersion.setShowFlag(Integer.parseInt(showFlag));
					break;
				case "version":
					String versionCode = parser.nextText();
					agVersion.setVersionCode(Integer.parseInt(versionCode));
					break;
				}
				break;
			case XmlPullParser.END_TAG:// 結束元素事件
				break;
			}
			// 幫助索引到下一個事件的tag
			eventType = parser.next();
		}
		return agVersionList;
	}
}
