/*
 * Shows the intro for MeldenorViewerActivity.currentPack and starts the pack screen. The pack's
 * full data comes from memory, from the cache, or from a getPack API call. packPlayable records
 * that the data is there, and onStartButton does nothing until it is set. buildDisplay fills in
 * the icon and intro text; when the pack has no intro it calls onStartButton itself, so such a
 * pack goes straight to play once it is playable.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import org.codehaus.jackson.JsonNode;

public class ViewerPackInstructionsActivity extends MeldenorViewerActivity{

	/**
	 * Holds the last getPack response; it is reset to null in onCreate.
	 */
	private JsonNode _pack_json;
	private boolean packPlayable = false;
	

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.viewer_pack_instructions);
    	
    	// Reapply current course theme
		if (MeldenorViewerActivity.currentCourse != null){
			MeldenorViewerActivity.currentCourse.applyTheme(thisApplicationContext);
		}
		
    	_pack_json = null; 
    	if (currentPack != null){
	    	// A pack with full data, or with full data in the cache, is playable at once. Otherwise
	    	// the API is asked, and start stays inert until packLoaded runs.
	    	if (!currentPack.hasFullData()){
	    		try{
		    		if (!currentPack.loadFromCache()){
		    			loadPack();
		    		}else{
		    			packPlayable = true;
		    		}
	    		}catch (Exception x){
	    			// An exception from the cache check is only logged; the pack stays unplayable
	    			// and no request is sent.
	    			Log.e(""+this,"Error loading pack:"+x.getMessage());
	    		}
	    	}else{
	    		packPlayable = true;
	    	}
	    	buildDisplay(MeldenorViewerActivity.currentPack);
    	}
	}
	
	
	private void loadPack(){

    	ViewerAPITask task = new  ViewerAPITask(MeldenorViewerActivity.api, this,new ViewerCBTask(){
			public void loaded(ViewerAPIResult r) {
				if (r.isSuccess()) {
					_pack_json = r.getJson();
					MeldenorViewerActivity.currentPack.putFullData(_pack_json);
					// The response is saved under the pack id plus ".json", and then the pack's
					// files are cached.
					ViewerJsonUtils.saveJsonFile(MeldenorViewerActivity.currentPack.getId()+".json", _pack_json, MeldenorViewerActivity.thisApplicationContext);				
					// A pack without its own resource base takes the current course's, so
					// currentCourse must be set here.
					if (MeldenorViewerActivity.currentPack.getUrlResourceBase() == null){
						MeldenorViewerActivity.currentPack.setUrlResourceBase(MeldenorViewerActivity.currentCourse.getUrlResourceBase());
					}
					MeldenorViewerActivity.currentPack.cacheFiles();
					packLoaded();
					// Built once the pack is playable, so a pack with no intro starts at once.
					buildDisplay(MeldenorViewerActivity.currentPack);
				}
			}
			public void closed(ViewerAPIResult r) { }
			public void disconnected() { }
    	});
    	task.execute("getPack",currentPack.getId());
	}
	
	
	private void packLoaded(){
		packPlayable = true;
	}
	
    
    private void buildDisplay(ViewerPack pack){
    	
    	ImageView packIcon = (ImageView) findViewById(R.id.packIcon);
    	if (packIcon != null){
    		try{
    			packIcon.setImageBitmap(MeldenorViewerActivity.currentPack.getModeIcon());
    		}catch (Exception x){
    			// If the icon cannot be set, the view is hidden.
    			packIcon.setVisibility(View.INVISIBLE);
    		}
    	}

    	TextView messageFromHolderTextview = (TextView) findViewById(R.id.messageFromHolderTextView);

    	String messageFromHolderText = pack.getIntroMessage();
    	if (messageFromHolderTextview == null || messageFromHolderText == null){
    		// Passing null works because onStartButton does not read its view.
    		onStartButton(null);
    	}else{
	    	messageFromHolderTextview.setText(messageFromHolderText);
    	}   	
    }
   
    
    public void onStartButton(View v){
    	if (packPlayable){
	    	// Play starts from position 0 each time.
	    	currentPack.setPos(0);
	    	Intent i = getPackActivityIntent();
	    	startActivity(i);
	    	// This screen is closed, so going back from the pack does not return to the intro.
	    	finish();
    	}
    }
    
    protected Intent getPackActivityIntent(){
    	return new Intent(this,ViewerPackActivity.class);
    }
    
}
