package com.meldenor.a.viewer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.apache.http.util.ByteArrayBuffer;
import org.codehaus.jackson.JsonNode;

/**
 * Class with Bitmap Handling Utils.
 * Uses ViewerCacheUtils and downloads, stores and looks up cached media files.
 */

public class ViewerMediaHolder {
	//The below variable indicates the location of where files will be stored.
	private static final String fileStorageLocation = "SD";
	
	ViewerCacheUtils myCacheUtils;
	private String[] existingFiles;
	private Context _context;
	private String _url_resource_base;
	
	private String SDCardStoragePath;
	private static String SDCardFullPath;
	
	public ViewerMediaHolder(Context c, String urlResourceBase) {
		_context=c;
		_url_resource_base=urlResourceBase;
		
		// The path is static, so every new instance overwrites it for all instances; the last one
		// constructed decides where every holder reads and writes on the SD card.
		SDCardStoragePath=_context.getString(R.string.SDCardStoragePath);
		SDCardFullPath=MeldenorViewerActivity.externalStorageDirectory+SDCardStoragePath;
		
		myCacheUtils=new ViewerCacheUtils(_context, fileStorageLocation);
	}
	
	/**
	 * Looks the icon up under its icon name plus ".png". Only the SD card branch runs while
	 * fileStorageLocation is "SD".
	 */
	public Bitmap getIconForCourse(ViewerCourse course) {
		Bitmap result=null;
		String file_name=course.getIconName() + ".png";
		//first, see if we can get it from storage. We first check the location on the phone file system.
		if (fileStorageLocation.equalsIgnoreCase("phone")) {
			result=myCacheUtils.getBitmapFromFileStorage(file_name);
		}
		//then check the SDCard:
		else {
			result=myCacheUtils.getBitmapFromSDCard(file_name);
		}
		return result;
		
	}
	
	
	
	public Bitmap getBitmapFromResource(Resources r, Integer resId) {
		Bitmap result=null;
		try {
			result=BitmapFactory.decodeResource(r, resId);
		}
		catch (Exception e) {
			Log.e(getClass().toString(), "Error decoding bitmap:" + e.getMessage());
		}
		return result;
	}
	
	public void setUrlResourceBase(String dir) {
		_url_resource_base=dir;
	}

	public void cache_files(ViewerCacheableFiles cf) {
		Iterator<JsonNode> files=cf.getFiles();
		if (files!=null) {
			// Snapshot of internal storage taken once per batch; exists() uses it in phone mode,
			// so files written during this loop are not in it.
			existingFiles=_context.fileList();

			while (files.hasNext()) { 
				JsonNode j_file=files.next();
				String file_name=createFileName(j_file);
				if (file_name!=null && !exists(file_name)) {
					cacheFile(file_name, j_file);
				}
			}
		}
	}
	
	public void cache_friends(JsonNode j) {
		// The "friends" key must be present, since a missing key throws here and nothing catches
		// it.
		Iterator<JsonNode> files=j.get("friends").getElements();
				
		if (files!=null) {
			String extension=_context.getString(R.string.facebookIconExtension);
			while (files.hasNext()) { 
				JsonNode j_file=files.next();
				// The local name comes from the picture URL, while the download below uses that
				// URL as given, with no resource base.
				String file_name=ViewerUtils.getFBIconFilename(j_file.get("facebook_profile_picture_url").getTextValue(), extension);
				if (file_name!=null && !exists(file_name)) {
					cacheFBFile(file_name, j_file.get("facebook_profile_picture_url").getTextValue());
				}
			}
		}
	}

	private boolean cacheFBFile(String file_name, String fullURL) {
		boolean result=false;
		try {
			URL url=new URL(fullURL);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			InputStream is = ucon.getInputStream();

			if (fileStorageLocation.equalsIgnoreCase("phone")) {
				FileOutputStream openFileOutput = _context.openFileOutput(file_name, Context.MODE_PRIVATE);
				// Only names ending in "mp4" stream in chunks; everything else is buffered whole
				// in memory by saveFile.
				if (file_name.endsWith("mp4")) {
					result=saveLargeFile(is, openFileOutput);
				}
				else {
					result=saveFile(is, openFileOutput);
				}
			}
			else {
				//Save to the SD card
				if (MeldenorViewerActivity.externalStorageWritable()) {
					File file = new File(SDCardFullPath, file_name);
					if (!isInsideDirectory(new File(SDCardFullPath), file)) {
						Log.e(getClass().toString(), "Invalid file name. Cannot save:" + file_name);
						return false;
					}
					FileOutputStream openFileOutput = new FileOutputStream(file);
					if (file_name.endsWith("mp4")) {
						result=saveLargeFile(is, openFileOutput);
					}
					else {
						result=saveFile(is, openFileOutput);
					}
				}
				else {
					Log.e(getClass().toString(), "SD card not writable! Cannot save:" + file_name);
					return false;
				}
			}
			try {
				ucon.disconnect();
			}
			catch (Exception ex) {
				//Ignore
			}
			Log.i("" + this, "Saved file" + file_name + " to " + fileStorageLocation);
			
		}
		catch (Exception e) {
			Log.e(getClass().toString(), "File save error:" + e.getMessage());
			result=false;
		}
		return result;
	}
	
