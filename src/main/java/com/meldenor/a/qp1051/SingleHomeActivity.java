package com.meldenor.a.qp1051;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.meldenor.a.qp1051.utils.SingleCacheUtils;
import com.meldenor.a.qp1051.utils.SingleJsonUtils;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.layoutUtils.ViewerIconView;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Home screen of the single-course app: holder logo, blinking news line, start button, a row of
 * sub-menu icons and, when the course allows it, an ad.
 */
public class SingleHomeActivity extends MeldenorSingleAppActivity {	
	
	protected SingleCacheUtils	myCacheUtils;
	
	
	/**
	 * Static, so both flags outlive this activity instance. The promotion dialog in onResume shows
	 * only while both are true.
	 */
	public static boolean showViewerDialog = false;
	public static boolean viewerDialogEnabled = false;


	private Handler mHandler = new Handler();
	/**
	 * Toggles the news text every 800 ms by moving it into backup and blanking the view, then
	 * putting it back. It reposts itself, so once posted it keeps running until it is removed from
	 * mHandler, as onPause does; start() posts it again.
	 */
	private Runnable blinkNewsTask = new Runnable() {
		private String backup = "";

		public void run() {
			int duration = 800;
			TextView txtNews = (TextView) findViewById(R.id.news);
			// A shown text is moved into backup; a blank view gets the backup back. A title that
			// start() sets meanwhile is shown and blinks in its turn.
			if (txtNews.getText().length() > 0) {
				backup = txtNews.getText().toString();
				txtNews.setText("");
			} else {
				txtNews.setText(backup);
				backup = "";
			}
			mHandler.postDelayed(this, duration);
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getCourse, because getCourse calls start(), which looks up
        // views.
        setContentView(R.layout.single_home);
        
        // make list of viewer images
        populateViewerAdImages();
        
        // Create the CacheUtils object we might need
        myCacheUtils = new SingleCacheUtils(this,"SD");
        
        // go get the course
		getCourse();
		// Refreshes the course in the background. start() runs again when the reply or a
		// disconnect arrives, so the screen first shows the locally held course.
		loadCourseFromServer();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		if (showViewerDialog && viewerDialogEnabled) {
			// Promote the Meldenor Viewer
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			// Not cancelable, so the user must press one of the buttons, since only the buttons
			// clear the flags. "No thanks" clears showViewerDialog and draws the screen. "Get app"
			// clears viewerDialogEnabled and opens the browser; start() then runs on the next
			// onResume.
			alt_bld.setMessage(getString(R.string.downloadMeldenorAppNow))
					.setCancelable(false)
					.setNegativeButton(getString(R.string.noThanks),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									showViewerDialog = false;
									start();
								}
							})
					.setPositiveButton(getString(R.string.getMeldenorApp),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									viewerDialogEnabled = false;
									String url = getString(R.string.getViewerUrl);
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW);
									browserIntent.setData(Uri.parse(url));
									startActivity(browserIntent);
								}
							});
			AlertDialog alert = alt_bld.create();
			alert.setTitle(getString(R.string.getTheMeldenorApp));
			alert.show();
		} else
			start();
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(blinkNewsTask);
		super.onPause();
	}

    /**
     * Draws the screen straight after the superclass's getCourse. start() dereferences
     * currentCourse, so it must be non-null by then.
     */
    @Override
	public void getCourse() {
		super.getCourse();
		start();
	}
    
    private void loadCourseFromServer() {
    	// Asks the server only when online and a course is known. Otherwise the screen keeps what
    	// start() drew from local data.
    	if (internetConnection() && currentCourse != null) {
			ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {

				@Override
				public void loaded(ViewerAPIResult res) {}

				@Override
				public void closed(ViewerAPIResult res) {
					// Only a successful reply is handled; a failed one leaves the current screen
					// as it is.
					if (res.isSuccess())
						loadCourseSuccessful(res);
				}

				@Override
				public void disconnected() {
					loadCourseDisconnected();
				}
			});		
			
			// load the course, from the server
			task.execute(new String[] { "getCourseMain", currentCourse.getId() });
    	}
    }
    
    /**
     * Replaces both the stored course JSON (course_main.json) and currentCourse, then redraws. The
     * reply must contain a "url_resource" text field, because Jackson's get returns null for a
     * missing field.
     */
    private void loadCourseSuccessful(ViewerAPIResult res) {
    	if (res != null && res.isSuccess()) {
    		
	    	// store the JSON for the whole course
	    	courseJson = res.getJson();
	    	
	    	// save this JSON for later
	    	SingleJsonUtils.saveJsonFile("course_main.json", courseJson, thisApplicationContext);
	    	
	    	// and store some information for this course for later	    	
	    	currentCourse = new ViewerCourse (
					res.getJson(),
					thisApplicationContext,
					res.getJson().get("url_resource").getTextValue()
			);
	    	start();
    	}
    }
    
    private void loadCourseDisconnected() {
    	// if we are disconnected, then we use the course data we have already
    	start();
    }
    
    /**
     * The meat of the home activity. Called when the course is loaded
     */
    private void start()
    {   	
    	// Find the holder icon from cache for the title of the home screen.
		String holderTitle = currentCourse.getHolderIcon();		
		String titleImageFilename = ViewerMediaHolder.createFileName(
				currentCourse.get_jsonFromCourseList(), holderTitle);
		Bitmap titleBitmap = myCacheUtils.getBitmapFromAssets(titleImageFilename);	
		// Show the holder logo
		ImageView titleImageArea = (ImageView)findViewById(R.id.holderLogo);
		if (titleBitmap != null && titleImageArea != null) {
			titleImageArea.setImageBitmap(titleBitmap);
		}

		// News?
		JsonNode news = currentCourse.getNews();
		if (news != null) {
			TextView txtNews = (TextView)findViewById(R.id.news);
			// The news node must carry a "title" field.
			txtNews.setText(news.get("title").getTextValue());
			// setNews binds this particular news node to the listener, so a click opens the item
			// shown when start() ran.
			txtNews.setOnClickListener((new View.OnClickListener() {
				private JsonNode newsItem;
				public View.OnClickListener setNews(JsonNode n) {
					newsItem = n; return this;
				}
				public void onClick(View v) {
					news(newsItem);
				}
			}).setNews(news));
			// Starts the blink loop after 5 ms, in place of any loop already running.
			mHandler.removeCallbacks(blinkNewsTask);
			mHandler.postDelayed(blinkNewsTask, 5);
		}
		
		// Start button click listener... 
		Button btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SingleHomeActivity.this, SinglePackSelectActivity.class));
			}
		});
		
		// Submenu...
		LinearLayout subMenu = (LinearLayout) findViewById(R.id.subMenu);
		
		// Clear the subMenu of its child items
		if (subMenu != null) {
			// Removes the icons added by an earlier start() call, so they are not duplicated.
			subMenu.removeAllViews();
		}
		
		// Icons are added in this order: promo (only when the course has one), message, friends,
		// inbox. Each is 86 dp square.
		if (currentCourse.hasPromo()) {
			Bitmap promoBitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.apps);
			ViewerIconView promoIcon = new ViewerIconView(this, promoBitmap, getString(R.string.apps));
			promoIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(86), dp(86)));
			if (subMenu != null) 
				subMenu.addView(promoIcon);
			promoIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(SingleHomeActivity.this, SinglePromoActivity.class));
				}
			});
		}
		
		// message icon..
		Bitmap chatBitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.chat);
		ViewerIconView messageIcon = new ViewerIconView(this, chatBitmap, getString(R.string.message));
		messageIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(86), dp(86)));
		messageIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SingleHomeActivity.this, SingleMessageActivity.class));
			}
		});
		if (subMenu != null) 
			subMenu.addView(messageIcon);		
		
		// friends icon...
		Bitmap friendsBitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.friends);
		ViewerIconView friendsIcon = new ViewerIconView(this, friendsBitmap, getString(R.string.friends));
		friendsIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(86), dp(86)));
		if (subMenu != null) 
			subMenu.addView(friendsIcon);
		friendsIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SingleHomeActivity.this, SingleFriendsActivity.class));
			}
		});		
		
		// inbox icon
		Bitmap inboxBitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.messages);
		ViewerIconView inboxIcon = new ViewerIconView(this, inboxBitmap, getString(R.string.inbox));
		inboxIcon.setLayoutParams(new FrameLayout.LayoutParams(dp(86), dp(86)));
		if (subMenu != null) 
			subMenu.addView(inboxIcon);
		inboxIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SingleHomeActivity.this, SingleInboxActivity.class));
			}
		});
		
		// ads
		if (currentCourse.hasAd()) {
			AdView adView = (AdView) findViewById(R.id.ad);
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				adView.requestFreshAd();
			}
		}
    }
    
    /**
     * Opens the news detail screen. The item must have sender, title and date fields, and a "body"
     * array whose first element has "text"; a missing field throws here.
     */
    private void news(JsonNode newsItem) {
		Intent intent = new Intent(this, SingleNewsActivity.class);
		intent.putExtra("sender", newsItem.get("sender").getTextValue());
		intent.putExtra("title", newsItem.get("title").getTextValue());
		intent.putExtra("date", newsItem.get("date").getTextValue());
		intent.putExtra("body", newsItem.get("body").get(0).get("text").getTextValue());
		startActivity(intent);
    }
    
	/*************************** OPTIONS MENU !!! ********************************************/
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.config:
    		startActivity(new Intent(this, SingleOptionsActivity.class));
        	return true;
        case R.id.share:
        	Intent intent = new Intent(this, SingleShareActivity.class);
        	// The share text is built from the course name and its web page.
        	intent.putExtra("message", "I am enjoying "+currentCourse.getName()+" from #meldenor "+currentCourse.getWebPage());
        	startActivity(intent);

        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    
    /**
	 * Populates this activity's list of Bitmap image objects to display in its
	 * AdMob ads. This code assumes that all of its parent's fields have been
	 * initialized already.
	 */
	protected void populateViewerAdImages() {
		// Replaces any earlier list. Drawables that fail to load are skipped, so the list holds 0
		// to 4 bitmaps, in ad order.
		viewerAdImages = new ArrayList<Bitmap>();

		// Add ad images that are specific to this app here.
		Bitmap bitmap;
		
		// For instructional ad #1:
		bitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.admob5_1);
		if (bitmap != null) {
			viewerAdImages.add(bitmap);
		}

		// For instructional ad #2:
		bitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.admob5_2);
		if (bitmap != null) {
			viewerAdImages.add(bitmap);			
		}

		// For instructional ad #3:
		bitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.admob5_3);
		if (bitmap != null) {
			viewerAdImages.add(bitmap);
		}

		// For instructional ad #4:
		bitmap = myMediaHolder.getBitmapFromResource(getResources(), R.drawable.admob5_4);
		if (bitmap != null) {
			viewerAdImages.add(bitmap);
		}

	}
	
	/**
	 * After a footer-bar click the promotion dialog is not offered again while the process lives.
	 */
	@Override
	public void onFooterBarClick(View v) {
		super.onFooterBarClick(v);
		// Don't offer the viewer dialog any more
		viewerDialogEnabled = false;
	}
}
