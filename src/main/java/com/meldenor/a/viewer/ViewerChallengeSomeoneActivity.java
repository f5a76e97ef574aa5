/*
 * Builds a menu of challenge types as table rows inflated from one template, each tagged with a
 * string that rowClicked maps to the screen it opens. onCreate adds the random-opponent and
 * battle-royale rows right away and then starts loadFacebook. That method runs the "U0014" API
 * call with facebookToken. A successful result stores the JSON, caches the friends and adds a
 * challenge-friends row. Failed, closed or disconnected calls cancel the shared progress dialog,
 * and the failed and disconnected ones also clear currentJsonNode.
 */
package com.meldenor.a.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;

public class ViewerChallengeSomeoneActivity extends MeldenorViewerActivity {

	LayoutInflater inflater;
	View.OnClickListener myListener;
	TableLayout myTableLayout;
	/**
	 * Keeps the friends row to at most one per instance, even if facebookLoaded runs more than
	 * once.
	 */
	boolean facebookChallengeshowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_challenge_someone);

		// load inflates rows with this, so it must be set before load is called.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		load();
		loadFacebook();
	}

	protected void load() {
		// All rows share this one listener, which tells them apart by their tags.
		myListener = new View.OnClickListener() {
			public void onClick(View v) {
				rowClicked(v);
			}
		};

		myTableLayout = (TableLayout) findViewById(R.id.challengeSomeoneTable);
		if (myTableLayout != null) {
			TableRow row;
			row = (TableRow) inflater.inflate(R.layout.template_challenge_someone_table_row, null);
			if (row != null) {
				ImageView icon = (ImageView) row.findViewById(R.id.challengeSomeoneIcon);
				TextView line1 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text1);
				TextView line2 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text2);

				if (icon != null) {
					icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.randomopponent));
				}
				if (line1 != null) {
					line1.setText(getString(R.string.randomOpponent));
				}
				if (line2 != null) {
					line2.setText(getString(R.string.weFindYourOpponent));
				}

				// This tag is the key rowClicked matches; changing it here means changing it there
				// too.
				row.setTag("randomOpponent");
				row.setOnClickListener(myListener);
				myTableLayout.addView(row);
			}
			row = (TableRow) inflater.inflate(R.layout.template_challenge_someone_table_row, null);
			if (row != null) {
				ImageView icon = (ImageView) row.findViewById(R.id.challengeSomeoneIcon);
				TextView line1 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text1);
				TextView line2 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text2);

				if (icon != null) {
					icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.challenge_someone));
				}
				if (line1 != null) {
					line1.setText(getString(R.string.startBattleRoyale));
				}
				if (line2 != null) {
					line2.setText(getString(R.string.battleRoyaleDescription));
				}

				row.setTag("startBattleRoyale");
				row.setOnClickListener(myListener);
				myTableLayout.addView(row);
			}

		}

	}

	protected void rowClicked(View v) {
		if (v != null) {
			// Every row this class adds carries a String tag, so the cast holds for them.
			String tag = (String) v.getTag();
			// Comparing on the literal handles a null tag, which, like any unknown tag, does
			// nothing.
			if ("randomOpponent".equals(tag)) {
				randomOpponent();
			} else if ("startBattleRoyale".equals(tag)) {
				startBattleRoyale();
			} else if ("challengeFriends".equals(tag)) {
				challengeFriends();
			}

		}
	}

	protected void randomOpponent() {
		Intent i = new Intent(this, ViewerSendChallengeActivity.class);
		startActivity(i);
	}

	protected void startBattleRoyale() {
		Intent i = new Intent(this, ViewerStartBattleRoyaleActivity.class);
		startActivity(i);
	}

	/* do an initial FB load */
	protected void loadFacebook() {
		// Offline, no call is made and the friends row never appears.
		if (internetConnection()) {
			// Callbacks call back through this reference to the activity.
			final ViewerChallengeSomeoneActivity challengeSomeoneActivity = this;
			ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
				public void loaded(ViewerAPIResult r) {
					// An unsuccessful result is handled like a lost connection, clearing
					// currentJsonNode.
					if (r.isSuccess()) {
						challengeSomeoneActivity.facebookLoaded(r);
					} else {
						challengeSomeoneActivity.facebookDisconnected();
					}
				}

				public void closed(ViewerAPIResult r) {
					challengeSomeoneActivity.facebookClosed();
				}

				public void disconnected() {
					challengeSomeoneActivity.facebookDisconnected();
				}

			});
			task.execute(new String[] { "U0014", facebookToken });

		}
	}

	protected void facebookDisconnected() {
		super.cancelProgressDialog();
		currentJsonNode = null;
	}

	protected void facebookLoaded(ViewerAPIResult r) {
		super.cancelProgressDialog();
		// A null result leaves no JSON to use, so the stored node is cleared instead.
		if (r != null) {
			currentJsonNode = r.getJson();

			cacheFriends(r.getJson());

			// Add the new option if possible
			addFBOption();

		} else {
			currentJsonNode = null;
		}

	}

	protected void facebookClosed() {
		super.cancelProgressDialog();
	}

	protected void addFBOption() {
		if (myTableLayout != null) {

			if (!facebookChallengeshowing) {

				TableRow row;
				row = (TableRow) inflater.inflate(R.layout.template_challenge_someone_table_row, null);
				if (row != null) {
					ImageView icon = (ImageView) row.findViewById(R.id.challengeSomeoneIcon);
					TextView line1 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text1);
					TextView line2 = (TextView) row.findViewById(R.id.challenge_someone_table_row_text2);

					if (icon != null) {
						icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.challenge_friends));
					}
					if (line1 != null) {
						line1.setText(getString(R.string.challengeFriends));
					}
					// Only the first text line is set, so the second keeps whatever the template
					// holds.
					row.setTag("challengeFriends");
					row.setOnClickListener(myListener);
					myTableLayout.addView(row);
					// Set only after the row is added, so a null inflate lets a later load try
					// again.
					facebookChallengeshowing = true;
				}
			}
		}
	}

	protected void challengeFriends() {
		Intent i = new Intent(this, ViewerSelectFriendsActivity.class);
		startActivity(i);
	}
}
