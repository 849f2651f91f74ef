/*
 * Unpacks a zip archive into the store folder, replacing what was there, from either a downloaded
 * stream or the bundled asset moregames.zip. unzipToStore is static and needs only a stream and a
 * context. copyBundledZip needs an instance, whose constructor stores the asset manager and also
 * puts the context in a static field shared by every instance.
 */
package com.game.store.allview;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameStoreExtractor {

	private static Context appContext;

	
	/**
	 * delete game store files
	 */
	private static void deleteRecursively(final File dir_or_file) { 
		// Removes everything under the given folder, deleting children before their parent because
		// a directory must be empty to be deleted. The folder passed in is itself kept, so the
		// store folder survives for unzipToStore to write into. Delete failures are ignored.
		File[] fileList = dir_or_file.listFiles(); 
		if (fileList != null) { 
			for (File file : fileList) { 
				if (file.isDirectory() || file.exists()) { 
					deleteRecursively(file); 
					try{  
				         file.delete();  
				    }catch(Exception ex){  
				    }
				}   
			} 
		} 
	} 	
	
	/**
	 * unzip file to store & delete before unzip
	 * @param zipStream
	 * @param context
	 * @return whether the whole file was unzipped
	 */
	public static boolean  unzipToStore(InputStream zipStream, Context context)
	{
		try
		{
		    String theStoreDirectory = StoreConfig.getStoreDirectory(context);  
		    File theStoreFolder = new File(theStoreDirectory);

		    // read the whole file before the store is deleted, so a download that fails midway keeps it
		    ByteArrayOutputStream archive = new ByteArrayOutputStream();
		    try (zipStream) {
		        byte[] chunk = new byte[48*1024];
		        int n;
		        while ((n = zipStream.read(chunk)) != -1) {
		            archive.write(chunk, 0, n);
		        }
		    }
		    
		    // An existing folder is emptied, and a missing one is created together with its
		    // parents.
		    if(theStoreFolder.exists()) {
				Log.i("moregamelog","deleteAllFiles");
				deleteRecursively(theStoreFolder); 
			} else {
				theStoreFolder.mkdirs();
			} 
 
	    
		    Log.i("moregamelog","unZipFile");
		    int BUFFER_SIZE = 48*1024; 
		    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()));
		    ZipEntry entry ;
		    int count ;
		    byte data[] = new byte[BUFFER_SIZE];
		    // entries must stay inside the store folder
		    String canonicalStorePath = theStoreFolder.getCanonicalPath() + File.separator;

		    while ((entry = zin.getNextEntry()) != null) {

		        // The entry's path is resolved with .. and links removed before the check. A name
		        // like ../x.png, which resolves above the folder, is skipped, while icons/a.png is
		        // kept.
		        if (!new File(theStoreDirectory + File.separator + entry.getName())
		        		.getCanonicalPath().startsWith(canonicalStorePath)) {
		        	continue;
		        }

		        if (!entry.isDirectory()) {
		        	
		            String file_name = entry.getName();
	            	String store_file_name = theStoreDirectory  + File.separator
		            			+ file_name;
		            FileOutputStream fos = new FileOutputStream(store_file_name);
		            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
		            try {
		                // read returns -1 at the end of the current entry, not of the archive, so
		                // this loop copies just one file.
		                while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
		                   dest.write(data, 0, count);
		                }
		                dest.flush();
		            } finally {
		                dest.close();
		            }
		            
		        } 
		        else // Folder
		        {
		        	(new File(theStoreDirectory  + File.separator
	            			+ entry.getName())).mkdirs();
		        }

		    }
		    zin.close();
		    // Any exception, from reading the stream or from writing a file, falls to the catch
		    // below and yields false.
		    return true;
	    } catch(Exception e) {
	    	Log.i("mp","unZipFile Exception - " + e.toString());
	    }
		return false;
	}
	
	/**
	 * copy bundled game store zip file to store folder from asset folder
	 * @return
	 */
	public boolean copyBundledZip() {

		try {
			Log.i("moregamelog","copyFiles");
			// Uses the context stored by the constructor, and unzipToStore closes the asset
			// stream.
			return unzipToStore(assets.open("moregames.zip"), appContext);

		} catch (Exception e) {
			Log.i("moregamelog","copyFiles Exception - " + e.toString()); 
		}

		return false;
	}
	
	
	private final AssetManager assets;

	/**
	 * GameStoreExtractor
	 * @param context
	 */
	public GameStoreExtractor(Context context) {

		appContext = context;
		assets = context.getAssets();
	}

}
