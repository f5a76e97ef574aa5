/*
 * Builds a free-text answer widget from a template. It holds an EditText and submit button for
 * input, a read-only line that replaces the input once blocked, a correct-answer text and a
 * verdict image. A new instance starts editable, with the verdict hidden and the button shown.
 * Callers reach the input and button through the getters, then call blockInput and showCorrect,
 * and prepareForRedisplay returns the widget to input mode. Every visibility method checks its
 * views for null, so it does nothing when the template failed to inflate.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class ViewerTextInputAnswer extends MeldenorLinearLayout{

    EditText myEditText;
    Button myButton;

    TextView myEditTextViewOnly;

    LinearLayout textDisplayLayout;
    LinearLayout imageLayout;

    TextView myTextView;
    
    ImageView myImageView;

    public ViewerTextInputAnswer(Context context, AttributeSet attrs) {
        super(context, attrs);
        generateMyChildren();
    }

    public ViewerTextInputAnswer(Context context) {
        super(context);
        generateMyChildren();
    }

    public void generateMyChildren() {
        View myChildView = null;
        try{
            // An inflation failure is logged and leaves the widget empty. The null check below
            // then skips all setup.
            myChildView = inflater.inflate(R.layout.template_text_input_answer, null);
        } catch (Exception e) {
            Log.e(this + "", "Error inflating view:" + e.getMessage());
        }
        if (myChildView != null) {

            myEditText = (EditText) myChildView.findViewById(R.id.myEditText);
            
            textDisplayLayout = (LinearLayout) myChildView.findViewById(R.id.textDisplayLayout);
            imageLayout = (LinearLayout) myChildView.findViewById(R.id.imageLayout);

            myEditTextViewOnly = (TextView) myChildView.findViewById(R.id.myEditTextViewOnly);


            myTextView = (TextView) myChildView.findViewById(R.id.myTextView);

            myButton = (Button) myChildView.findViewById(R.id.myButton);
            myImageView = (ImageView) myChildView.findViewById(R.id.myImageView);

            addView(myChildView);
            
            // This order sets the starting state: input visible, verdict and correct answer
            // hidden, submit button shown.
            allowInput();
            hideCorrect();
            showSubmitButton();
            

        }



    }

    public EditText getUserInput() {
        return myEditText;
    }

    public Button getSubmitButton() {
        return myButton;
    }

    public void setCorrectAnswer(String answer) {
        if (myTextView != null) {
            myTextView.setText(answer);
        } 
    }

    /**
     * INVISIBLE keeps the text's space in the layout, unlike hideCorrect, which uses GONE.
     */
    public void hideCorrectAnswer() {
        if (myTextView != null) {
            myTextView.setVisibility(View.INVISIBLE);
        } 
    }

    @Override
    public void hideCorrect(){
        super.hideCorrect();
        if(imageLayout != null){
            imageLayout.setVisibility(View.GONE);
        }
        if(myTextView != null){
            myTextView.setVisibility(GONE);
        }

    }

    @Override
    public void showCorrect(){
        if(isCorrect()){
            if(myTextView != null){
                myTextView.setVisibility(GONE);
            }
            if(myImageView != null && imageLayout != null){
                myImageView.setImageBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_correct));
                imageLayout.setVisibility(View.VISIBLE);

            }
        } else {
            if(myTextView != null){
                myTextView.setVisibility(VISIBLE);
            }
            if(myImageView != null && imageLayout != null){
                myImageView.setImageBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_incorrect));
                imageLayout.setVisibility(View.VISIBLE);
            }
        }        
    }

    public void hideSubmitButton(){
        if(myButton != null){
            myButton.setVisibility(GONE);
        }
    }

    public void showSubmitButton(){
        if(myButton != null){
            myButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Copies the typed text into the read-only line after the yourAnswer string and a colon, so an
     * input of 42 shows as that label followed by ": 42". It then hides the EditText. If any of
     * the three views is missing, only the button is hidden.
     */
    public void blockInput() {
        hideSubmitButton();
        if(myEditText != null && myEditTextViewOnly != null && textDisplayLayout != null){
            myEditTextViewOnly.setText(_context.getString(R.string.yourAnswer) + ": " + myEditText.getText().toString());
            myEditTextViewOnly.setVisibility(View.VISIBLE);
            textDisplayLayout.setVisibility(View.VISIBLE);
            myEditText.setVisibility(View.GONE); 
        }
    }

    public void allowInput() {
        showSubmitButton();

        if(myEditText != null && myEditTextViewOnly != null && textDisplayLayout != null){
            myEditTextViewOnly.setVisibility(GONE);
            textDisplayLayout.setVisibility(GONE);

            myEditText.setVisibility(View.VISIBLE); 
        }


    }

    @Override
    public void prepareForRedisplay() {
        allowInput();
    }


}
