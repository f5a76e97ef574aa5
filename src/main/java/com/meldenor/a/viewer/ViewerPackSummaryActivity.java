/*
 * Shows the end-of-pack screen for currentPack: a summary table with an optional leaderboard row,
 * a results table with a row for each question whose user answer has a summary view, and a closing
 * message. onCreate sets the layout and finds the section views, then loadScreen builds the tables
 * in order, hiding the results section when it has no rows and the summary section too when that
 * is also empty. Result rows are tagged with their item position in the pack, and a tap rebuilds
 * that question as a review view stored in currentViewerQuestionView before the review activity
 * starts. Subclasses can add summary rows or change the points and review target through the
 * protected hooks.
 */
package com.meldenor.a.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.Choice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionMediaChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextInput;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswer;
import com.meldenor.a.viewer.layoutUtils.MeldenorLinearLayout;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionView;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewMediaChoice;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewTextChoice;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewTextInput;
import com.meldenor.a.viewer.utils.Item;

import java.util.ArrayList;

public class ViewerPackSummaryActivity extends MeldenorViewerActivity {
	
	/**
	 * Looked up in createResultsTable, not onCreate, and null until then; the emptiness check in
	 * loadScreen allows for null.
	 */
	protected TableLayout packSummaryResultsTable;
	protected TableLayout packSummarySummaryTable;
	protected LinearLayout packSummarySummaryLayout;
	protected LinearLayout packSummaryResultsLayout;
	ArrayList<String> selectedAnswers;	
	ArrayList<String> correctAnswers;
	ArrayList<String> selectedAnswersText;
	ArrayList<String> correctAnswersText;
	ArrayList<Choice> choices;
	/**
	 * Set in createSummaryTable and attached to the leaderboard row; it forwards taps to
	 * onPackSummaryTableRowClick.
	 */
	protected View.OnClickListener summaryListener;
	LayoutInflater inflater;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Setup screen
		setMyContentView();
		
		packSummarySummaryTable = (TableLayout) findViewById(R.id.packSummarySummaryTable);		
		packSummarySummaryLayout = (LinearLayout) findViewById(R.id.packSummarySummaryLayout);
		packSummaryResultsLayout = (LinearLayout) findViewById(R.id.packSummaryResultsLayout);
		
