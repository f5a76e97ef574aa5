/*
 * Steps a learner through the items of currentPack one at a time (questions, lessons and surveys),
 * running a pack-wide clock and an optional per-question countdown, then opens a summary screen.
 * onCreate sets the layout, restores timer state and calls initialise, which loads the pack JSON
 * from a local file or fetches it through the "getPack" API call before start() wires the
 * navigation buttons and shows the first item. The next and previous listeners move the pack
 * pointer and call showItem, which picks a view by item type and starts or pauses the timers. Two
 * Handler runnables tick every questionTimeTaskDelayMs: one banks pack time into _user_answer, the
 * other counts a question down and auto-advances. Both the confirm dialog and the out-of-time
 * dialog lead to showResult, which scores and submits the answers.
 */
package com.meldenor.a.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.jsonObjects.Lesson;
import com.meldenor.a.viewer.jsonObjects.SectionContainer;
import com.meldenor.a.viewer.jsonObjects.Survey;
import com.meldenor.a.viewer.jsonObjects.ViewerCourse;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionMediaChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestionTextInput;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionView;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewMediaChoice;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewTextChoice;
import com.meldenor.a.viewer.layoutUtils.ViewerQuestionViewTextInput;
import com.meldenor.a.viewer.layoutUtils.ViewerSectionsView;
import com.meldenor.a.viewer.layoutUtils.ViewerSurveyView;
import com.meldenor.a.viewer.utils.Item;
import com.meldenor.a.viewer.utils.ViewerAPIResult;
import com.meldenor.a.viewer.utils.ViewerAPITask;
import com.meldenor.a.viewer.utils.ViewerCBTask;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class ViewerPackActivity extends MeldenorViewerActivity {
	
	// displays an item from the currentPack
	// launches the summary activity when finished.

	protected ImageButton nextBtn;
	protected ImageButton prevBtn;
	/**
	 * Shares gotoNextListener with nextBtn; showItem shows it in place of nextBtn on the last
	 * item.
	 */
	protected Button finishBtn;

	/* ADDING TIMING */
	private Handler mHandler = new Handler();
	/* RECORDS THE PACK START TIME */
	private Long mStartTime = 0L;
	/* TRACKS TIME IN BACKGROUND */
	private Long mLapTime = 0L;
	String _ok;
	protected String _mode;
	/**
	 * Holds the pack JSON from the local cache or from the API; its "rev" field is checked against
	 * the pack revision in initialise.
	 */
	private JsonNode _pack_json; // use cached version if no connection
	/**
	 * Pack time limit in seconds, multiplied by 1000 in mUpdateTimeTask; zero or less turns off
	 * the pack countdown and out-of-time check.
	 */
	private int count_down_per_pack;
	private int count_down_per_item;
	private int time_limit_per_question;

	private ViewerCourse currentCourse;

	/**
	 * Tick interval in milliseconds for both runnables, and the delay before the first pack tick
	 * in launchUpdateTimeTask.
	 */
	int questionTimeTaskDelayMs = 500;
	ViewerQuestionView question_view; // the current question view, so it can be cleaned up.
	Handler timerHandler = new Handler();
	/**
	 * Gates mUpdateTimeTask: a tick that finds it false neither updates nor re-queues itself.
	 */
	boolean packTimerRunning;
	/**
	 * Saved in the instance bundle and read by initialise and resumeTimers to restart the question
	 * countdown.
	 */
	boolean questionTimerSuspended = false;
	/**
	 * True when pack time has been set aside (banked into mLapTime or stopped for the confirm
	 * dialog) and resumeTimers should relaunch the pack clock.
	 */
	boolean packTimerSuspended = false;
	boolean questionTimerRunning = false;
	/**
	 * Set when next is pressed on the last item, so the previous button redisplays the current
	 * item instead of stepping back.
	 */
	private Boolean onShowConfirmResult = false;
	private String currentQuestionId;
	private int currentQuestionNumber;
	// for working out duration
	Time questionStartTime;
	Time timeNow;

	/**
	 * Looked up again on every showItem and may be null, so every write to it is null-checked.
	 */
	TextView questionTimerInfo;

	// milliseconds
	Long questionMillisecondsRemaining;
	protected boolean startedSurvey;
	/**
	 * Pack pointer of the first survey item, recorded by showStartSurveyPage; back navigation
	 * cannot go to or before it.
	 */
	protected int surveyStartPointer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before initialise, because start() and showItem look up the
		// buttons and holders by id.
		setMyContentView();
		restoreState(savedInstanceState);
		initialise();
	}

	protected void initialise() {
		questionStartTime = new Time();
		questionStartTime.setToNow();
		timeNow = new Time();
		startedSurvey = false;
		// After recreation a restored suspended flag restarts the tick loop; showItem later resets
		// the remaining time if the shown question has its own limit.
		if (questionTimerSuspended) {
			startQuestionTimer();
		}
		_ok = getString(R.string.ok);

		currentCourse = MeldenorViewerActivity.currentCourse;
		if (currentCourse != null) {
			// The result is discarded; the call is made for its effect on the course.
			currentCourse.getHolderImage(); // update the holderImage in the
											// course
			applyTheme();
		}
		String pack_id = currentPack.getId();
		// Answers start empty each time the activity is created, so an earlier attempt is not
		// carried into this one.
		currentPack.clearUserAnswers();
		count_down_per_pack = currentPack.getTimeLimit();
		time_limit_per_question = currentPack.getTimeLimitPerQuestion();
		setMode();

		// A fetch happens when there is no cached file or the cached "rev" is lower, e.g. cached 3
		// and pack revision 4; an equal or higher cached revision uses the file directly.
		int rev = currentPack.getRevision();
		_pack_json = ViewerJsonUtils
				.loadJsonFile(pack_id + ".json", this);
		// check revision
		if (_pack_json == null
				|| (_pack_json.get("rev").getIntValue() < rev)) {
			ViewerAPITask task = new ViewerAPITask(api, this,
					new ViewerCBTask() {
						public void loaded(ViewerAPIResult r) {
							if (r.isSuccess()) {
								_pack_json = r.getJson();
								// The fresh JSON goes into the pack and is saved under the id from
								// the response, so the next visit can use it without a connection.
								currentPack.putFullData(_pack_json);
								ViewerJsonUtils.saveJsonFile(_pack_json.get(
										"id").getTextValue()
										+ ".json", _pack_json,
										thisApplicationContext);
								start();
							}
						}

						public void closed(ViewerAPIResult r) {
						}

						// With no connection, an older cached copy is still shown; only when
						// nothing is cached does the user leave for pack selection.
						public void disconnected() {
							if (_pack_json == null) {
								getPackDisconnected();
							} else {
								start();
							}
						}
					});
			task.execute("getPack", pack_id);
		} else {
			// have the pack now.
			currentPack.putFullData(_pack_json);
			start();
		}

	}

	protected void setMode() {
		// A mode of "practice" hides and disables back navigation in start() and showItem().
		_mode = currentPack.getConfigMode();
	}

	protected void applyTheme() {

		currentCourse.applyTheme(thisApplicationContext);
	}

	protected void restoreState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Only runs when the activity is being recreated; missing keys fall back to 0 ms
			// remaining and not suspended.
			currentPack.resumePack();
			if (savedInstanceState.containsKey("questionMillisecondsRemaining")) {
				questionMillisecondsRemaining = savedInstanceState
						.getLong("questionMillisecondsRemaining");
			} else {
				questionMillisecondsRemaining = 0L;
			}
			if (savedInstanceState.containsKey("questionTimerSuspended")) {
				questionTimerSuspended = savedInstanceState
						.getBoolean("questionTimerSuspended");
			} else {
				questionTimerSuspended = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// Stops the pack before state is saved; restoreState calls resumePack when it is rebuilt.
		currentPack.stopPack();
		if (questionMillisecondsRemaining != null) {
			saveInstanceState.putLong("questionMillisecondsRemaining",
					questionMillisecondsRemaining);
		}
		saveInstanceState
				.putBoolean("questionTimerSuspended", questionTimerSuspended);
	}

	protected void getPackDisconnected() {
		// Shows a dialog whose message is the ok string, then opens pack selection.
		showOKDialog(thisApplicationContext.getString(R.string.ok));
		startActivity(new Intent(this, ViewerPackSelectActivity.class));
	}

	@Override
	protected void onStop() {
		// onStop and onPause both call pauseTimers; the second call finds packTimerRunning false,
		// so pack time is not banked twice.
		pauseTimers();
		super.onStop();
	}

	@Override
	public void onPause() {
		pauseTimers();
		super.onPause();
	}

	protected void pauseTimers() {
		if (questionTimerRunning) {
			questionTimerSuspended = true;
			stopQuestionTimer();
		} else {
			questionTimerSuspended = false;
		}
		if (packTimerRunning) {
			// Banks the time since the last launch, e.g. started at 10,000 ms and paused at 25,000
			// ms adds 15,000 to mLapTime.
			mLapTime = mLapTime
					+ (System.currentTimeMillis() - mStartTime);
			packTimerSuspended = true;
			mHandler.removeCallbacks(mUpdateTimeTask);
			packTimerRunning = false;
		}
		// also stop the pack
		currentPack.stopPack();

	}

	@Override
	protected void onResume() {
		resumeTimers();
		super.onResume();
	}

	protected void resumeTimers() {
		if (packTimerSuspended) {
			// Relaunching resets mStartTime, so the total becomes mLapTime plus time since now and
			// the paused gap is not counted.
			launchUpdateTimeTask();
			packTimerSuspended = false;
		}
		if (questionTimerSuspended) {
			// Resetting the start time keeps the paused gap out of the next elapsed calculation.
			questionStartTime.setToNow();
			questionTimerSuspended = false;
			startQuestionTimer();
		}
		// also resume the pack
		currentPack.resumePack();

	}

	protected void launchUpdateTimeTask() {
		// total_time() adds mLapTime to the time since this moment, so earlier runs carry over.
		mStartTime = System.currentTimeMillis();
		packTimerRunning = true;
		mHandler.postDelayed(mUpdateTimeTask, questionTimeTaskDelayMs);
	}

	protected void startQuestionTimer() {
		// Removing before posting keeps only one copy of the runnable queued; two copies would
		// tick the countdown twice as fast.
		timerHandler.removeCallbacks(mQuestionTimeTask);
		timerHandler.post(mQuestionTimeTask);
		questionTimerRunning = true;
	}

	protected void stopQuestionTimer() {
		timerHandler.removeCallbacks(mQuestionTimeTask);
		questionTimerRunning = false;
		questionTimerSuspended = false;

		if (questionTimerInfo != null) {
			// Clears the countdown label so no stale seconds remain on a lesson, survey or
			// finished pack.
			questionTimerInfo.setText("");
		}
	}

	protected void stopPackTimer() {
		// Unlike pauseTimers this banks no lap time and clears the suspended flag, so resumeTimers
		// will not restart the clock.
		mHandler.removeCallbacks(mUpdateTimeTask);
		packTimerRunning = false;
		packTimerSuspended = false;

	}

	/**
	 * Called either directly from initialise or from the API callbacks once the pack data is in
	 * place.
	 */
	protected void start() {

		nextBtn = (ImageButton) findViewById(R.id.nextBtn);
		if (nextBtn != null) {
			nextBtn.setOnClickListener(gotoNextListener);
		}

		finishBtn = (Button) findViewById(R.id.finishBtn);
		if (finishBtn != null) {
			finishBtn.setOnClickListener(gotoNextListener);
		}

		prevBtn = (ImageButton) findViewById(R.id.prevBtn);
		if (prevBtn != null) {
			prevBtn.setOnClickListener(gotoPrevListener);
			// no going back in "practice" mode
			if ("practice".equalsIgnoreCase(_mode)) {
				setPrevBtnVisibility(View.INVISIBLE);
				prevBtn.setClickable(false);
			}
		}

		// Timers, survey views and submitPack all write to this answers object taken from the
		// pack.
		_user_answer = currentPack.get_user_answers();
		// Advances the pack pointer and returns the item there.
		Item item = currentPack.next();
		showItem(item);
		// The pack clock is launched after the first item is shown.
		launchUpdateTimeTask();
		currentPack.startPack();

	}

	protected void setPrevBtnVisibility(int vis) {
		// Once a survey has started, any pointer at or before surveyStartPointer hides the button
		// whatever was asked, e.g. start pointer 5 and pointer 5 stays hidden.
		if (startedSurvey && currentPack.get_pointer() <= surveyStartPointer) {
			prevBtn.setVisibility(View.INVISIBLE); // cant go back earlier than
													// the startSurvey page
		} else {
			prevBtn.setVisibility(vis);
		}
	}

	protected void setNextBtnVisibility(int vis) {
		nextBtn.setVisibility(vis);
	}

	protected void setFinishBtnVisibility(int vis) {
		finishBtn.setVisibility(vis);
	}

	/**
	 * Assumes prevBtn and nextBtn were found in start(); their states are set before the item view
	 * is built.
	 */
	private void showItem(Item item) {
		onStopAudioButton(null);
		if (currentPack.hasPrev()
				&& (!"practice".equalsIgnoreCase(_mode))) {
			prevBtn.setEnabled(true);
			setPrevBtnVisibility(View.VISIBLE);
		} else {
			prevBtn.setEnabled(false);
			setPrevBtnVisibility(View.INVISIBLE);
		}
		nextBtn.setEnabled(true);
		// On the last item the finish button replaces next; both run gotoNextListener, which then
		// opens the confirm dialog.
		if (currentPack.hasNext()) {
			setNextBtnVisibility(View.VISIBLE);
			setFinishBtnVisibility(View.GONE);
		} else {
			setNextBtnVisibility(View.GONE);
			setFinishBtnVisibility(View.VISIBLE);
		}
		// get timerinfo

		questionTimerInfo = (TextView) findViewById(R.id.questionTimerInfo);

		try {
			if (item instanceof ViewerQuestion) {
				// The pack clock stopped on a lesson or survey page runs again for the question.
				if (packTimerSuspended) {
					resumeTimers();
				}
				// A limit of zero or less gives no countdown; otherwise seconds become
				// milliseconds, e.g. 30 gives 30,000.
				if (currentPack.getTimeLimitPerQuestion() > 0) {
					questionStartTime.setToNow();
					questionMillisecondsRemaining = (long) (currentPack
							.getTimeLimitPerQuestion() * 1000);
					startQuestionTimer();
				}
				showQuestion((ViewerQuestion) item);

			} else if (item instanceof Lesson) {
				// pauseTimers banks pack time and sets packTimerSuspended, so the next question
				// resumes the clock; stopQuestionTimer also clears the countdown label.
				pauseTimers();
				stopQuestionTimer();
				showLesson((Lesson) item);

			} else if (item instanceof Survey) {
				pauseTimers();
				stopQuestionTimer();
				showSurvey((Survey) item);

			}

		} catch (Exception e) {

			// Any failure while showing an item is logged and swallowed, which can leave the
			// screen partly updated.
			Log.e("" + this, "Error showing item:" + e.getMessage());
		}

	}

	/**
	 * Stops every clock and offers a single non-cancelable OK button, so the only way on is
	 * showResult.
	 */
	protected void outOfTime() {
		currentPack.stopPack();
		stopQuestionTimer();
		stopPackTimer();
		setNextBtnVisibility(View.GONE);
		setFinishBtnVisibility(View.VISIBLE);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

		alt_bld.setMessage(getString(R.string.packOutOfTimeMessage))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								showResult();
							}
						});
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(R.string.outOfTime));
		alert.show();

	}

	protected void showConfirmResult() {
		currentPack.stopPack();
		stopQuestionTimer();

		// The pack tick is removed here, but pauseTimers below still sees packTimerRunning true,
		// so the time up to the dialog is banked in mLapTime before "No" restarts the clock
		// through resumeTimers.
		mHandler.removeCallbacks(mUpdateTimeTask);
		packTimerSuspended = true;

		// populate screen
		prevBtn.setEnabled(true);
		setPrevBtnVisibility(View.VISIBLE);

		nextBtn.setEnabled(false);
		setNextBtnVisibility(View.GONE);
		setFinishBtnVisibility(View.VISIBLE);

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.finishQM))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								showResult();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								resumeTimers();
							}
						});
		AlertDialog alert = alt_bld.create();

		pauseTimers();
		alert.setTitle(getString(R.string.packFinishMessage));
		alert.show();

	}

	protected void showQuestion(ViewerQuestion question) {
		TextView textPage = (TextView) findViewById(R.id.textPage);

		// The heading uses the question's own number, not the pack pointer.
		textPage.setText(String.format("Question %d of %d",
				question.getNumber(), currentPack.getNumberOfQuestions()));
		currentQuestionNumber = question.getNumber();
		currentQuestionId = question.getId();

		FrameLayout question_holder = (FrameLayout) findViewById(R.id.itemViewHolder);

		question_holder.removeAllViews();
		// Resetting to null means a fresh view is built on every display, by question type; an
		// unrecognised type is logged and leaves the holder empty.
		question_view = null;
		if (question_view == null) {
			if (question instanceof ViewerQuestionMediaChoice) {
				question_view = new ViewerQuestionViewMediaChoice(this,
						(ViewerQuestionMediaChoice) question, _mode, false,
						this);
			} else if (question instanceof ViewerQuestionTextChoice) {
				question_view = new ViewerQuestionViewTextChoice(this,
						(ViewerQuestionTextChoice) question, _mode, false, this);
			} else if (question instanceof ViewerQuestionTextInput) {
				question_view = new ViewerQuestionViewTextInput(this,
						(ViewerQuestionTextInput) question, _mode, false, this);
			} else {
				Log.e("" + this, "Unrecognised class on question:"
						+ question.getClass().toString());
				question_view = null;
			}
		}
		if (question_view != null) {
			// keep user answers.
			ArrayList<String> selectedAnswers = null;

			// Any exception while reading the stored answer leaves selectedAnswers null, which is
			// still passed to setSelectedItems.
			try {
				selectedAnswers = currentPack.get_user_answers()
						.getUserAnswerForKey(question.getId(), true)
						.getSelectedAnswers();

			} catch (Exception e) {
			}

			// prepareForRedisplay runs only when at least one answer was stored for this question.
			if (selectedAnswers != null && selectedAnswers.size() > 0) {
				// if was previously a selected answer, must prepare for
				// redisplay
				question_view.prepareForRedisplay();
			}
			question_view.setSelectedItems(selectedAnswers);

		}

		if (question_view != null) {
			question_holder.addView(question_view);

		}

	}

	private void showLesson(Lesson lesson) {
		// Lessons carry no page heading, so the previous item's text is cleared.
		TextView textPage = (TextView) findViewById(R.id.textPage);
		textPage.setText("");
		FrameLayout question_holder = (FrameLayout) findViewById(R.id.itemViewHolder);

		question_holder.removeAllViews();

		View lesson_view = getLayoutInflater().inflate(R.layout.viewer_lesson,
				null);
		LinearLayout contents = (LinearLayout) lesson_view
				.findViewById(R.id.lessonContentsView);

		SectionContainer sections = lesson.getSections();
		ViewerSectionsView sections_view = new ViewerSectionsView(this,
				sections, currentPack);
		contents.addView(sections_view);

		question_holder.addView(lesson_view);

	}

	private void showSurvey(Survey survey) {
		// On the first survey item only the intro page is shown; the survey itself appears when
		// startSurvey shows the item at surveyStartPointer again, now with startedSurvey true.
		if (!startedSurvey) {
			startedSurvey = true;
			showStartSurveyPage();
		} else {
			TextView textPage = (TextView) findViewById(R.id.textPage);
			textPage.setText(String.format("Survey %d of %d",
					survey.getNumber(), currentPack.getNumberOfSurveys()));

			// load the next section.
			FrameLayout question_holder = (FrameLayout) findViewById(R.id.itemViewHolder);

			question_holder.removeAllViews();

			ViewerSurveyView survey_view = new ViewerSurveyView(this,
					currentPack, survey, _user_answer);
			question_holder.addView(survey_view);

		}
	}

	protected void showStartSurveyPage() {
		// Records where the surveys begin so back navigation cannot return past the intro page.
		surveyStartPointer = currentPack.get_pointer();
		TextView textPage = (TextView) findViewById(R.id.textPage);
		textPage.setText(getString(R.string.startSurvey));
		FrameLayout question_holder = (FrameLayout) findViewById(R.id.itemViewHolder);

		question_holder.removeAllViews();

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout surveyLayout = (LinearLayout) inflater.inflate(
				R.layout.template_pack_survey_start_page, null);

		if (surveyLayout != null) {
			WebView startSurveyWebview = (WebView) surveyLayout
					.findViewById(R.id.startSurveyWebView);
			// The intro page is an HTML file under the app assets, named by a string resource.
			String instructionsResource = "file:///android_asset/"
					+ getString(R.string.startSurveyResource);
			if (startSurveyWebview != null && instructionsResource != null) {
				try {
					startSurveyWebview.setBackgroundColor(Color.TRANSPARENT); // allow to see
																// surveyLayout
																// background
					startSurveyWebview.loadUrl(instructionsResource);

				} catch (Exception e) {
					Log.e("" + this,
							"Error loading startSurvey webview:"
									+ e.getMessage());
					if (startSurveyWebview != null) {
						startSurveyWebview.setVisibility(View.INVISIBLE);
					}
				}
			}
			// and set up the button
			Button startSurveyButton = (Button) surveyLayout
					.findViewById(R.id.startSurveyButton);
			if (startSurveyButton != null) {
				startSurveyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setProgressBarIndeterminateVisibility(true);
						// Re-shows the survey item at surveyStartPointer, this time as a survey
						// view.
						startSurvey();
					}
				});
			} else {
				// couldn't get the correct view for the start Survey, can't get
				// through it.
				Log.e("" + this,
						"Could not find startSurvey button, will terminate pack processing.");
				// Without the start button the user could not move on, since all navigation
				// buttons are hidden below.
				finish();
			}

			question_holder.addView(surveyLayout);
			// All navigation buttons are hidden so the start button is the only way forward.
			setPrevBtnVisibility(View.INVISIBLE);
			setNextBtnVisibility(View.INVISIBLE);
			setFinishBtnVisibility(View.INVISIBLE);
		}

	}

	protected void startSurvey() {
		showItem(currentPack.getItem(surveyStartPointer));
	}

	@SuppressWarnings("deprecation")
	protected void showResult() {
		// calcPoints runs before submitPack so the submitted answers include the points.
		currentPack.calcPoints(); // the points go with the result
		submitPack(); // store result

		// gotoNextListener only counts items it steps past, so the last item is counted here.
		currentPack.incrementNumberOfQuestionsAnswered(); // the last item, finished here
		currentPack.saveProgress();

		Intent i = getSummaryActivityIntent();
		startActivity(i);
		// The submit call's callback can still run after this finish and update the pack's
		// user_pack_id and uuid.
		finish();
	}

	protected Intent getSummaryActivityIntent() {
		return new Intent(this, ViewerPackSummaryActivity.class);
	}

	protected void submitPack() {

		// On success the server's user_pack_id and uuid are copied into the pack; a closed or
		// disconnected result changes nothing.
		ViewerAPITask task = new ViewerAPITask(api, this, new ViewerCBTask() {
			public void loaded(ViewerAPIResult r) {
				if (r.isSuccess()) {
					JsonNode j = r.getJson();

					// set user_pack_id and uuid to that of passed in(should be
					// the same)
					currentPack.setUserPackId(j.get("user_pack_id")
							.getTextValue());
					currentPack.setUuid(j.get("uuid").getTextValue());
				}
			}

			public void closed(ViewerAPIResult r) {
			}

			public void disconnected() {
			}
		}, false);
		String p_json = _user_answer.toJson().toString();
		task.execute("submitPack", p_json);
	}

	private View.OnClickListener gotoNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The current question's answer is deflated before leaving it, in either direction.
			deflateCurrentQuestionView();
			if (currentPack.hasNext()) {
				// update progress
				currentPack.incrementNumberOfQuestionsAnswered();
				currentPack.saveProgress();
				showItem(currentPack.next());
			} else {
				onShowConfirmResult = true;
				showConfirmResult();
			}
		}
	};

	private View.OnClickListener gotoPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			deflateCurrentQuestionView();
			// The pointer did not move when the confirm dialog opened, so the current item is the
			// one to show again.
			if (onShowConfirmResult) {
				onShowConfirmResult = false;
				showItem(currentPack.current());
			} else {
				showItem(currentPack.prev());
			}
		}
	};

	/**
	 * Each tick writes the running total to _user_answer and, with a pack limit, shows the rest,
	 * e.g. a limit of 600 s and 590,500 ms elapsed leaves 9,500 ms shown as "00:09".
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			if (packTimerRunning) {
				long total_time = total_time();
				_user_answer.setTotalTime(total_time);

				if (count_down_per_pack > 0) {
					TextView mTimeLabel = (TextView) findViewById(R.id.timerInfo);
					long rest = count_down_per_pack * 1000 - total_time;
					if (rest <= 0) {
						mHandler.removeCallbacks(mUpdateTimeTask);
						// The recorded total is capped at the limit rather than the slightly
						// larger elapsed time.
						_user_answer
								.setTotalTime(count_down_per_pack * 1000);
						outOfTime();
					} else {
						if (mTimeLabel != null) {
							mTimeLabel.setText(formatMinutesAndSeconds(rest));
						}
					}
				}
				// After outOfTime this still re-queues one tick, but that tick finds
				// packTimerRunning false and stops.
				mHandler.postDelayed(this, questionTimeTaskDelayMs);
			}
		}

		private long total_time() {
			return (System.currentTimeMillis() - mStartTime) + mLapTime;
		}
	};

	/**
	 * Each tick subtracts the time since the last tick; at zero or below it stops and calls
	 * questionTimerCompleted, otherwise it re-queues and updates the label.
	 */
	private Runnable mQuestionTimeTask = new Runnable() {
		public void run() {
			if (questionTimerRunning) {
				updateQuestionTimeRemaining();
				if (questionMillisecondsRemaining <= 0) {
					timerHandler.removeCallbacks(mQuestionTimeTask);
					questionTimerRunning = false;
					questionTimerCompleted();
				} else {
					timerHandler.removeCallbacks(mQuestionTimeTask);
					timerHandler.postDelayed(this, questionTimeTaskDelayMs);
					questionTimerProgress(questionMillisecondsRemaining);

				}
			} else {
				timerHandler.removeCallbacks(mQuestionTimeTask);
			}

		}
	};

	private void deflateCurrentQuestionView() {
		// Uses the id set by the last showQuestion, so on a lesson or survey page it still names
		// the last question shown.
		currentPack.get_user_answers().deflateUserAnswer(currentQuestionId);
	}

	/**
	 * updates the questionMillisecondsRemaining
	 */
	private void updateQuestionTimeRemaining() {
		try {
			timeNow.setToNow();
			Long elapsed = timeNow.toMillis(true)
					- questionStartTime.toMillis(true);
			// Resetting the start each tick means elapsed covers only the last interval, e.g.
			// 30,000 ms remaining minus 510 ms gives 29,490.
			questionStartTime.setToNow();
			questionMillisecondsRemaining -= elapsed;

		} catch (Exception e) {
			// set to 0
			questionMillisecondsRemaining = 0L;
		}

	}

	protected void questionTimerCompleted() {
		if (questionTimerInfo != null) {
			questionTimerInfo.setText("");
		}
		// When time runs out, a click on next moves the learner forward, counting progress as a
		// normal step; on the last item the pack ends through outOfTime.
		if (currentPack.hasNext()) {
			try {
				if (nextBtn != null) {
					nextBtn.performClick();
				}
			} catch (Exception e) {

			}
		} else {
			outOfTime();
		}
	}

	protected void questionTimerProgress(Long millisecondsLeft) {

		if (questionTimerInfo != null) {
			try {
				questionTimerInfo
						.setText(getString(R.string.questionTimeRemaining)
								+ " "
								+ Long.toString(millisecondsLeft / 1000) + " "
								+ getString(R.string.seconds));
			} catch (Exception e) {
				questionTimerInfo.setText("");
			}
		}
	}

	private String formatMinutesAndSeconds(long millis) {
		// For example 125,700 ms gives 125 s, shown as "02:05"; minutes are not capped, so
		// 3,720,000 ms gives "62:00".
		int seconds = (int) (millis / 1000);
		int minutes = seconds / 60;

		seconds = seconds % 60;

		return String.format("%02d:%02d", minutes, seconds);
	}

	// start options menu
	// ------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewer_pack_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		case R.id.config:
			startActivity(new Intent(this, ViewerOptionsActivity.class));
			result = true;
			break;
		case R.id.home:
			startActivity(new Intent(this, ViewerHomeActivity.class));
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;

	}

	// END Options menu

	@Override
	protected void setMyContentView() {
		try {
			// A failure here is only logged; later lookups of views by id would then find nothing.
			setContentView(R.layout.viewer_pack_item);
		} catch (Exception e) {
			Log.e("" + this, "Error setting content view:" + e.getMessage());
		}

	}

	@Override
	public void onPlayVideoButton(View v) {
		if (v != null) {
			// Timers are paused only when a real view triggered playback.
			pauseTimers();
			super.onPlayVideoButton(v);

		}
	}

	@Override
	public void onPlayAudioButton(View v) {
		super.onPlayAudioButton(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation and consumes the key; confirming finishes the activity
		// without calling showResult, so nothing is submitted.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.leavePackDialogTitle))
					.setMessage(R.string.leavePackDialogMessage)
					.setNegativeButton(R.string.leavePackCancelButtonText, null)
					.setPositiveButton(R.string.leavePackOKButtonText,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();

								}

							}).show();

			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

}
