package com.game.store.allview;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StoreConfig {

	/**
	 * fetch version url
	 * @return
	 */
	public static String getVersionUrl() { 
		return "https://store.example/arcade/ArcadeGameVersion.xml";	
	}
	
	/**
	 * get store directory in the app's external files folder, or on external storage as fallback
	 * @param context
	 * @return
	 */
	public static String getStoreDirectory(Context context) {
		String rtnPath = "";
		try {
			File externalPath = context.getExternalFilesDir(null);
			String externalPathStr = externalPath.getAbsolutePath();
			rtnPath = externalPathStr + "/MGameStore/";
		} catch (Exception e) {
			e.printStackTrace();
			try
			{
				String etPath = Environment.getExternalStorageDirectory()
						.getCanonicalPath();
				rtnPath = etPath + "/MGameStore";

			} catch (IOException e1) {
				e1.printStackTrace();
				rtnPath = "";
			}
		}

		return rtnPath;
	}
	
	/**
	 * fetch store zip file
	 * @return
	 */
	public static String getZipUrl() { 
		return "https://store.example/arcade/moregames.zip";
	}
	
	
	/**
	 * Default game store version
	 * @return
	 */
	public static int getDefaultVersion() {
		return 43;
	}

}
