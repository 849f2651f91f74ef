/*
 * Fetches the store's version descriptor and its zip archive over HTTP. fetchVersion parses the
 * version XML and returns only its first entry. downloadGameStore hands the response stream to
 * GameStoreExtractor, which unpacks it into the store folder. Both use 60-second connect and read
 * timeouts, catch every exception, disconnect in finally and report failure as null or false.
 */
package com.game.store.allview;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class GameStoreDownloader {

	/**
	 * fetch game store version info
	 * @param versionUrl
	 * @return
	 */
	public static VersionInfo fetchVersion(String versionUrl) {
		VersionInfo firstStoreInfo = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);            
            InputStream in = conn.getInputStream();
            Log.i("moregamelog","downLoadVersion here:downLoadVersion");
            List<VersionInfo> agVersionList = VersionParser.parseVersion(in);
            if (agVersionList !=null) {
            	if (agVersionList.size() > 0) {
            		Log.i("moregamelog","downLoadVersion count:" + agVersionList.size());
            		// Later entries are ignored. An empty or null list leaves the result null, as
            		// does any exception caught below.
            		firstStoreInfo = agVersionList.get(0);
            	}
            }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return firstStoreInfo;
	}
	
	/**
	 * Download game store and copy it to store directory
	 * @param zipUrl
	 * @param context
	 * @return whether the store was unpacked
	 */
	public static boolean downloadGameStore(String zipUrl, Context context) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(zipUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);            
            InputStream in = conn.getInputStream();
            Log.i("moregamelog","downLoadVersion here:downLoadArcadeGameStore");
            // The extractor reads the stream to its end before this returns, so the disconnect in
            // finally happens only after the whole archive is in memory.
            return GameStoreExtractor.unzipToStore(in, context);
      
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return false;
	}
	
	
}
