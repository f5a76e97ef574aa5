package com.meldenor.a.viewer;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;
import com.meldenor.a.viewer.layoutUtils.ViewerChallengeCountdownLayout;

/**
 * Timed pack mode. Each question counts down from its share of the start points, and a correct
 * answer keeps what is left. Questions advance automatically.
 */
public class ViewerChallengeActivity extends ViewerPackActivity {
	int packPointsScored;
	double questionPointsScored;
	private boolean currentAnswerCorrect;
	private boolean challengeQuestionTimerRunning;
	int packPointsPerQuestion;
	LinearLayout timerLayout;
	int questionTimeTaskDelayMs = 100; // number of milliseconds between calls
										// to reduce the countdown
	double packStartPoints = 10000; // yes, double!
	ViewerChallengeCountdownLayout myCountdownLayout;

	/* Challenge mode specific initialise */
	protected void initialise() {
		// scores for user
		packPointsScored = 0;
		questionPointsScored = 0;

		currentAnswerCorrect = false;
		challengeQuestionTimerRunning = false;

		// avoid null pointer exceptions
		timerLayout = (LinearLayout) findViewById(R.id.timerLayout);
		// Without a timer layout there is no countdown, and every question scores 0.
		if (timerLayout != null) {
			myCountdownLayout = new ViewerChallengeCountdownLayout(this);
			if (myCountdownLayout != null) {
				timerLayout.addView(myCountdownLayout);
			}
		}

		super.initialise();
	}

	protected void setMyContentView() {
		try {
			setContentView(R.layout.viewer_pack_challenge_item);
		} catch (Exception e) {
			Log.e("" + this, "Error setting content view:" + e.getMessage());
		}
	}

	/* At every interval, reduce the temporary points for this question */
	protected void questionTimerProgress() {
		if (myCountdownLayout != null) {
			myCountdownLayout.timerInterval();
		}
	}

	protected void startQuestionTimer() {
		// Any queued copy is removed first, so repeated starts never leave two tick loops running
		// at once.
		timerHandler.removeCallbacks(mChallengeTimeTask);
		timerHandler.post(mChallengeTimeTask);
		challengeQuestionTimerRunning = true;
		if (myCountdownLayout != null) {
			myCountdownLayout.start();
		}
	}

	protected void stopChallengeQuestionTimer() {
		timerHandler.removeCallbacks(mChallengeTimeTask);
		challengeQuestionTimerRunning = false;

		if (myCountdownLayout != null) {

			// The layout reports the points earned for this question, based on whether the answer
			// was correct.
			questionPointsScored = myCountdownLayout.stop(currentAnswerCorrect);
		} else {

			// no layout to countdown so no points made
			questionPointsScored = 0;
		}
	}

	protected void questionTimerCompleted() {
	}

	// Repeats every questionTimeTaskDelayMs to advance the countdown
	private Runnable mChallengeTimeTask = new Runnable() {
		public void run() {

			// The task re-posts itself every 100 ms until stopChallengeQuestionTimer removes it.
			timerHandler.removeCallbacks(mChallengeTimeTask);
			timerHandler.postDelayed(this, questionTimeTaskDelayMs);
			questionTimerProgress();
		}
	};

	@Override
	protected void showQuestion(ViewerQuestion question) {
		super.showQuestion(question);

		if (myCountdownLayout != null) {
			// The start points are split evenly and truncated: 10000 over 8 questions gives 1250,
			// and over 3 gives 3333. With 0 questions the division gives Infinity, which the cast
			// turns into Integer.MAX_VALUE.
			myCountdownLayout.setStartPoints((int) (packStartPoints / currentPack.getNumberOfQuestions()));
			myCountdownLayout.start();
			startQuestionTimer();
		}
	}

	protected void launchUpdateTimeTask() {
	}

	protected void applyTheme() {
	}

	protected void setPrevBtnVisibility(int visibility) {
		// make sure is not shown for challenge mode
		// this avoids having to make changes in many places for the general
		// case
	}

	protected void setNextBtnVisibility(int visibility) {
		// make sure is not shown for challenge mode
		// this avoids having to make changes in many places for the general
		// case
	}

	protected void setFinishBtnVisibility(int visibility) {
		// make sure is not shown for challenge mode
		// this avoids having to make changes in many places for the general
		// case
	}

	private Handler nextQuestionhandler = new Handler();
	int nextQuestionDelay = 500;

	public void userAnswerSelected(boolean correct) {
		currentAnswerCorrect = correct;
		stopChallengeQuestionTimer();
		if (correct) {
			// The compound assignment narrows the double to int, dropping fractions. For example,
			// 1249.7 adds 1249.
			packPointsScored += questionPointsScored;
		}

		// allow user to see correct answer for a brief period
		nextQuestionhandler.postDelayed(mGoToNextQuestion, nextQuestionDelay);
	}

	private Runnable mGoToNextQuestion = new Runnable() {
		public void run() {
			// Advancing reuses the next button's click handling. Nothing happens when there is no
			// next button.
			if (nextBtn != null) {
				nextBtn.performClick();
			}
		}
	};

	@Override
	protected void setMode() {
		_mode = "challenge";
	}

	@Override
	public void onPause() {
		if (myCountdownLayout != null) {
			myCountdownLayout.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (myCountdownLayout != null) {
			myCountdownLayout.resume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Removes the repeating tick and the pending move to the next question, so neither runs
		// after the activity is gone.
		stopChallengeQuestionTimer();
		nextQuestionhandler.removeCallbacks(mGoToNextQuestion);
		super.onDestroy();
	}

	/* Challenge mode specific methods */
	protected void showConfirmResult() {
		currentPack.stopPack();
		currentPack.setPoints((long) packPointsScored);
		showResult();
	}

	@Override
	protected void showResult() {
		FrameLayout question_holder = (FrameLayout) findViewById(R.id.itemViewHolder);
		question_holder.removeAllViews();
		submitPack();
	}

	@Override
	protected void submitPack() {
		// The summary screen is launched before the base submitPack runs, and then this screen
		// closes.
		Intent i = new Intent(this, ViewerChallengeSummaryActivity.class);
		try {
			startActivity(i);
		} catch (Exception e) {
			Log.e("" + this, "Error launching ViewerChallengeActivity:" + e.getMessage());
		}
		super.submitPack();
		finish();
	}
}
