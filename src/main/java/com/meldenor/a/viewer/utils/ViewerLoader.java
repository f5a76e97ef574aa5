package com.meldenor.a.viewer.utils;

import android.content.Context;

import com.meldenor.a.viewer.MeldenorViewerActivity;
import com.meldenor.a.viewer.jsonObjects.ViewerDuels;

import java.util.ArrayList;

public class ViewerLoader {
	private ViewerMediaHolder myMediaHolder;
	private String _urlResourceBase;
	private Context _context;
	
	/**
	 * Starts one background fetch per pack not yet stored. The constructor returns before those
	 * fetches finish.
	 */
	public ViewerLoader(Context context, ViewerDuels packs, String urlResourceBase) {
		_context = context;
		_urlResourceBase = urlResourceBase;
		myMediaHolder = new ViewerMediaHolder(_context, _urlResourceBase);

		if (packs != null) {
		    ArrayList<String> packList = packs.getPackList();

		    if (packList != null) {
		    	for (String packId : packList) {
				    load(packId);
		    	}
		    }
		}
	}
	
	private void load(String packId) {
		String packFileName = packId + ".json";
		// Checks the app's files for the same name that loaded() saves under, so a pack already
		// stored is not fetched again.
		boolean existsPack = _context.getFileStreamPath(packFileName).isFile();
		
		// fetch the pack only if it is not stored yet
		if (!existsPack) {
			ViewerAPITask task = new ViewerAPITask(MeldenorViewerActivity.api, _context, new ViewerCBTask() {
				@Override
				public void loaded(ViewerAPIResult r) {
					// A failed result is dropped, and a disconnection is ignored too.
					if (r.isSuccess()) {
						// save pack json file:
						ViewerJsonUtils.saveJsonFile(packFileName, r.getJson(), _context);
					}
				}
				@Override
				public void closed(ViewerAPIResult r) {}
				@Override
				public void disconnected() {}
			});
			// Uses the three-argument constructor, so no loading dialog is shown.
			task.execute("getPack", packId);
		}
	}
}
