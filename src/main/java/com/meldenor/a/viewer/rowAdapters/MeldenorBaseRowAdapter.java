/*
 * Base for the row adapters here, holding their shared context.
 */
package com.meldenor.a.viewer.rowAdapters;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class MeldenorBaseRowAdapter extends BaseAdapter {
	protected Context _context;
}
