/*
 * Lets the user pick a pack from the current course: a tap on a row either asks to buy a locked
 * pack, opens the instructions screen for a pack with full data, or downloads the pack while its
 * row shows a loading indicator. The course JSON from a server load is saved to a file before the
 * list is built. displayList and adapter are shared by the click, download and purchase handlers,
 * which find rows by list position or by pack id. The tapped pack is held in
 * MeldenorViewerActivity.currentPack, which the payment and purchase steps read after the click.
 */
package com.meldenor.a.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.admob.android.ads.AdView;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.rowAdapters.PackSelectRowAdapter;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;

/**
 * Lists the packs of MeldenorViewerActivity.currentCourse. Cached packs are shown at once;
 * otherwise the course is fetched first and the list is built in the callback.
 */
public class ViewerPackSelectActivity extends MeldenorViewerListActivity {
	
	/**
	 * Rows on screen, in the same order as the adapter and list positions; rebuilt by
	 * buildDisplayNew and read by the click, loading and purchase handlers.
	 */
	ArrayList<ViewerPack> displayList;
    /**
     * Created on the first build and afterwards given new data with pushNewDataSet; null until a
     * pack list has been built, which the button handlers check.
     */
    PackSelectRowAdapter adapter;
    /**
     * Same object as MeldenorViewerActivity.currentCourse at creation; its getPacks result decides
     * between building the list now and loading from the server.
     */
    ViewerCourse course;
    LayoutInflater inflater;
    	    		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        // The splash with the course's loading image stays up until tearDownSplash, which also
        // sets the real layout.
        super.putUpSplash(MeldenorViewerActivity.currentCourse.getLoadingImage());
        inflater = (LayoutInflater)this.getSystemService(MeldenorViewerActivity.LAYOUT_INFLATER_SERVICE);
        
        //Apply course theme (if any)
        this.course = MeldenorViewerActivity.currentCourse;
        if (this.course != null) {
        	course.getTheme();
        	course.applyTheme(this);
        }
        
        //Check for packs and build display
    	Iterator <JsonNode> packs = this.course.getPacks();
    	
    	// A null iterator means the course has no pack data yet, so the course is requested and
    	// the list is built later from the request callback.
    	if(packs != null) {
    		buildDisplayNew(packs);
    	}
    	else {
    		loadCourseFromServer(this.course);
    	}

