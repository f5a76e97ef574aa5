/*
 * Builds the summary of a multiple-choice text question. It inflates a template holding the
 * question text, a header icon and a result table, then fills the table from the correct and user
 * answer lists passed to the constructor. Those lists must be set before generateMyChildren runs,
 * since the rows are built at once and never rebuilt. The rows compare answers by exact string
 * equality and fall into three groups, each with its own icon treatment. inflate and deflate pass
 * on to any owned child that is itself a MeldenorLinearLayout.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

import java.util.ArrayList;

public class ViewerTextChoiceAnswerSummary extends MeldenorLinearLayout{

    
    TextView question_text;
    
    
    /**
     * These lists are compared by exact string equality in populateResultTable. If either is null,
     * the table gets no rows at all.
     */
    ArrayList<String> correctAnswers;
    ArrayList<String> userAnswers;
    
    /**
     * Holds the views this summary owns, which inflate and deflate walk. initialise creates it and
     * generateMyChildren adds to it, so it must exist before generateMyChildren is reached.
     */
    ArrayList<View> myChildren;
    
    /**
     * The answer lists are stored before generateMyChildren because populateResultTable reads them
     * straight away.
     */
    public ViewerTextChoiceAnswerSummary(Context context, AttributeSet attrs, ArrayList<String> correctAns, ArrayList<String> userAns) {
        super(context, attrs);
        correctAnswers = correctAns;
        userAnswers = userAns;
        generateMyChildren();
    }
    
    @Override
    public void initialise(){
        super.initialise();
        myChildren = new ArrayList<View>(); 
    }
    
    /**
     * Does nothing if the template had no question_text view or generateMyChildren failed before
     * finding it.
     */
    public void setQuestionText(String questionText){
        if(question_text != null){
            question_text.setText(questionText);
        }
    }

    public ViewerTextChoiceAnswerSummary(Context context, ArrayList<String> correctAns, ArrayList<String> userAns) {
        super(context);
        correctAnswers = correctAns;
        userAnswers = userAns;
        generateMyChildren();
    }
    
    protected void generateMyChildren(){
        RelativeLayout summaryLayout;
        TableLayout resultTable;
        try{
            // Any exception while inflating or filling the template is logged. The summary is then
            // left without children rather than the exception leaving the constructor.
            summaryLayout = (RelativeLayout) inflater.inflate(R.layout.template_text_choice_answer_summary, null);

            if (summaryLayout != null){

                question_text = (TextView) summaryLayout.findViewById(R.id.question_text);
                // The header icon goes into the correctImage field declared by the base class.
                correctImage = (ImageView) summaryLayout.findViewById(R.id.icon);

                resultTable = (TableLayout)summaryLayout.findViewById(R.id.result_table);
                // populateResultTable returns the same table object it was given.
                resultTable = populateResultTable(resultTable);

                myChildren.add(summaryLayout);
                addView(summaryLayout);
            }

        }catch(Exception e){
            Log.e(this + "", "Error in generateMyChildren:" + e.getMessage());
        }
    }
    
    /**
     * Splits the user answers into correct and incorrect by membership in correctAnswers. It then
     * collects the correct answers nobody picked. Rows are appended in a fixed order: a header,
     * the correct picks with the correct bitmap, the wrong picks with the incorrect bitmap, a
     * second header, then the unpicked correct answers. Example: correct [A, B] and user [A, C]
     * give the yourAnswers header (two picks), A with the correct bitmap, C with the incorrect
     * bitmap, the correctAnswer header (one left), then B.
     */
    private TableLayout populateResultTable(TableLayout resultTable){
         
        ArrayList<String> correctUserAnswers = new ArrayList<String>();
        ArrayList<String> incorrectUserAnswers = new ArrayList<String>();  
        ArrayList<String> unchosenCorrectAnswers = new ArrayList<String>();  
        TableRow answerRow;
        ImageView answerStatusImage;  
        TextView answerText;

        if(userAnswers != null && correctAnswers != null){
            for(String ua : userAnswers){
                // A repeated user answer is sorted and listed once per occurrence. A null entry
                // never matches, so it lands in the incorrect list as the text null.
                if(find(ua,correctAnswers) == -1){
                    incorrectUserAnswers.add(ua + "");
                } else {
                    correctUserAnswers.add(ua + "");
                }
            }

            for(String ca : correctAnswers){
                // This is checked against correctUserAnswers, which holds only the picks that
                // matched. So a correct answer counts as chosen only if the user actually gave it.
                if(find(ca,correctUserAnswers) == -1){
                    unchosenCorrectAnswers.add(ca + "");
                }
            }

            answerRow = (TableRow) inflater.inflate(R.layout.template_text_choice_answer_summary_row, null);
            if (answerRow != null){

                answerStatusImage = (ImageView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_image);
                if(answerStatusImage != null){
                    // Header rows keep their icon slot INVISIBLE rather than GONE, so the slot
                    // still takes its space.
                    answerStatusImage.setVisibility(View.INVISIBLE);
                }

                answerText = (TextView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_text);
                if(answerText != null){

                    // The plural label is used only when more than one answer was given. Zero or
                    // one user answer gets the singular label.
                    if(userAnswers.size() > 1){
                        answerText.setText(R.string.yourAnswers);
                    } else {
                        answerText.setText(R.string.yourAnswer);
                    }

                }

                // A failed addView is logged, and the remaining rows are still added.
                try{
                    resultTable.addView(answerRow);
                }catch(Exception e){
                    Log.e(this + "",e.getMessage());
                }

            }

            for(String ua: correctUserAnswers){
                answerRow = (TableRow) inflater.inflate(R.layout.template_text_choice_answer_summary_row, null);

                if (answerRow != null){

                    answerStatusImage = (ImageView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_image);
                    if(answerStatusImage != null){
                        answerStatusImage.setImageBitmap(getCorrectBitmap());
                    }

                    answerText = (TextView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_text);
                    if(answerText != null){
                        answerText.setText(ua + "");
                    }

                    try{
                        resultTable.addView(answerRow);
                    }catch(Exception e){
                        Log.e(this + "",e.getMessage());
                    }

                }
            }

            for(String ua: incorrectUserAnswers){
                answerRow = (TableRow) inflater.inflate(R.layout.template_text_choice_answer_summary_row, null);
                if (answerRow != null){
                    answerStatusImage = (ImageView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_image);
                    if(answerStatusImage != null){
                        answerStatusImage.setImageBitmap(getIncorrectBitmap());
                    }

                    answerText = (TextView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_text);
                    if(answerText != null){
                        answerText.setText(ua + "");
                    }

                    try{
                        resultTable.addView(answerRow);
                    }catch(Exception e){
                        Log.e(this + "",e.getMessage());
                    }
                }
            }

            // The second header appears only when at least one correct answer went unpicked. Two
            // or more switch it to the plural label.
            if(unchosenCorrectAnswers.size() > 0){
                answerRow = (TableRow) inflater.inflate(R.layout.template_text_choice_answer_summary_row, null);

                if (answerRow != null){

                    answerStatusImage = (ImageView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_image);
                    if(answerStatusImage != null){
                        answerStatusImage.setVisibility(View.INVISIBLE);
                    }

                    answerText = (TextView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_text);
                    if(answerText != null){

                        if(unchosenCorrectAnswers.size() > 1){
                            answerText.setText(R.string.correctAnswers);
                        } else {
                            answerText.setText(R.string.correctAnswer);
                        }

                    }

                    try{
                        resultTable.addView(answerRow);
                    }catch(Exception e){
                        Log.e(this + "",e.getMessage());
                    }

                }
            }

            // Unpicked correct answers are listed without an icon, their slot hidden the same way
            // as the headers.
            for(String ua: unchosenCorrectAnswers){
                answerRow = (TableRow) inflater.inflate(R.layout.template_text_choice_answer_summary_row, null);

                if (answerRow != null){

                    answerStatusImage = (ImageView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_image);
                    if(answerStatusImage != null){
                        answerStatusImage.setVisibility(View.INVISIBLE);
                    }

                    answerText = (TextView) answerRow.findViewById(R.id.template_text_choice_answer_summary_row_layout_text);
                    if(answerText != null){
                        answerText.setText(ua + "");
                    }

                    try{
                        resultTable.addView(answerRow);
                    }catch(Exception e){
                        Log.e(this + "",e.getMessage());
                    }

                }
            }

        }

        return resultTable;

    }
    
    /**
     * Linear search using equals. Returns the first matching index, or -1 when there is no match
     * or either argument is null. Example: find("B", [A, B, B]) gives 1.
     */
    private Integer find(String search, ArrayList<String> array){
        int pos = 0;
        if(search != null && array != null){
            for(String a : array){
                if(search.equals(a)){
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }
    
    /**
     * Runs the base inflate first, then forwards to each owned child that is a
     * MeldenorLinearLayout. deflate below follows the same pattern.
     */
    @Override
    public void inflate(){
        super.inflate();
        if(myChildren != null){
            for (View v : myChildren){
                if(v instanceof MeldenorLinearLayout){
                    ((MeldenorLinearLayout) v).inflate();
                }
            }
        }
    }

    @Override
    public void deflate(){
        super.deflate();
        if(myChildren != null){
            for (View v : myChildren){
                if(v instanceof MeldenorLinearLayout){
                    ((MeldenorLinearLayout) v).deflate();
                }
            }
        }
    }
    
}
