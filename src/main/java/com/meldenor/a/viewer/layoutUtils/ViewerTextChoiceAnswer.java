/*
 * A single answer row built from a layout template that holds a text view and an image view. Both
 * constructors inflate the template, add it, and start it unselected. The setters and the markers
 * check for null, so if inflation fails they do nothing instead of throwing. showCorrect fills the
 * image with the correct or incorrect drawable according to isCorrect, and hideCorrect hides it
 * again.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class ViewerTextChoiceAnswer extends MeldenorLinearLayout {

	TextView _myTextView;
	ImageView _myImageView;
	View _myView;
		
	public ViewerTextChoiceAnswer(Context context, AttributeSet attrs) {
		super(context,attrs);
		generateMyChildren();
	}

	public ViewerTextChoiceAnswer(Context context) {
		super(context);
		generateMyChildren();
	}
	
	protected void generateMyChildren() 
	{
	    
		try{
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			setGravity(Gravity.CENTER);
			// Any failure while inflating or casting is caught and logged, and the child fields
			// stay null.
			_myView = (RelativeLayout)inflater.inflate(R.layout.template_text_choice_answer, null);
			if(_myView != null)
			{
				_myTextView = (TextView)_myView.findViewById(R.id.myTextView);
				_myImageView = (ImageView)_myView.findViewById(R.id.myImageView);
				
				addView(_myView);
				// Each row starts unselected as soon as its content is attached.
				setSelected(false);
			}
		}catch(Exception e){
			Log.e(""+this,"Error inflating _myTextView:"+e.getMessage());
		}
	}

	public void setText(String text) {
		if(_myTextView != null)
			_myTextView.setText(text);
	}
	
	public void setText(Spanned text)
	{
		if(_myTextView != null)
			_myTextView.setText(text);
	}

	/**
	 * Decodes a fresh bitmap on each call, chosen by isCorrect at that moment, so it should be
	 * called after the flag is set.
	 */
	public void showCorrect() {
		try
		{
			if(_myImageView != null)
			{
				if(isCorrect())
					_myImageView.setImageBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_correct));
				else
					_myImageView.setImageBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_incorrect));
				
				_myImageView.setVisibility(View.VISIBLE);
			}
		}catch(Exception e)
		{
			Log.e(""+this,"Error in showCorrect:"+e.getMessage());
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the marker's space, so the text does not shift when the
	 * marker is toggled.
	 */
	public void hideCorrect() {
		if(_myImageView != null)
			_myImageView.setVisibility(View.INVISIBLE);

	}

	
}
