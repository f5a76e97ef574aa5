/*
 * Subclasses ViewerCacheUtils without adding behavior, passing the context and directory string
 * unchanged to its constructor.
 */
package com.meldenor.a.qp1051.utils;

import android.content.Context;

import com.meldenor.a.viewer.utils.ViewerCacheUtils;

public class SingleCacheUtils extends ViewerCacheUtils {
	
	public SingleCacheUtils(Context c, String dir) {
		super(c, dir);
	}
}
