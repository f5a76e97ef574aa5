/*
 * A challenge countdown bar that shrinks and changes colour as time runs out, while the points
 * shown fall linearly from startPoints to 0. Callers set the expiry time and start points, call
 * start, then call timerInterval repeatedly to advance the bar. pause and resume exclude idle
 * time, and stop returns the points earned. Time is tracked by taking the wall-clock gap since the
 * last reading away from msLeftToRun, so only running time counts.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

import java.util.Date;

public class ViewerChallengeCountdownLayout extends MeldenorLinearLayout 
{
	TextView myTextView;
	RelativeLayout backgroundLayout;
	LinearLayout foregroundLayout;
	/**
	 * Default 20000 ms; this initialiser runs after the base constructor's call to initialise,
	 * which does not touch this field.
	 */
	private long msToExpire = 20000;
	private double layoutWidth;
	private int layoutHeight = 35;
	private int startPoints;
	
	// thresholds for colour-changes based on % of bar not filled
	private double orangeThreshold = 0.45; //below this changes to orange
	private double redThreshold = 0.2; // below this changes to red
	private Date nowTime;
	private Date startTime;
	private long lastTimerCallbackTimeMs;
	private long nowMs;
	private double pointsNow;
	private long msLeftToRun;
	private double percentComplete;
	private ViewGroup.LayoutParams params;
	private boolean paused;
	private boolean running;
	
	public ViewerChallengeCountdownLayout(Context context) 
	{
		super(context);
	}
	public ViewerChallengeCountdownLayout(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
	}

	/**
	 * Called by the base constructor before this class's field initialisers run. The fields it
	 * sets have no initialisers and so keep its values; giving them initialisers would overwrite
	 * what it set.
	 */
	@Override
	public void initialise()
	{
		try
		{
			// inflate the template with no 'intermediate parent';
			// then get Id's for the foreground layout so that colour can be changed
			backgroundLayout = (RelativeLayout) inflater.inflate(R.layout.template_meldenor_challenge_countdown_layout, null);
		}
		catch (Exception e)
		{
			Log.e(""+this, "Error inflating template_meldenor_challenge_countdown_layout:"+e.getMessage());
			backgroundLayout = null;
		}
		if (backgroundLayout != null)
		{
			foregroundLayout = (LinearLayout) backgroundLayout.findViewById(R.id.challengeCountdownForeground);
			myTextView = (TextView) backgroundLayout.findViewById(R.id.challengeCountdownText);
		}
		// add the background layout to this view
		if ((backgroundLayout != null) && (foregroundLayout != null))
		{
			this.addView(backgroundLayout);
			nowTime = new Date();
			startTime = new Date();
			running = false;
			paused = false;
			// The template's declared foreground width is the full-bar width, and every later
			// width is a fraction of it.
			layoutWidth = foregroundLayout.getLayoutParams().width;
		}
	}
	public void setTimeToExpire(int expire)
	{
		this.msToExpire = expire;
	}
	public void setStartPoints(int points)
	{
		this.startPoints = points;
	}
	/**
	 * Resets the clock, points and colour for a new run; the foreground view must have been found
	 * in initialise.
	 */
	public void start()
	{
		// set up timers
		startTime = new Date();
		lastTimerCallbackTimeMs = startTime.getTime();
		pointsNow = startPoints;
		msLeftToRun = msToExpire;
		running = true;
		percentComplete = 0;
		foregroundLayout.setBackgroundResource(R.layout.shape_challenge_bar_green);
		// set up layout
		params = foregroundLayout.getLayoutParams();
		params.width = (int) layoutWidth;
	}
	/**
	 * Takes one last reading so the points reflect time up to now. A wrong answer then shows and
	 * returns 0. For example, after 5 s of a 20 s, 100-point run, a correct answer returns 75.
	 */
	public double stop(boolean isCorrect)
	{
		timerInterval();
		running = false;
		if (!isCorrect)
		{
			pointsNow = 0.0;
			setPointsDisplay();
		}
		return pointsNow;
	}
	/**
	 * Reads elapsed time before stopping, so the time up to the pause still counts.
	 */
	public void pause()
	{
		if (running)
		{
			timerInterval();
			running = false;
			paused = true;
		}
	}
	/**
	 * Moving the last reading to now keeps the paused span out of the next subtraction.
	 */
	public void resume()
	{
		if (paused)
		{
			running = true;
			paused = false;
			nowTime = new Date();
			lastTimerCallbackTimeMs = nowTime.getTime();
		}
	}
	/**
	 * This does nothing unless the countdown is running.
	 */
	public void timerInterval()
	{
		if (running)
		{
			nowTime = new Date();
			// set up timer
			nowMs = nowTime.getTime();
			// For example, with 20000 ms and 100 points, after 5000 ms msLeftToRun is 15000. That
			// gives percentComplete 0.25, 75 points and a bar three quarters wide, which is green.
			// After 12000 ms the unfilled share is 0.4 and the bar is orange; after 17000 ms it is
			// 0.15 and the bar is red.
			msLeftToRun -= (nowMs - lastTimerCallbackTimeMs);
			lastTimerCallbackTimeMs = nowMs;
			// On expiry, percent is clamped to 1, so the width and points reach 0. Running is
			// cleared, so later calls do nothing.
			if (msLeftToRun <= 0)
			{
				running = false;
				pointsNow = 0.0;
				percentComplete = 1;
			}
			else
			{
				percentComplete = (double) (msToExpire - msLeftToRun) / msToExpire;
			}
			// Computed in both branches; on expiry it gives 0, matching the value just set.
			pointsNow = startPoints * (1 - percentComplete);
			// adjust layout accordingly
			params = foregroundLayout.getLayoutParams();
			params.width = (int) (layoutWidth * (1 - percentComplete));
		    foregroundLayout.setLayoutParams(params);
		    // adjust colour, if needed
			if ((1 - percentComplete) < redThreshold)
			{
				foregroundLayout.setBackgroundResource(R.layout.shape_challenge_bar_red);
			}
			else
			{
				if ((1 - percentComplete) < orangeThreshold)
				{
					foregroundLayout.setBackgroundResource(R.layout.shape_challenge_bar_orange);
				}
				else
				{
					foregroundLayout.setBackgroundResource(R.layout.shape_challenge_bar_green);
				}
			}
			setPointsDisplay();
		}
	}
	private void setPointsDisplay()
	{
		// set the textview text
	    if (myTextView != null)
	    {
		    // The cast truncates toward zero, so 74.9 points shows as "74".
		    myTextView.setText(Integer.toString((int)pointsNow));
	    }
	}
	/**
	 * @return the layoutWidth
	 */
	public Double getLayoutWidth() 
	{
		return layoutWidth;
	}
	/**
	 * @param layoutWidth the layoutWidth to set
	 */
	public void setLayoutWidth(long layoutWidth) 
	{
		// The new width takes effect at the next start or timer reading.
		this.layoutWidth = layoutWidth;
	}
	/**
	 * @return the layoutHeight
	 */
	public int getLayoutHeight() 
	{
		return layoutHeight;
	}
	/**
	 * @param layoutHeight the layoutHeight to set
	 */
	public void setLayoutHeight(int layoutHeight) 
	{
		this.layoutHeight = layoutHeight;
	}
	/**
	 * @return the running
	 */
	public boolean isRunning() 
	{
		return running;
	}
	/**
	 * @return the startPoints
	 */
	public int getStartPoints() 
	{
		return startPoints;
	}
}
