/*
 * Loads the user's pack list with a "P0003" API task and builds one table row per pack. Each row's
 * position tag indexes the packIds and courseIds lists. Tapping a row fetches that pack with
 * "P0006", sets the inherited currentPack and opens the challenge screen. A shake of the device,
 * measured through the accelerometer between onResume and onPause, reloads the list. The list
 * reply is kept in j because row icons and the pack's resource URL are read from it later.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerStartGameActivity extends MeldenorViewerActivity implements SensorEventListener {
	WebView myWebView;
	ArrayList<String> packIds;
	ArrayList<String> courseIds;
    /**
     * Set before a list request starts and cleared by each of its callbacks, so shakes during a
     * pending load do not start overlapping requests.
     */
    boolean loading = false;
    /**
     * The last pack-list reply; buildRow and startPack read from it, so a pack can only be started
     * after a list has loaded.
     */
    JsonNode j;
    protected View.OnClickListener rowListener;
    /* detail table */
	private LayoutInflater inflater;
	TableLayout myTableLayout;
	
	/* sensors */
	private SensorManager sensorMgr;
	/**
	 * Starting at -1 makes the first reading's time gap large, so it always passes the 100 ms
	 * check.
	 */
	private long lastUpdate = -1;
	private float x, y, z;
	private float last_x, last_y, last_z;
	private static final int SHAKE_THRESHOLD = 1000;

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_start_game);
		/* set up sensor manager */
		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Listens to the accelerometer. If registration fails, the listener is removed and
        // reloading by shaking is not available.
        boolean accelSupported = sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        if (!accelSupported)
        	/* no sensor support */
        	sensorMgr.unregisterListener(this);
		myWebView = (WebView)findViewById(R.id.startGameWebview);
		String instructionsResource = "file:///android_asset/"+getString(R.string.startGameInstructionsResource);
		if (myWebView!=null && instructionsResource!=null) {
			try {
				myWebView.setBackgroundColor(Color.TRANSPARENT);
				myWebView.loadUrl(instructionsResource);
			}
			catch(Exception ex) {
				myWebView.setVisibility(View.INVISIBLE);
			}
		}
		packIds = new ArrayList<String>();
		courseIds = new ArrayList<String>();
		//Detail Table
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One listener serves every row; the clicked row is told apart by its tag.
        rowListener = new View.OnClickListener() {
        	public void onClick(View v) {
        		onRowClick(v);
        	}
        };
		load();
	}
	
	@Override
	public void onPause() {
		// No reloads by shaking while the screen is away; onResume listens again.
		sensorMgr.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	protected void load()
	{
		// A repeated call while loading returns silently, without a dialog.
		if (loading) return;
		if (!internetConnection()) {
			super.showOKDialog(getString(R.string.youNeedAConnectionToDoThis));
			return;
		}
		ViewerCBTask cbt = new ViewerCBTask() {
			@Override
			public void loaded(ViewerAPIResult r) {
				loading = false;
				if (r.isSuccess()) {
					packsLoaded(r);
				}
				else {
					loadDisconnected();
				}
			}
			@Override
			public void closed(ViewerAPIResult r)
			{
				loading = false;
				loadClosed();
			}
			@Override
			public void disconnected() {
				loading = false;
				loadDisconnected();
			}
		};
		ViewerAPITask task = new ViewerAPITask(api, this, cbt);
		loading = true;
		super.showProgressDialog(R.string.loadingMessage);
		task.execute(new String[] { "P0003" });
	}
	
	protected void packsLoaded(ViewerAPIResult r)
	{
		super.cancelProgressDialog();
		// Both lists are emptied before rebuilding so that index 0 lines up again with the first
		// new row.
		packIds.clear();
		courseIds.clear();
		int pos;
		Iterator<JsonNode> iter;
		myTableLayout = (TableLayout) findViewById(R.id.packSelectTable);
		// The progress dialog is already cancelled, so an early return here leaves an empty or
		// unchanged screen; a reply without a pack list shows the loading error.
		if (myTableLayout==null) return;
		myTableLayout.removeAllViews();
		if (r==null) return;
		try {
			j = r.getJson();
			iter = j.get("packs").getElements();
			pos = 0;
			while (iter!=null && iter.hasNext()) {
	            JsonNode node = iter.next();
	            buildRow(node,pos++);
			}
		}
		catch(Exception ex) {
			Log.e(""+this,"Error in packsLoaded:"+ex.getMessage());
			super.showOKDialog(getString(R.string.problemLoadingData));
		}
	}
    protected void buildRow(JsonNode node, int pos) 
    {
    	if (node==null) return;

        try {
            if (myTableLayout != null) {
            	TableRow row = (TableRow)inflater.inflate(R.layout.template_pack_select_row,null);
            	try {
            		ImageView courseIcon = (ImageView)row.findViewById(R.id.packIcon);
 	        		// The icon file name is derived from the list reply and the node's icon value;
 	        		// any failure here leaves the row without a bitmap but still adds it.
 	        		String iconFilename = ViewerMediaHolder.createFileName(j,node.get("icon").getTextValue());
 	        		Bitmap b = myMediaHolder.getBitmapFromCache(iconFilename);
 	        		courseIcon.setImageBitmap(b);
 	        	}
        		catch(Exception ex) { // probably didn't have an icon for this one
        			Log.e(""+this,"Error setting pack bitmap:"+ex.getMessage());
        		}
            	TextView row1 = (TextView) row.findViewById(R.id.pack_select_text1);
            	if (row1!=null) {
            		row1.setText(node.get("name").getTextValue());
            	}
            	packIds.add(node.get("id").getTextValue());
            	courseIds.add(node.get("course_id").getTextValue());
            	row.setOnClickListener(rowListener);
	            // The tag is the row's index into packIds and courseIds, read back in onRowClick.
	            row.setTag(pos);
	            myTableLayout.addView(row);
            }
        } catch (Exception e) {
        	// Nulls keep the later ids at their rows' positions in both lists.
        	while (packIds.size() <= pos) packIds.add(null);
        	while (courseIds.size() <= pos) courseIds.add(null);
        	Log.e(""+this,"Error building detail row:"+e.getMessage());
        }
    }
	protected void loadClosed()
	{
		super.cancelProgressDialog();
	}
	protected void loadDisconnected()
	{
		super.cancelProgressDialog();
		super.showOKDialog(getString(R.string.problemLoadingData));
	}

	public void onRowClick(View v) {
		String packId;
		String courseId;
		
		try {
			// A missing tag or out-of-range index is caught and treated like a padded null entry:
			// nothing loads.
			Integer position = (Integer)(v.getTag());
			packId = packIds.get(position);
			courseId = courseIds.get(position);
		} catch (Exception e) {
			packId = null;
			courseId = null;
		}
		
		if (packId!=null) {
			loadPack(packId, courseId);
		}
	}
	protected void loadPack(final String packId,final String courseId)
	{	//Load the Pack JSON
    	ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
			@Override
			public void loaded(ViewerAPIResult r) {
				if (r.isSuccess()) {
					startPack(packId,courseId, r.getJson());
				}
				else {
					loadPackDisconnected();
				}
			}
			@Override
			public void closed(ViewerAPIResult r)
			{
				loadClosed();
			}
			@Override
			public void disconnected() {
				// A dropped connection shows both the list error and the pack error dialogs.
				loadDisconnected();
				loadPackDisconnected();
			}
    	});
		super.showProgressDialog(R.string.loadingMessage);
		task.execute(new String[] { "P0006", packId });
	}
	protected void loadPackDisconnected()
	{
		super.showOKDialog(getString(R.string.errorLoadingPack));
	}

	protected void startPack(String packId,String courseId, JsonNode packJson)
	{
		super.cancelProgressDialog();
		// The resource URL comes from the stored list reply j, not from the pack reply.
		currentPack = new ViewerPack(this, packJson, j.get("url_resource").getTextValue());
		// currentPack is inherited, and the send-challenge and Battle Royale screens read its uuid
		// and user_pack_id.
		currentPack.setCourseId(courseId);
    	Intent i = new Intent(this, ViewerChallengeActivity.class);
		startActivity(i);	
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor mySensor = event.sensor;
		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
		    long curTime = System.currentTimeMillis();
		    // only allow one update every 100ms.
		    if ((curTime - lastUpdate) > 100) {
		    	long diffTime = (curTime - lastUpdate);
		    	lastUpdate = curTime;
		    	x = event.values[SensorManager.DATA_X];
		    	y = event.values[SensorManager.DATA_Y];
		    	z = event.values[SensorManager.DATA_Z];
		    	// The change in the summed axes is scaled by elapsed time; a jump of 12 over 110
		    	// ms gives 12/110*10000 ≈ 1091, which exceeds 1000 and reloads, while 9 over 110
		    	// ms gives about 818 and does not.
		    	float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
		    	if (speed > SHAKE_THRESHOLD) {
		    		// a shake reloads the pack list
		    		load();
		    	}
		    		// The baseline updates on every sampled reading, shake or not, so each
		    		// comparison is against the previous sample rather than a resting position.
		    		last_x = x;
		    		last_y = y;
		    		last_z = z;
		    	}
		    }			
		}
	}