    	//Ads
    	if (super.hasAd(super.currentCourse)) {
    		 // Null when the current content view has no ad view, in which case the ad is skipped.
    		 AdView ad = (AdView) findViewById(R.id.ad);	
    		 if (ad != null) {
    			 ad.setVisibility(android.view.View.VISIBLE);
    			 ad.requestFreshAd();
    		 }
    	}
    }
    
    /**
     * Requests "getCourseMain" for the course id. The close, whatever its result, or a disconnect
     * takes down the splash; the loaded callback does nothing.
     */
    private void loadCourseFromServer(ViewerCourse course) {
    	
    	// On a successful close the course JSON is cached and the list built; an unsuccessful
    	// close is handled exactly like a disconnect.
    	ViewerCBTask cb = new ViewerCBTask() {
    		
   		 	public void loaded(ViewerAPIResult r) {}
   		 	public void closed(ViewerAPIResult r) {
   		 		if (r.isSuccess()) {
   		 			loadCourseSuccessful(r);
   		 		} else {
   		 			loadCourseDisconnected();
   		 		}
   		 	}
   		 	public void disconnected() {
   		 		loadCourseDisconnected();
   		 	}
    	};
    	
    	ViewerAPITask task = new ViewerAPITask(this.api, this, cb);
    	// The call name and the course id are passed as the task's parameters.
    	task.execute("getCourseMain", course.getId());              	
    }         
    
	@Override
	protected void setMyContentView() {
    	setContentView(R.layout.viewer_pack_select);
    }
	
	@Override
	protected void tearDownSplash () {
		// The layout is set only while the splash is up, so the repeated tear-downs from
		// loadCourseSuccessful and buildDisplayNew do not reset the content view.
		if(splashShowing) {
			setMyContentView();
		}	
		super.tearDownSplash();
	}
    
    /**
     * Saves the returned JSON under the course's file name, then asks the course for its packs
     * again; when getPacks still returns null, only the splash is taken down and no list is built.
     */
    private void loadCourseSuccessful(ViewerAPIResult r) {
    	//Write result to cache
    	JsonNode courseNode = r.getJson();
    	if(courseNode != null) {
    		ViewerJsonUtils.saveJsonFile(course.getJsonFilename(), r.getJson(), thisApplicationContext);
    	}
    	
    	//Get list of packs in course
    	Iterator <JsonNode> packs = this.course.getPacks();
    	
    	//Take down splash screen
    	this.tearDownSplash();
    	
    	//Display pack list
    	if(packs != null) {
    		buildDisplayNew(packs);
    	}
    }    
    
    private void loadCourseDisconnected() {
    
    	//Take down splash screen
    	this.tearDownSplash();
    }
    
	/**
	 * Builds a fresh ViewerPack for each non-null JSON node, restores its cached state and hands
	 * the new list to the adapter; the iterator is consumed by this loop.
	 */
	private void buildDisplayNew(Iterator <JsonNode> packs) {
		//take down the splash
		this.tearDownSplash();
    	
		//Iterate through all the packs in the course
    	displayList = new ArrayList<ViewerPack>();
        while(packs.hasNext()) {
        	JsonNode pack = packs.next();
        	if(pack != null) {
        		// Each pack is given the current course's resource base URL for its files.
        		ViewerPack displayPack = new ViewerPack(this, pack, currentCourse.getUrlResourceBase());
        		//Load any cached data for the pack
        		displayPack.loadFromCache();
        		displayList.add(displayPack);
        	}
        }
        
        if(displayList != null) {
        	// The first build creates the adapter; later builds push the new list into the same
        	// adapter before it is set again.
        	if (adapter == null) {
        		adapter = new PackSelectRowAdapter(displayList, this);
        	}
        	else {
        		adapter.pushNewDataSet(displayList);
        	}
        	setListAdapter(adapter);
        }
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        //Set current pack to selected row
        try {
        	// position indexes displayList directly, so the list and adapter must stay in the same
        	// order; an out-of-range position or a missing list throws, and the click is logged
        	// and ignored.
        	MeldenorViewerActivity.currentPack = displayList.get(position); 
        }
        catch (Exception e) {
        	Log.e(""+this, "Error setting current pack:"+e.getMessage());
        	return; //Bail out
        }
    	//Check if user has access to this pack and load as required
        if(!MeldenorViewerActivity.currentPack.isUnlocked()) {
        	//Pay for the pack
        	processPackPayment();
        }
        else if(MeldenorViewerActivity.currentPack.hasFullData()) {
        	//process a click right away 
        	try {
        		// Reached only for an unlocked pack that already has full data; a failure to start
        		// the activity is logged and the screen stays as it is.
        		Intent packIntro = getPackInstructionsIntent();        		
        		startActivity(packIntro);
        	}
        	catch (Exception e) {
        		Log.e(""+this,"Error starting ViewerPackInstructionsActivity"+e.getMessage());
        	}
        }
        else {
        	//Otherwise, load the pack from the server
        	adapter.showLoading(position, true);
        	// The row's loading indicator is cleared by pack id in cancelLoadingStatus whether the
        	// download succeeds or fails.
        	loadPack(MeldenorViewerActivity.currentPack.getId());
        }
    }    
    
    /**
     * Subclasses can override this to choose the activity started for an unlocked pack with full
     * data.
     */
    protected Intent getPackInstructionsIntent() {
		
    	return new Intent(this, ViewerPackInstructionsActivity.class);
	}
    
    /**
     * Fetches one pack with the getPack call; on success the JSON is saved under packId plus
     * .json, the pack's files are cached, and the row's loading state is cleared. A failed result
     * or a disconnect clears the loading state and shows an error dialog; closed does nothing
     * here.
     */
    private void loadPack(final String packId) {

    	ViewerCBTask cb = new ViewerCBTask() {

    		public void loaded(ViewerAPIResult r) {

    			if(r.isSuccess()) {
    				JsonNode _pack_json = r.getJson();
    				// This ViewerPack is used only to cache files; the row's own object is
    				// refreshed from the cache afterwards in cancelLoadingStatus.
    				ViewerPack loadedPack = new ViewerPack(thisApplicationContext, _pack_json, urlResourceBase);
    				
    				ViewerJsonUtils.saveJsonFile(packId+".json", _pack_json, thisApplicationContext);	
    				
    				//Need to cache images
                    if (loadedPack.getUrlResourceBase() == null) {
                    	// A pack without its own resource base falls back to the course's, so
                    	// cacheFiles has a base URL to fetch from.
                    	loadedPack.setUrlResourceBase(currentCourse.getUrlResourceBase());
                    }           
                    loadedPack.cacheFiles();
                    // The JSON file is saved before this call, so loadFromCache in
                    // cancelLoadingStatus runs after the pack data is on disk.
                    packLoaded(packId);
    			}
    			else {
    				loadPackFailed(packId);
    			}
    		}

    		public void closed(ViewerAPIResult r) {}

    		public void disconnected() {
    			loadPackFailed(packId);
    		}
    	};

    	ViewerAPITask task = new ViewerAPITask(api, this, cb);
    	task.execute("getPack", packId);
    }     
	
    private void packLoaded(String packId) {
    	//Simply cancel the loading status indicator and exit
    	cancelLoadingStatus(packId);
    }

    private void loadPackFailed(String packId) {
    	//cancel the loading status indicator
    	cancelLoadingStatus(packId);
    	//Warn user
    	super.showOKDialog(getString(R.string.errorLoadingPack));
    }    
    
    /**
     * Scans every row rather than stopping at the first match, so rows sharing the id are all
     * refreshed; pos tracks the index, e.g. a match at the third element refreshes adapter item 2.
     */
    private void cancelLoadingStatus(String packId) {
    	//Refresh display list and clear loadingFlag
    	int pos = 0;
    	
        for (ViewerPack pack : displayList) {
        	if(pack.getId().equals(packId)) {
        		((ViewerPack)(adapter.getItem(pos))).loadFromCache();
        		adapter.showLoading(pos, false);
        	}
        	pos++;
        }
    }
    
	/**
	 * Before the first list build there is no adapter, so the tap does nothing.
	 */
	public void onPacksButton (View v) {
    	if (adapter != null) {
    		adapter.showPacks();
    	}
    }
    
	public void onProgressButton (View v) {
    	if (adapter != null) {
    		adapter.showProgress();
    	}
    }
    
    protected void processPackPayment() {
    	
    	// Confirmation is asked only when the price is above zero; a locked pack priced 0 or less
    	// gets no dialog and no purchase.
    	int price = MeldenorViewerActivity.currentPack.getPurchasePrice();
    	Integer.toString(price);
    	
	    if(price > 0 ) {    	
	        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        // The prompt is the buy text, the price, the currency text and a question mark, e.g.
	        // price 50 gives the buy text, a space, 50, a space, then the currency text and
	        // question mark.
	        alt_bld.setMessage(getString(R.string.buyPackFor)
	        				+" "
	        				+price
	        				+" "
	        				+getString(R.string.meldenorCash)
	        				+getString(R.string.questionMark))
	               .setCancelable(false)
	               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dialog.cancel();
	                	   // The dialog is closed before the purchase request shows its own
	                	   // progress dialog.
	                	   buyCurrentPack();
	                   }
	               })
	               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dialog.cancel();
	                   }
	               });
	        AlertDialog alert = alt_bld.create();
	        alert.setTitle(getString(R.string.buyPackQM));
	        alert.show();
	    }       	
    }
    
    /**
     * Does nothing without an internet connection; otherwise shows a progress dialog and sends the
     * purchase, and packPurchased or packPurchaseFailed later closes that dialog.
     */
    protected void buyCurrentPack() {
    	
        if (internetConnection()) {
        	ViewerCBTask cb = new ViewerCBTask() {
        	   		
        			public void loaded(ViewerAPIResult r) {
        				JsonNode j = r.getJson();
        				
        				if (r.isSuccess()) {
        					//update the balance
        					int newBalance = j.get("balance").getIntValue();
        					user.setCashBalance(newBalance);
        					//Make sure the pack displays correctly now it's unlocked
        					packPurchased(j);
        				}
        				else {
        					//process the error from the app server
        					String errorMessage = "";
        					try {
        						// A missing error_detail field leaves the message empty, so the
        						// user still sees the generic failure text.
        						errorMessage = j.get("error_detail").getTextValue();
        					} catch (Exception e) {}
        					//Warn user
        					packPurchaseFailed(errorMessage);
        				}
        	   		}
        	   		
        	   		public void closed(ViewerAPIResult r) {}
        	   		
        	 		public void disconnected() {
        	 			packPurchaseFailed(getString(R.string.networkDisconnected));
        	 		}
        	 	};
        	 	
        	 	ViewerAPITask task = new ViewerAPITask(this.api, this, cb);        	 	
        	 	super.showProgressDialog(R.string.packPurchaseProgressMessage);
        	 	//Ensure current pack has a UUID, re-using an existing one
                String uuid = MeldenorViewerActivity.currentPack.getUuid();
                // An existing UUID is kept, so repeating the purchase for this pack sends the same
                // identifier; a random one is set only when none exists.
                if(uuid == null) {
                	MeldenorViewerActivity.currentPack.setUuid(UUID.randomUUID().toString());
                }
        	 	// Passes the call name, the literal cash, the pack id and the UUID as task
        	 	// parameters.
        	 	task.execute("H0002", "cash", MeldenorViewerActivity.currentPack.getId(), MeldenorViewerActivity.currentPack.getUuid());        	
        }
    }
    
    /**
     * Closes the progress dialog, reads pack_id from the result and marks each row with that id as
     * force-unlocked; without a pack_id no success dialog is shown and no row changes.
     */
    protected void packPurchased(JsonNode j) {
    	cancelProgressDialog();
    	
		String purchasedPackId = null;
		try {
			purchasedPackId = j.get("pack_id").getTextValue();
		}
		catch (Exception e) {
			Log.e(""+this, "Error getting pack_id from purchase result:"+e.getMessage());
		}
    	
    	if( (displayList != null) && (purchasedPackId!= null)) {
    		// The success message ends with the balance just stored by the purchase callback.
    		showOKDialog(getString(R.string.packPurchaseSuccessfulMessage)+" "+user.getCashBalance());
    		for (ViewerPack item : displayList) {
    			if (item.getId().equals(purchasedPackId)) {
    				item.setForceUnlock(true);
    			}
    		}
    	}
    }
    
    protected void packPurchaseFailed(String errorMessage) {
    	// The message is the failure text, a colon and the detail, which may be empty.
    	cancelProgressDialog();
    	showOKDialog(getString(R.string.packPurchaseFailedMessage)+":"+errorMessage);
    }
}