	private boolean cacheFile(String file_name, JsonNode j_file) {
		boolean result=false;
		try {
			String retrievalFilename=file_name;
			//Images are downloaded under their name with the png filename suffix added
			if (file_name.endsWith(".png")) {
				String filenameNoExt=file_name.substring(0, (file_name.length() - 4));
				retrievalFilename=filenameNoExt + MeldenorViewerActivity.getPngFilenameSuffix() + ".png";
			}
			String file_path=j_file.get("path").getTextValue();
			// The path from JSON is concatenated as is, so the base and path must supply their own
			// separators.
			String fullPath=_url_resource_base + file_path + retrievalFilename;
			URL url=new URL(fullPath);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			InputStream is = ucon.getInputStream();

			if (fileStorageLocation.equalsIgnoreCase("phone")) {
				FileOutputStream openFileOutput = _context.openFileOutput(file_name, Context.MODE_PRIVATE);
				if (file_name.endsWith("mp4")) {
					result=saveLargeFile(is, openFileOutput);
				}
				else {
					result=saveFile(is, openFileOutput);
				}
			}
			else {
				if (MeldenorViewerActivity.externalStorageWritable()) {
					File file = new File(SDCardFullPath, file_name);
					// Rejects names that resolve outside the storage directory after
					// canonicalisation, e.g. ones containing "..".
					if (!isInsideDirectory(new File(SDCardFullPath), file)) {
						Log.e(getClass().toString(), "Invalid file name. Cannot save:" + file_name);
						return false;
					}
					FileOutputStream openFileOutput = new FileOutputStream(file);
					
					if (file_name.endsWith("mp4")) {
						result=saveLargeFile(is, openFileOutput);
					}
					else {
						result=saveFile(is, openFileOutput);
					}
				}
				else {
					Log.e(getClass().toString(), "SD card not writable! Cannot save:" + file_name);
					return false;
				}
			}
			try {
				ucon.disconnect();
			}
			catch (Exception ex) {
				//Ignore
			}
			Log.i("" + this, "Saved file" + file_name + " to " + fileStorageLocation);
			
		}
		catch (Exception e) {
			Log.e(getClass().toString(), "File save error:" + e.getMessage());
			result=false;
		}
		return result;
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base=dir.getCanonicalPath();
		// The trailing separator keeps "/sd/app" from matching a sibling such as "/sd/appdata/x".
		if (!base.endsWith(File.separator)) {
			base=base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private boolean saveFile(InputStream is, OutputStream fos) {
		boolean result=false;
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			// Reads the whole stream into memory before writing, so it is only suited to small
			// files.
			ByteArrayBuffer baf = new ByteArrayBuffer(64);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			fos.write(baf.toByteArray());
			fos.close();
			result=true;
		}
		catch (Exception e) {
			Log.e(getClass().toString(), "Error in saveFile:" + e.getMessage());
		}
		return result;
	}
	
	private boolean saveLargeFile(InputStream is, OutputStream fos) {
		boolean result=false;
		BufferedInputStream bis=null;
		BufferedOutputStream bos=null;
		int bufferSize=4096;
		byte buffer[] = new byte[bufferSize];

		
		try {
			bis=new BufferedInputStream(is, buffer.length);
			bos=new BufferedOutputStream(fos, bufferSize);
			int len;
			while ((len = bis.read(buffer)) != -1) {
				// A short read copies only its first len bytes; writing the whole buffer would
				// append stale bytes left over from the previous read.
				if (len==bufferSize) {
					bos.write(buffer);
				}
				else {
					for (int i=0; i<len;i++) {
						bos.write(buffer[i]);
					}
				}
			}
			bos.flush(); // before the finally block closes fos
			result=true;
		}
		catch (Exception e) {
			Log.e("" + this, "Error in saveLargeFile:" + e.getMessage());
		}
		finally {
			try {
				if(fos!=null) {
					fos.close();
				}
			}
			catch (IOException ioe) {
				
			}
			try {
				if(bis!=null) {
					bis.close();
				}
			}
			catch (IOException ioe) {
			}
			try {
				if(bos!=null) {
					bos.close();
				}
			}
			catch (IOException ioe) {
			}
		}
		return result;
	}
	
	
	
	private boolean pushBitmapToOutputStream(Bitmap bm, OutputStream outStream, boolean closeStream) {
		boolean result=false;
		try {
			// PNG is lossless, so the quality value 50 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 50, outStream);
			if (closeStream) {
				outStream.flush();
				outStream.close();
			}
			result=true;
		}
		catch (Exception e) {
			Log.e("" + this, "Error in pushBitmapToOutputStream:" + e.getMessage());
		}
		
		return result;
	}
	
	
	//Function which determines whether a file exists either as an asset, in the phone storage or on the sdcard.
	public boolean exists(String fileName) {
		boolean result=false;
		//If the file exists as an asset:
		if (existsAsAsset(fileName)) {result=true;}
		else {
			if (fileStorageLocation.equalsIgnoreCase("phone")) {
				for (String entry: existingFiles) {
					if (entry.equals(fileName)) {
						result=true;
						break;
					}
				}
			}
			else {
				File file = new File(SDCardFullPath, fileName);
				if (file!=null && file.isFile()) {
					result=true;
				}
			}
		}
		return result;
	}
	
	//Function which determines whether a file exists as an asset
	public boolean existsAsAsset(String fileName) {
		return myCacheUtils.existsAsAsset(fileName);
	}
	
	
	public static String createFileName(JsonNode j) {
		String result=null;
		try {
			StringBuilder file_name=new StringBuilder();
			// For example, id "42" with ext ["tar","gz"] gives "42.tar.gz". toString() keeps the
			// JSON quotes, so the regex strips one leading and one trailing quote.
			file_name.append(j.get("id").getTextValue());
			Iterator<JsonNode> ext_elements=j.get("ext").getElements();
			if (ext_elements!=null) {
				while (ext_elements.hasNext()) {
					file_name.append(".");
					file_name.append(ext_elements.next().toString().replaceAll("^\"|\"$", ""));
				}
			}
			result=file_name.toString();
		}
		catch (Exception e) {
			// A missing "id" or "ext" key throws inside the try, so the method returns null.
			Log.e("ViewerMediaHolder", "Error occurred:" + e.getMessage());
		}
		return result;
	}
	
	public static String createFileName(JsonNode j, String id) {
		StringBuilder result=new StringBuilder();
		// Returns null unless an entry in "files" has a matching id; the id alone is never
		// returned.
		result.append(id);
		if (j!=null && id!=null) {
			try {
				Iterator<JsonNode> iter=j.get("files").getElements();
				while (iter!=null && iter.hasNext()) {
					JsonNode elem=iter.next();
					if (elem!=null) {
						String elemId=elem.get("id").getTextValue();
						if (id.equals(elemId)) {
							Iterator<JsonNode> ext_elements=elem.get("ext").getElements();
							while (ext_elements!=null && ext_elements.hasNext()) {
								result.append(".");
								result.append(ext_elements.next().toString().replaceAll("^\"|\"$", ""));
							}
							return result.toString();
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("ViewerMediaHolder", "Error occurred in createFileName:" + e.getMessage());
				return null;
			}
		}
		return null;
	}
	
	public String getSDCardFullPath() {
		return SDCardFullPath;
	}

	public Bitmap getBitmapFromCache(String fileName) {
		return myCacheUtils.getBitmapFromCache(fileName);
	}

	public boolean copyAssetToSD(String filename) {
		boolean result=false;
		// Returns false when the file is not an asset, cannot be opened, or external storage is
		// not writable.
		if (existsAsAsset(filename)) {
			InputStream is=null;
			try {
				is=_context.getAssets().open(filename);
			} catch (IOException e1) {
				return false;
			}
			//Check if you can write to the External storage:
			if (MeldenorViewerActivity.externalStorageWritable()) {
				//Create the file
				File file = new File(SDCardFullPath, filename);
				try {
					if (!isInsideDirectory(new File(SDCardFullPath), file)) {
						Log.e("" + this, "Invalid file name in copyAssetToSD:" + filename);
						return false;
					}
				}
				catch (IOException e) {
					Log.e("" + this, "Error in copyAssetToSD:" + e.getMessage());
					return false;
				}
				FileOutputStream openFileOutput=null;
				try {
					openFileOutput = new FileOutputStream(file);
				} 
				catch (FileNotFoundException e) {
					Log.e("" + this, "Error in copyAssetToSD:" + e.getMessage());
					return false;
				}
				if (filename.endsWith("mp4")) {
					result=saveLargeFile(is, openFileOutput);
				}
				else {
					result=saveFile(is, openFileOutput);
				}
			}
			
		}
		return result;
	}
	

}
