/*
 * Keeps one user answer per question or survey id for a pack, creates answers on demand through
 * the restore methods, and turns the stored set into a score and a JSON result. Answers enter
 * through store or restore, and getScore and toJson both walk the same map. The map is a HashMap,
 * so toJson and getKeyAtPosition see entries in its own order, not in insertion order. A position
 * passed to getKeyAtPosition stays meaningful only while no entry is added or removed.
 */
package com.meldenor.a.viewer.dataUtils;

import android.util.Log;

import com.meldenor.a.viewer.jsonObjects.Survey;
import com.meldenor.a.viewer.jsonObjects.ViewerPack;
import com.meldenor.a.viewer.jsonObjects.ViewerQuestion;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswer;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerMediaChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerSurvey;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerTextChoice;
import com.meldenor.a.viewer.jsonObjects.ViewerUserAnswerTextInput;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewerUserAnswerContainer {
	/**
	 * Keyed by item id: store uses getItemId, and restore uses the question or survey getId. A
	 * later answer with the same id replaces the earlier one.
	 */
	private HashMap<String, ViewerUserAnswer> user_answers;
	private ViewerPack ownerPack;
	/**
	 * Read and written only by setTotalTime and getTotalTime; toJson takes its time from ownerPack
	 * instead.
	 */
	private long _totalTime = 0;
	private String pack_id;
	
	public ViewerUserAnswerContainer(ViewerPack owner)
	{
		super();
		user_answers = new HashMap<String, ViewerUserAnswer>();
		this.ownerPack = owner;
		// Read once here, so owner must not be null.
		this.pack_id = owner.getId();
	}
	
	public void store(ViewerUserAnswer answer)
	{
		user_answers.put(answer.getItemId(), answer);
	}
	
	/**
	 * Deflates the stored user answer for the given id, if there is one.
	 * @param questionId The id of the user answer to deflate
	 */
	public void deflateUserAnswer( String questionId )
	{
		ViewerUserAnswer user_answer = user_answers.get(questionId) ;
		if( user_answer != null )
			user_answer.deflate() ;
	}
	
	/**
	 * Returns the stored answer for q's id, or one built from its answer type when there is none.
	 * The inflate flag applies to found and new answers alike.
	 */
	public ViewerUserAnswer restore(ViewerQuestion q, boolean inflate)
	{
		ViewerUserAnswer user_answer = user_answers.get(q.getId());
		// A new answer is created only when the id has no entry. An unknown answer type stores
		// nothing, so later calls come back here and still return null.
		if(user_answer == null)
		{
			if("typed_text".equals(q.getAnswerType())){
				user_answer = new ViewerUserAnswerTextInput(q);
			}
			else if("text_choice".equals(q.getAnswerType())){
				user_answer = new ViewerUserAnswerTextChoice(q);
			}
			else if("media_choice".equals(q.getAnswerType())){
				user_answer = new ViewerUserAnswerMediaChoice(q);
			}
			else
			{
				user_answer = null;
			}
			if (user_answer != null) {
				user_answers.put(q.getId(), user_answer);
			}
		}
		if((user_answer != null) && inflate)
		{
			user_answer.inflate();
		}
		return user_answer;
	}
	
	/**
	 * Always builds a ViewerUserAnswerSurvey, whatever the survey's answer type, and never
	 * inflates it.
	 */
	public ViewerUserAnswer restore(Survey s)
	{
		ViewerUserAnswer user_answer = user_answers.get(s.getId());
		if(user_answer == null)
		{
			user_answer = new ViewerUserAnswerSurvey(s);
			user_answers.put(s.getId(), user_answer);
		}
		return user_answer;
	}
	
	/**
     * Set the total time spent on the pack
     * @param time
     */
    public void setTotalTime(long time)
    {
        this._totalTime  = time;
    }
    
    /**
     * Get the total time spent on the pack
     */
    public long getTotalTime()
    {
        return this._totalTime;
    }
	
	/**
     * Calculate the score value.
     * 
     * @return The score
     */
    public int getScore() {        
        // A float, so the division below is not integer division. For example, 2 correct of 3
        // questions gives 0.667 × 100 = 66.7, which rounds to 67.
        float correct_number_of_questions = 0;
        
        for(Iterator<String> i = user_answers.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            ViewerUserAnswer ua = user_answers.get(key);
            // Counts every stored entry that reports correct, surveys included.
            if(ua.isCorrect()){correct_number_of_questions++;}
        }
        // With zero questions the score is 0 rather than a division by zero.
        return ownerPack.getNumberOfQuestions() > 0 ? Math.round((correct_number_of_questions/ownerPack.getNumberOfQuestions())*100) : 0;
    }
	
	public JSONObject toJson(){
		
		JSONObject jsonRoot = new JSONObject();
		
		try{
			jsonRoot.put("pack_id", pack_id);
            // A fresh random uuid on each call, so two calls on the same answers give different
            // JSON.
            jsonRoot.put("uuid", UUID.randomUUID().toString());
            JSONArray json_answer_results =  new JSONArray();
            JSONArray json_survey_results =  new JSONArray();
			for(Iterator<String> i = user_answers.keySet().iterator(); i.hasNext();) {
				String key = i.next();
				ViewerUserAnswer ua = user_answers.get(key);
				// Entries that are neither a question nor a survey are left out of both arrays.
				if(ua.isQuestion()){
					JSONObject answer = new JSONObject();
					answer.put("question_id", key);
					answer.put("selected_answer", new JSONArray(ua.getSelectedAnswers()));
					answer.put("correct", ua.isCorrect());
					json_answer_results.put(answer);
				   
				}else if(ua.isSurvey()){
					JSONObject answer = new JSONObject();
					answer.put("survey_id", key);
					answer.put("selected_answer", new JSONArray(ua.getSelectedAnswers()));
					json_survey_results.put(answer);
				}
			}
			
			JSONObject answer = new JSONObject();
            // The time comes from the pack, not from _totalTime.
            answer.put("time_taken", ownerPack.getPackSecondsSpent());
            answer.put("score", this.getScore());
            answer.put("points", ownerPack.getPoints());
            answer.put("result", json_answer_results);
            
            JSONObject survey = new JSONObject();
            survey.put("result", json_survey_results);
            
            jsonRoot.put("answer", answer);
            jsonRoot.put("survey", survey);
		
		}
		catch(JSONException ex)
		{
			// Wraps the checked exception, so callers of toJson need no JSONException handling.
			throw new RuntimeException(ex);
		}
		
		
		return jsonRoot;
	}

	/**
	 * Walks the keys in map order and returns null when position is negative or not less than the
	 * map's size. A null position throws NullPointerException when it is unboxed in the
	 * comparison.
	 */
	public String getKeyAtPosition(Integer position){
		String result = null;
		Iterator<String> i = user_answers.keySet().iterator();
		int pos = 0;
		while (i.hasNext()){
			String w = i.next();
			if (pos == position)
			{
				result = w;
				break;
			}
			pos ++;
		}
		return result;
	}
	
	/**
	 * Returns null for an unknown key. If inflate throws, the error is logged and the answer
	 * already fetched is still returned.
	 */
	public ViewerUserAnswer getUserAnswerForKey(String key, boolean inflate){
		ViewerUserAnswer result = null;
		
		try{
			result = user_answers.get(key);
			
			if(result != null && inflate)
			{
				result.inflate();
			}
		} catch (Exception e)
		{
			Log.e(""+this, "Error in getUserAnswerForKey. key=" + key + " Error=" + e.getMessage());
		}
		
		return result;
	}
	
}
