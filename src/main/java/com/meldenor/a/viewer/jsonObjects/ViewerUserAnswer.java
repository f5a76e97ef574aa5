/*
 * Holds one user's response to either a survey item or a question. The id and answer type are
 * copied from the source item when the object is built. The selected answers and correctness are
 * replaced together through set. A submitted flag is kept alongside them. An optional summary view
 * receives the inflate and deflate calls, which are forwarded to it.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.view.View;

import com.meldenor.a.viewer.layoutUtils.MeldenorLinearLayout;

import java.util.ArrayList;

public abstract class ViewerUserAnswer 
{
	public static final String Survey = "SURVEY";
	public static final String Question = "QUESTION";
	
	private String item_id;
	private String _type;
	/**
	 * Starts empty; set replaces the reference with the caller's list as given, and
	 * getSelectedAnswers returns that same list.
	 */
	private ArrayList<String>  selected_answers = new ArrayList<String>();
	private Boolean is_submitted = false;
	/**
	 * Protected so subclasses can record correctness without going through set.
	 */
	protected Boolean is_correct = false;
	/**
	 * The constructor chosen sets exactly one of survey and question to true.
	 */
	private boolean survey; // is this answer for a survey or not?
	private boolean question; // is this answer for a question or not?
	protected View summaryView;

	public ViewerUserAnswer(Survey surveyItem)
	{
		this.item_id = surveyItem.getId();
		this._type = surveyItem.getAnswerType();
		this.survey = true;
		this.question = false;
	}

	public ViewerUserAnswer (ViewerQuestion viewerQuestion) 
	{
		this.item_id = viewerQuestion.getId();
		this._type = viewerQuestion.getAnswerType();
		this.survey = false;
		this.question = true;
	}
	public String getType()
	{
		return _type;
	}
	public String getItemId()
	{
		return item_id;
	}
	/**
	 * Replaces both values at once, so correctness always belongs to the current selection; a null
	 * correct is allowed and read as false.
	 */
	public void set (ArrayList<String> selected, Boolean correct)
	{
		this.selected_answers = selected;
		this.is_correct = correct;
	}
	/**
	 * Maps a null flag to false so callers can unbox the result without checking.
	 */
	public Boolean isCorrect()
	{
		if (this.is_correct == null)
		{
			return false;
		}
		else
		{
			return (true == is_correct);
		}
	}
	public Boolean isSubmitted()
	{
		return is_submitted;
	}
	public void setSubmitted (Boolean submitted)
	{
		this.is_submitted = submitted;
	}
	public ArrayList<String> getSelectedAnswers()
	{
		return this.selected_answers;
	}
	/**
	 * @return the summaryView
	 */
	public View getSummaryView() 
	{
		return summaryView;
	}
	/**
	 * @param summaryView the summaryView to set
	 */
	public void setSummaryView(View summaryView) 
	{
		this.summaryView = summaryView;
	}
	
	/**
	 * Only MeldenorLinearLayout summary views have inflate/deflate hooks; other views are left
	 * untouched.
	 */
	public void inflate()
	{
		if ((summaryView != null) && (summaryView instanceof MeldenorLinearLayout))
		{
			((MeldenorLinearLayout)summaryView).inflate();
		}
	}
	public void deflate()
	{
		if ((summaryView != null) && (summaryView instanceof MeldenorLinearLayout))
		{
			((MeldenorLinearLayout)summaryView).deflate();
		}
	}
	/**
	 * @return the survey boolean
	 */
	public boolean isSurvey() 
	{
		return survey;
	}

	/**
	 * @return the question/not-question
	 */
	public boolean isQuestion() 
	{
		return question;
	}
}
