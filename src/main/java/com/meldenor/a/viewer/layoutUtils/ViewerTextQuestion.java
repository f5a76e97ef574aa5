/*
 * Wraps an HTML-rendered question text in a centred, full-width layout that is only as tall as its
 * content, built from a template. setText fills the text once the template has been inflated.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class ViewerTextQuestion extends MeldenorLinearLayout{
    
    LinearLayout _myLinearLayout;
    TextView _myTextView;
    
    public ViewerTextQuestion(Context context, AttributeSet attrs){
        super(context, attrs);
        generateMyChildren();
    }
    
    public ViewerTextQuestion(Context context){
        super(context);
        generateMyChildren();
    }
    
    protected void generateMyChildren(){
        try{
            // Sets its own layout params and centring before inflating, so the question spans the
            // parent's width and sits centred.
            this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.setGravity(Gravity.CENTER);
            
            _myLinearLayout = (LinearLayout) inflater.inflate(R.layout.template_text_question, null);
            _myTextView = (TextView) _myLinearLayout.findViewById(R.id.templateTextQuestionTextview);
            
            addView(_myLinearLayout);
        }catch(Exception e){
            Log.e(this + "","Error inflating _myTextView:" + e.getMessage());
        }
        
    }
    
    public void setText(Spanned content){
        // Null content is ignored, keeping whatever text is already shown.
        if(_myTextView != null && content != null){
            _myTextView.setText(content);
        }
    }

}
