package com.meldenor.a.viewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ViewerCacheUtils  {
	Context _context;
	final String fileStorageLocation;								// "phone" or "SD"
	private String SDCardStoragePath;							// from strings.xml
	/**
	 * Static, so each new instance overwrites it for all instances.
	 */
	private static String SDCardFullPath;				// includes the root external storage directory

	public ViewerCacheUtils(Context context, String fileStorageloc) {
		fileStorageLocation = fileStorageloc;
		_context = context;
		SDCardStoragePath = _context.getString(R.string.SDCardStoragePath);
		SDCardFullPath = MeldenorViewerActivity.externalStorageDirectory + SDCardStoragePath;
	}
	/**
	 * Looks in bundled assets first, then in phone storage or on the SD card. Any storage value
	 * other than "phone" (compared case-insensitively) means SD.
	 */
	public Bitmap getBitmapFromCache(String fileName) {
		Bitmap result = getBitmapFromAssets(fileName);
		if (result == null) {
			if (fileStorageLocation.equalsIgnoreCase("phone"))
				result = getBitmapFromFileStorage(fileName);
			else
				result = getBitmapFromSDCard(fileName);
		}
		return result;
	}
	public Bitmap getBitmapFromAssets(String fileName) {
		Bitmap result;
		try {
			InputStream fin = _context.getAssets().open(fileName);		
			result = getBitmapFromStream(fin);
			fin.close();
		} catch (Exception e) {
			Log.e("" + this,"Error getting bitmap for file:" + fileName + ", Error:" + e.getMessage());
			result = null;
		}
		return result;
	}	
	/**
	 * Like getBitmapFromSDCard, this takes a bare name, here of a file in the app's own storage.
	 */
	public Bitmap getBitmapFromFileStorage(String file_name) {
		// This function assumes that the media file has been stored in the file storage direcotry prior
		// to this call. I.e. this function does not load from the server.
		// If resource not found, returns null
		Bitmap result;
		try {
			FileInputStream fin = _context.openFileInput(file_name);
			result = getBitmapFromStream(fin);
			fin.close();
		} catch (Exception e) {
			Log.e("ViewerMediaHolder", " Error in getBitmapFromFileStorage:" + e.getMessage());
			result = null;
		}
		return result;
	}
	public Bitmap getBitmapFromSDCard(String file_name) {
		// This function assumes that the media file has been stored in the file storage direcotry prior
		// to this call. I.e. this function does not load from the server.
		// If resource not found, returns null
		// NOTE -  "file_name" is the name of the file portion only (no path).
		Bitmap result;
		try {
			File bitmapFile = new File(SDCardFullPath, file_name);
			FileInputStream fin = new FileInputStream(bitmapFile);
			result = getBitmapFromStream(fin);
			fin.close();
		} catch (Exception e) {
			Log.e("ViewerMediaHolder", " Error in getBitmapFromSDCard:" + e.getMessage());
			result = null;
		}
		return result;	
	}
	/**
	 * After each exception or out-of-memory error, inSampleSize rises by one (1, then 2, then 3)
	 * and decoding is retried. After three failures it returns null. A null decode without an
	 * exception counts as success.
	 */
	public Bitmap getBitmapFromStream(InputStream is) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		int sampleSize = 1;			// 1: full size
		boolean success = false;
		int attempts = 0;			// number of attempts
		bmOptions.inSampleSize = sampleSize;
		Bitmap result = null;
		while (!success && attempts < 3) {
			try {
				result = BitmapFactory.decodeStream(is,null,bmOptions);
				success = true;
			} catch (Exception | OutOfMemoryError e) {
				Log.e("VIewerMediaHolder", "Error getting bitmap from stream:" + e.getMessage());
				success = false;
				attempts++;
				sampleSize++;
				bmOptions.inSampleSize = sampleSize;
			}
		}
		return result;
	}
	public boolean existsAsAsset(String fileName) {
		// Is fileName (relative to the assets directory) an existing asset?
		boolean result;
		try {
			// open throws IOException when the asset is missing, so reaching here means it exists.
			InputStream fin = _context.getAssets().open(fileName);
			if (fin != null) {
				result = true;
				fin.close();
			} else
				result = false;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
}
