package com.meldenor.a.viewer.utils;

import java.util.ArrayList;
import java.util.Random;

/** Centralizes Viewer Functions that are common to many situations.
 *
 */
public class ViewerUtils {
	// Utility function which returns the index from the passed arrayList which corresponds to the passed "toFind" string.
	public static int getIndex(String toFind, ArrayList<String> findIn) {
		int result=-1;
		if (findIn!=null) {
			if (findIn.size()>0) {
				int pos=0;
				for (String element: findIn) {
					// Two nulls count as a match. Returns -1 for a null or empty list, or when
					// nothing matches.
					if (((element==null) && (toFind==null)) || (element!=null && element.equals(toFind)) ) {
						result=pos;
						break;
						}
					pos++;
					}
				}
			}
		return result;
		}
	
	public static String getFBIconFilename(String url, String extension) {
		String result=null;
		String delimiter="/";
		// split drops trailing empty strings, so "x/123/picture" gives id "123" and "x/123/" gives
		// id "x".
		String temp[]=url.split(delimiter);
		if (temp!=null && temp.length>1) {
			String id=temp[temp.length-2];
			result="fbicon" + id + "." + extension;
		}
		return result;
		
	}

	public static String getGuestUserName() {
		Random rng=new Random();
		return ViewerUtils.generateString(rng, "abcdefghijklmopqrstuvwxyz", 20);
	}
	
	public static String generateString(Random rng, String characters, int length)
	{
	    // length must not be negative, and characters must not be empty, because nextInt(0)
	    // throws.
	    char[] text = new char[length];
	    for (int i = 0; i < length; i++)
	    {
	        text[i] = characters.charAt(rng.nextInt(characters.length()));
	    }
	    return new String(text);
	}
}
