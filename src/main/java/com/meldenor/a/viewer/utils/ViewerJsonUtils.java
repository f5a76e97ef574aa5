package com.meldenor.a.viewer.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ViewerJsonUtils {
	static String[] existingFiles;  
	/**
	 * Builds a new mapper on every call. Unknown JSON fields are ignored rather than failing the
	 * parse.
	 */
	public static final ObjectMapper mapper() {
		// Return a new Jackson JSON mapper to deserialize JSON:
		
		ObjectMapper mapper = new ObjectMapper();
		// Set it up to ignore unknown JSON fields:
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}
	/**
	 * Any failure with the private file, not only a missing file, falls back to the asset of the
	 * same name. Returns null when neither source can be read or parsed.
	 */
	public static final JsonNode loadJsonFile(String filename, Context context) {
		JsonNode ret = null;
		try {
			// read from the app's private files, falling back to assets:
			FileInputStream fis = context.openFileInput(filename);
		    ret = mapper().readValue(new InputStreamReader(fis,"UTF-8"), JsonNode.class);
		    fis.close();
		}
		catch(Exception e) {
			try {
				ret = mapper().readValue(context.getAssets().open(filename), JsonNode.class);		
			} catch (FileNotFoundException x) {
				// it is an expected exception so just ignore it. Return null.
				ret = null;
			} catch (Exception ex) {
				Log.e("" + context, "Error in ViewerJsonUtils:loadJsonFile:" + ex.getMessage());
				ret = null;
			}
		}
		return ret;
	}
	/**
	 * Reads with the platform default charset, matching saveString's getBytes(), until the end of
	 * the file. Returns null when the file is missing.
	 */
	public static final String loadString(String filename, Context context) {
		existingFiles = context.fileList(); 
		String s;
		try {
			FileInputStream fis = context.openFileInput(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			char[] inputBuffer = new char[4096];
			StringBuilder read = new StringBuilder();
			for (int n; (n = isr.read(inputBuffer)) > 0;) {
				read.append(inputBuffer, 0, n);
			}
			isr.close();
			s = read.toString();
		}
		catch (FileNotFoundException e) {
			// expected exception:
			s = null;
		}
		catch (Exception e) {
			Log.e("" + context, "Error in ViewerJsonUtils:loadString:" + e.getMessage());
			s = null;
		}
		return s;	
	}
	/**
	 * Overwrites any existing file of that name in UTF-8. Errors are logged and not rethrown.
	 */
	public static final void saveJsonFile(String filename, JsonNode jsonNode, Context context) {
		// Save the given JSON body as a file:
		try {
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE); 
		    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
		    writer.append(jsonNode.toString());
		    writer.close();
		}
		catch(Exception ex) {
			Log.e("" + context, "Error in ViewerJsonUtils:saveJsonFile:" + ex.getMessage());
		}
	}
	public static final void saveString(String filename, String toSave, Context context) {
		
		existingFiles = context.fileList(); 
		
		try {
			
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(toSave.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.e("" + context, "Error in ViewerJsonUtils:saveString:" + e.getMessage());
		}
		
		existingFiles = context.fileList(); 
	}
	public static final void deleteAllCacheFiles(Context context) {
		// Deletes every file in the app's private files directory, not only JSON files.
		for (String file : context.fileList())
			context.deleteFile(file);
	}
}
