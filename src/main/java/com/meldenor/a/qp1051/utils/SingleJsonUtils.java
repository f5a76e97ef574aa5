/*
 * Subclasses ViewerJsonUtils with no added members, so it behaves exactly as its parent.
 */
package com.meldenor.a.qp1051.utils;

import com.meldenor.a.viewer.utils.ViewerJsonUtils;

public class SingleJsonUtils extends ViewerJsonUtils {
	
}
