/*
 * Shows the result of one free-text question from a single inflated template: the question, the
 * user's answer, the correct answer and an icon. Callers fill the texts through the setters.
 * setCorrect also decides whether the correct-answer line is shown, hiding it when the user was
 * right. Setters ignore any view the template lacks.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class ViewerTextInputAnswerSummary extends MeldenorLinearLayout{
    
    RelativeLayout textInputAnswerSummary;
    
    TextView question_text;
    TextView user_answer;
    TextView correct_answer;
    
    public ViewerTextInputAnswerSummary(Context context, AttributeSet attrs){
        super(context, attrs);
        generateMyChildren();
    }
    
    public ViewerTextInputAnswerSummary(Context context){
        super(context);
        generateMyChildren();
    }
    
    public void generateMyChildren(){
        // An inflation exception is not caught here and leaves the constructor.
        textInputAnswerSummary = (RelativeLayout) inflater.inflate(R.layout.template_text_input_answer_summary, null);

        if (textInputAnswerSummary != null){
            
            question_text = (TextView) textInputAnswerSummary.findViewById(R.id.question_text);
            user_answer = (TextView) textInputAnswerSummary.findViewById(R.id.user_answer);
            correct_answer = (TextView) textInputAnswerSummary.findViewById(R.id.correct_answer);
            correctImage = (ImageView) textInputAnswerSummary.findViewById(R.id.icon);
            
            addView(textInputAnswerSummary);
        }

    }
    
    @Override
    public void setCorrect(boolean correct){
        super.setCorrect(correct);
        if(correct_answer != null){
            if(isCorrect()){
                correct_answer.setVisibility(GONE);
            } else {
                correct_answer.setVisibility(VISIBLE);
            }
        }
    }
    
    public void setCorrectAnswer(String correctAnswer){
        if(correct_answer != null){
            correct_answer.setText(correctAnswer);
        }
    }
    
    public void setUserAnswer(String userAnswer){
        if(user_answer != null){
            user_answer.setText(userAnswer);
        }
    }
    
    public void setQuestionText(String questionText){
        if(question_text != null){
            question_text.setText(questionText);
        }
    }
    


}
