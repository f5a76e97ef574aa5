/*
 * Applies one of several named style resources to a context and falls back to the blue style for
 * any name it does not recognize.
 */
package com.meldenor.a.viewer.utils;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.viewer.R;

public class SetTheme {
	
	public static boolean setTheme(Context context, String theme) {
		boolean success = true;
		
		try {
			// A null theme throws here, and the catch below logs it and makes the method return
			// false without setting any style.
			if (theme.equals("black"))
				context.setTheme(R.style.ThemeBlack);
			else if (theme.equals("grey"))
				context.setTheme(R.style.ThemeGrey);
			else if (theme.equals("green"))
				context.setTheme(R.style.ThemeGreen);		
			else if (theme.equals("red"))
				context.setTheme(R.style.ThemeRed);		
			else if (theme.equals("blackboard"))
				context.setTheme(R.style.ThemeBlackboard);
			else
				context.setTheme(R.style.ThemeBlue);
		}
		catch(Exception e) {
			Log.e(context+"", "Error setting theme:"+e.getMessage());
			success = false;
		}
		return success;
	}

}
