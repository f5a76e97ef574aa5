/*
 * Callbacks that ViewerAPITask invokes from onPostExecute after a call.
 */
package com.meldenor.a.viewer.utils;

public interface ViewerCBTask {
	void loaded(ViewerAPIResult r);
	void closed(ViewerAPIResult r);
	void disconnected();
}