		// loadScreen needs the views found above and creates the inflater itself before building
		// rows.
		loadScreen();
	}	
	
	@Override
    public void setMyContentView() {
		setContentView(R.layout.viewer_pack_summary);		
    }	
	
	/**
	 * Each table is built inside its own try, so a failure in one is logged and the rest of the
	 * screen, including the message, is still built; the inflater must be set first.
	 */
	private void loadScreen () {
		inflater = (LayoutInflater)this.getSystemService(MeldenorViewerActivity.LAYOUT_INFLATER_SERVICE);		

		try {
			createSummaryTable();
		} catch (Exception e) {
			Log.e("" + this, "Error populating packSummarySummaryTable:"
					+ e.getMessage());
		}

		try {

			createResultsTable();

			// The summary section is hidden only when the results table is also empty, e.g. no
			// leaderboard row and no result rows hides both sections, while a leaderboard row
			// alone keeps the summary visible.
			if (packSummaryResultsTable != null
					&& packSummaryResultsTable.getChildCount() == 0
					&& packSummaryResultsLayout != null) {

				// Hide results if none
				packSummaryResultsLayout.setVisibility(View.GONE);

				// Hide summary if it has no rows
				if (packSummarySummaryTable != null
						&& packSummarySummaryTable.getChildCount() < 1
						&& packSummarySummaryLayout != null) {
					packSummarySummaryLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e("" + this, "Error populating packSummaryResultsTable:"
					+ e.getMessage());
		}

		//Finally, set the summary message
		createSummaryMessage();
	}
	
	/**
	 * Called before the leaderboard row is added, so rows added by subclasses appear above it.
	 */
	protected void createShellsSummaryRow() {
		//Placeholder for subclasses
	}
	
	/**
	 * Inflates a result row and adds the user answer's summary view to it; returns null when that
	 * answer has no summary view or anything throws, so the caller skips the question.
	 */
	private TableRow populateResultRow(Item i, int itemNumberInPack) {
		TableRow row = null;
		try {
			row = (TableRow) inflater.inflate(R.layout.pack_results_table_row, null);
			ViewerQuestion question = (ViewerQuestion)i;
			View user_answer_summary_view = currentPack.get_user_answers().getUserAnswerForKey(question.getId(), false).getSummaryView();
			if (user_answer_summary_view != null) {
				if (user_answer_summary_view instanceof MeldenorLinearLayout) {
					((MeldenorLinearLayout)user_answer_summary_view).inflate();
				}
    			// Android throws if this view already has a parent; that exception is caught below
    			// and the row dropped.
    			row.addView(user_answer_summary_view);
    			//Make the row identifiable to the question detail follow on
    			row.setTag(Integer.valueOf(itemNumberInPack));
    			//Update question number
    			TextView packResultsTableQuestionNumber = (TextView)row.findViewById(R.id.pack_results_table_question_number);
    			if (packResultsTableQuestionNumber != null) {
    				// Label is the Q string followed by the question's own number, e.g. number 3
    				// gives the Q text then 3.
    				packResultsTableQuestionNumber.setText(getString(R.string.Q)+Integer.toString(question.getNumber()));
    			}
			}
			else {
				row = null;
			}
		} catch (Exception e) {
			Log.e(""+this, "Error in populateResultRow:"+e.getMessage());
			row = null;
		}
		
		return row;
	}

	/**
	 * A tag that is not a String fails the cast and leaves tag null, which processSummaryRowClick
	 * ignores; a null view is dropped.
	 */
	public void onPackSummaryTableRowClick(View v) {
		String tag = null;
		if (v!= null) {
			try {
				tag = (String)v.getTag();
			} catch (Exception e) {
				
			}	
			processSummaryRowClick(tag);
		}
	}
	
	/**
	 * Only the leaderBoard tag set in createSummaryTable is handled here; subclasses can override
	 * this to handle tags of their own rows.
	 */
	protected void processSummaryRowClick(String tag) {
		if ("leaderBoard".equals(tag)) {
	    	Intent i = new Intent(ViewerPackSummaryActivity.this, ViewerLeaderBoardActivity.class);
	    	startActivity(i);
		}
	}
	
	/**
	 * Reads the position stored by populateResultRow; a tag that is not an Integer is logged and
	 * the tap ignored, and a null tag fails inside buildDetailView and lands in the outer catch.
	 */
	public void packResultsTableRowClicked (View v) {
		
		try {
		
			if (v!=null) {
				Integer itemNumber=0;
				try {
					itemNumber = (Integer)v.getTag();
				} catch (Exception e) {
					Log.e(""+this,"packResultsTableRowClicked got bad tag from summary row:"+e.getMessage());
					return;
				}
				// The review view must be stored here before the review activity starts; no
				// activity starts when it is null.
				currentViewerQuestionView = buildDetailView(itemNumber);

				if(currentViewerQuestionView != null) {
					Intent i = getPackReviewAnswerIntent();
					startActivity(i);
				}
			}
		}
		catch (Exception e) {
			Log.e(""+this, "Error in packResultsTableRowClicked:"+e.getMessage());
		}
		
	}
	
	protected Intent getPackReviewAnswerIntent() {
		
		return new Intent(ViewerPackSummaryActivity.this, ViewerPackReviewAnswerActivity.class);
	}
	
	/**
	 * Asks the pack for item itemNumber+1, so tag 0 requests item 1; the review view class is
	 * chosen by question subtype, and any other type returns null.
	 */
	protected ViewerQuestionView buildDetailView(Integer itemNumber) {
		Item item;
		ViewerQuestion question = null;
		ViewerQuestionView result = null;
		item = currentPack.getItem(itemNumber+1);
		if(item == null || !(item instanceof ViewerQuestion)) {
			//Bad data - fail quietly
			Log.e(""+this, "Error in buildDetailView: item returned null or incorrect type.");
		}
		else {
			question = (ViewerQuestion)item;
			//What we build depends on what type of questions has been tapped.
			if (item instanceof ViewerQuestionMediaChoice) {
				result = new ViewerQuestionViewMediaChoice(this, (ViewerQuestionMediaChoice) question,	"", true, null);
			}
			else if (item instanceof ViewerQuestionTextChoice) {
				result = new ViewerQuestionViewTextChoice(this, (ViewerQuestionTextChoice) question,"", true, null);
			}
			else if (item instanceof ViewerQuestionTextInput) {
				result = new ViewerQuestionViewTextInput(this, (ViewerQuestionTextInput) question,"", true, null);
			}
			else {
				Log.e(""+this, "Error in buildDetailView: item is of unrecognised class:"+question.getClass().toString());
			}
		}
		if (result != null) {
			//set selected items depending on stored user selections
			ViewerUserAnswer userAnswer = currentPack.get_user_answers().getUserAnswerForKey(question.getId(), true);
			ArrayList <String> selectedAnswers = userAnswer.getSelectedAnswers();
			result.setSelectedItems(selectedAnswers);
		}		
		return result;
	}
	
	//View creation functions
	protected void createSummaryTable() {
		
		summaryListener = new View.OnClickListener() {
			 public void onClick(View v) {
				 onPackSummaryTableRowClick(v);
			 }
		};
		
		//PACK SUMMARY
		//Create summary row for "shells" (done by subclasses)
		createShellsSummaryRow();
		//Create summary row for leaderboard and add to bottom of table
		TableRow packSummaryTableRow = (TableRow) inflater.inflate(R.layout.pack_summary_table_row, null);
		TextView packSummaryTableRowText = (TextView) packSummaryTableRow.findViewById(R.id.pack_summary_table_row_text);
    	ImageView packSummaryTableRowIcon = (ImageView) packSummaryTableRow.findViewById(R.id.pack_summary_table_row_icon);
    	
    	// A points string of exactly 0 leaves the leaderboard row out entirely.
    	String points = getPackPoints();    	

    	if(packSummarySummaryTable != null && packSummaryTableRow != null && !"0".equals(points)) {
    		if (packSummaryTableRowText != null) {
    			packSummaryTableRowText.setText(getString(R.string.leaderBoard)
    						+" ("+getString(R.string.youScored)+" "+points+" "+getString(R.string.points)+")");
    		}
    		
    		if (packSummaryTableRowIcon != null) {
    			// If the icon cannot be decoded, the image is made INVISIBLE rather than GONE, so
    			// it keeps its space in the row.
    			try {
        			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.leaderboard);
        			packSummaryTableRowIcon.setImageBitmap(icon);
        		}
        		catch (Exception e) {
        				packSummaryTableRowIcon.setVisibility(android.view.View.INVISIBLE);
        		}
    		}
    		
    		// processSummaryRowClick matches this tag to open the leaderboard.
    		packSummaryTableRow.setTag("leaderBoard");
    		packSummaryTableRow.setOnClickListener(summaryListener);
    		packSummarySummaryTable.addView(packSummaryTableRow);
    	}    	
	}
	
	/**
	 * Returns the pack's points as a decimal string, e.g. 120 gives 120; subclasses can return
	 * another value.
	 */
	protected String getPackPoints() {		
    	//Default to showing currentPack points, as worked out when the pack was sent
    	return Long.toString(currentPack.getPoints());
	}
	
	protected void createResultsTable() {

		//RESULTS SUMMARY
		TextView packSummaryResultsTableHeader = (TextView)findViewById(R.id.packSummaryResultsTableHeader);
		if(packSummaryResultsTableHeader != null) {
			// Header is the results text and, in brackets, the user's score followed by the
			// percent string, e.g. score 80 shows 80 then the percent text.
			packSummaryResultsTableHeader.setText(getString(R.string.results)
					+" ("+Integer.toString(_user_answer.getScore())+getString(R.string.perCent)+")");		
		}
		packSummaryResultsTable = (TableLayout) findViewById(R.id.packSummaryResultsTable);
	    TableRow packSummaryResultsTableRow = (TableRow) inflater.inflate(R.layout.pack_summary_table_row, null);
    	
		if(packSummaryResultsTable != null && packSummaryResultsTableRow != null) {
			// The pack's iterator is reset to the first item before walking all items; pos counts
			// every item, questions or not, and becomes the row tag.
			currentPack.setPos(0);
			// Clearing first stops a rebuild from adding the rows a second time.
			packSummaryResultsTable.removeAllViews();
			//Iterator and collect results
			int pos= 0;
			while(currentPack.hasNext()) {
				Item i = currentPack.next();
				if(i instanceof ViewerQuestion) {
					try {
						View r = populateResultRow(i, pos);
						if(r != null) {
							packSummaryResultsTable.addView(r);
			    		}
					}
					catch (Exception e) {
						Log.e(""+this,"Error creating pack summary results table row:"+e.getMessage());
					}
				}
				pos++;
			}	
		}
	}
	
	
	protected void createSummaryMessage() {
		//Summary message
		TextView packSummaryMessageText = (TextView) findViewById(R.id.packSummaryMessageText);
		if(packSummaryMessageText != null) {
			try {
				// An exception from the pack's message is logged and the text is left as laid out.
				packSummaryMessageText.setText(currentPack.getMessageFromHolderText());
			}
			catch (Exception e) {
				Log.e(""+this, "Error populating packSummaryMessage:"+e.getMessage());
			}
		}	
	}
}
