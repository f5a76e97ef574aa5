package com.meldenor.a.viewer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

/**
 * Base for JSON objects that list media files. Subclasses supply the URL resource base and the
 * file nodes.
 */
public abstract class ViewerCacheableFiles {
	protected Context _context;
	protected ViewerCacheUtils myCacheUtils;
	public ViewerMediaHolder myMediaHolder;
	
	public ViewerCacheableFiles(Context context) {
		_context = context;
		// getUrlResourceBase is called from this constructor, before subclass fields are
		// initialised, so overrides must not depend on those fields.
		myMediaHolder = new ViewerMediaHolder(_context, getUrlResourceBase()); 
	}
	/**
	 * Skipped when the resource base is null or empty. Errors are logged, not thrown.
	 */
	public void cacheFiles() {
		try {
			String urlRB = getUrlResourceBase();
			if (urlRB != null && urlRB.length() > 0) {
				ViewerMediaHolder m = new ViewerMediaHolder(_context, urlRB);
				m.cache_files(this);
			}
		} catch (Exception e) {
			Log.e("" + this, "Error in cacheFiles:" + e.getMessage());
		}
	}
	public void deleteFiles() {
	}
	/**
	 * Linear search by the "id" text, where the first match wins. A node without "id" throws, and
	 * the whole lookup then returns null.
	 */
	public JsonNode getFileNode(String file_id) {
		JsonNode result;
		try {
			Iterator<JsonNode> files = getFiles();
			if (files == null)
				result = null;
			else {
				result = null;
				while (files.hasNext()) {
					JsonNode j_file = files.next();
					if (j_file.get("id").getTextValue().equals(file_id)) {
						result = j_file;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e("" + this, "Error in getFileNode:" + e.getMessage());
			result = null;
		}
		return result;
	}
	public boolean exists(String filename) {
		return myMediaHolder.exists(filename);
	}
	public boolean existsAsAsset(String filename) {
		return myMediaHolder.existsAsAsset(filename);
	}
	public String getFullpath(String filename) {
		// Return the full path to this file name on the SD card.
		String result = getFullFilename(filename);
		if (result != null) {
			result = myMediaHolder.getSDCardFullPath() + "/" + result;
		}
		return result;
	}
	public String getFullFilename(String filename) {
		// Return the full file name (including extension) for the given filename.
		String result = null;
		// first, find the file object that matches this filename:
		JsonNode j_file = getFileNode(filename);
		if (j_file != null) {
			// now get the exact file name:
			result = ViewerMediaHolder.createFileName(j_file);
		}						
		return result;
	}
	/**
	 * Tries assets first, then the media holder cache. Returns null when no file node matches or
	 * neither source has the bitmap.
	 */
	public Bitmap getBitmap(String filename) {
		Bitmap result = null;
		try {
			String file_name = getFullFilename(filename);
			// first, try to get the bitmap from assets:
			try {
				// Created lazily with "SD" storage. Only its asset lookup is used here.
				if (myCacheUtils == null)
					myCacheUtils = new ViewerCacheUtils(_context, "SD");
				result = myCacheUtils.getBitmapFromAssets(file_name);
				if (result != null) {
					return result;
				}
			} catch (Exception e) {}		// don't do anything so we go on to get the file:			
				if (file_name != null) {
					result = myMediaHolder.getBitmapFromCache(file_name);
				}
				else
					result = null;
		} catch (Exception e) {
			Log.e("" + this,"Error in getBitmap:" + e.getMessage());
		}
		return result;
	}
	// Functions that need to be overriden:
	protected abstract String getUrlResourceBase();
	protected abstract Iterator<JsonNode> getFiles();
	protected abstract String file_path_prefix();
}
