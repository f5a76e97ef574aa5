package com.meldenor.a.viewer.jsonObjects;

/**
 * Typed input and correct answer are plain fields here. setCorrect writes the base's is_correct,
 * which isCorrect() reads, with null counting as incorrect.
 */
public class ViewerUserAnswerTextInput extends ViewerUserAnswer
{
	String userInput;
	String correctAnswer;

	public ViewerUserAnswerTextInput(ViewerQuestion viewerQuestion)
	{
		super(viewerQuestion);
	}

	/**
	 * @return the userInput
	 */
	public String getUserInput()
	{
		return userInput;
	}

	/**
	 * @param userInput the userInput to set
	 */
	public void setUserInput(String userInput)
	{
		this.userInput = userInput;
	}

	/**
	 * @param isCorrect the isCorrect to set
	 */
	public void setCorrect(Boolean isCorrect)
	{
		this.is_correct = isCorrect;
	}

	/**
	 * @return the correctAnswer
	 */
	public String getCorrectAnswer()
	{
		return correctAnswer;
	}

	/**
	 * @param correctAnswer the correctAnswer to set
	 */
	public void setCorrectAnswer(String correctAnswer)
	{
		this.correctAnswer = correctAnswer;
	}

}
