/*
 * Reads the choices of a choice question from its JSON and answers two lookups: which choice texts
 * are marked correct, and which text belongs to a given choice id. Both methods walk the same
 * "answer"/"choices" array, wrapped in a SectionContainer. Both catch and log any failure rather
 * than throwing.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerQuestionTextChoice extends ViewerQuestionChoice 
{
	public ViewerQuestionTextChoice(JsonNode jsonNode) 
	{
		super(jsonNode);
	}
	/**
	 * Collects the "text" of each choice whose "correct" flag is true, in array order. For
	 * example, choices {id a, "Paris", correct true} and {id b, "Rome", correct false} give
	 * ["Paris"]. A missing node throws, which ends the walk, and the texts gathered so far are
	 * returned.
	 */
	public ArrayList<String> getCorrectAnswers()
	{
		ArrayList<String> correctAnswers = new ArrayList<String>();
		try
		{
			JsonNode answer = _json.get("answer"); //gets 'answer' node
			JsonNode choices = answer.get("choices"); //gets child array 'choices' 
			Iterator<JsonNode> choicesIterator = choices.iterator();  // iterates choices
			SectionContainer sectionContainer = new SectionContainer(choicesIterator);

			while (sectionContainer.hasNext())
			{
				Section section = sectionContainer.next();
				JsonNode choice = section.getJsonNode();
				if (choice.get("correct").getBooleanValue()) 
				{
					correctAnswers.add(choice.get("text").getTextValue());
				}
			}
			
		} 
		catch (Exception e) 
		{
			Log.e(""+this, "Error in getCorrectAnswers:"+e.getMessage());
		}
		return correctAnswers;
	}
	/**
	 * Returns the text of the first choice whose "id" equals choiceToFind. It returns null if no
	 * choice matches, if choiceToFind is null, or if the JSON lacks a needed node.
	 */
	public String getAnswerText(String choiceToFind) 
	{
		try
		{
			JsonNode answer = _json.get("answer"); //gets 'answer' node
			JsonNode choices = answer.get("choices"); //gets child array 'choices' 
			Iterator<JsonNode> choicesIterator = choices.iterator();
			SectionContainer sectionContainer = new SectionContainer(choicesIterator);

			while (sectionContainer.hasNext())
			{
				Section section = sectionContainer.next();
				JsonNode choice = section.getJsonNode();
				if (choiceToFind.equals(choice.get("id").getTextValue())) 
				{
					return choice.get("text").getTextValue();
				}
			}
		}
		catch (Exception e) 
		{
			Log.e(""+this, "Error in getAnswerText:"+e.getMessage());
		}
		return null;
	}
}
