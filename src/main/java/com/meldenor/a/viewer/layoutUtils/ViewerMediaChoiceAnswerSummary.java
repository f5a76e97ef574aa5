/*
 * Shows a summary of a media-choice answer. It inflates a template with question text and two
 * image slots, then fills the user's image and the correct answer's image with bitmaps fetched by
 * filename from a cache helper created in initialise. The filenames are fixed at construction.
 * inflate reloads both bitmaps from the cache and deflate clears them, so images can be dropped
 * and restored while the layout stays built.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.ViewerCacheUtils;

public class ViewerMediaChoiceAnswerSummary extends MeldenorLinearLayout {
	
	/**
	 * Cache helper built in initialise with the "SD" argument; every image load in this class goes
	 * through it.
	 */
	ViewerCacheUtils myCacheUtils;
	
	ImageView correctAnswerImage;
	ImageView userAnswerImage;
	TextView question_text;
	
	String correctAnswerFilename;
	String userAnswerFilename;

	public ViewerMediaChoiceAnswerSummary(Context context, AttributeSet attrs,
			String correctAns, String userAns) {
		
		super(context, attrs);
		
		correctAnswerFilename = correctAns;
		userAnswerFilename = userAns;
		generateMyChildren();	
		
	}

	public ViewerMediaChoiceAnswerSummary (Context context, String correctAns,
			String userAns) {
		super(context);
		correctAnswerFilename = correctAns;
		userAnswerFilename = userAns;
		generateMyChildren();
	}

	
	@Override
	public void initialise () {
		super.initialise();
		myCacheUtils = new ViewerCacheUtils(_context, "SD");
	}

	
	/**
	 * Has an effect only once generateMyChildren has found the question_text view in the template;
	 * before that, or if the template lacks it, the text is dropped.
	 */
	public void setQuestionText (String questionText) {
		if (question_text != null) {
			question_text.setText(questionText);
		}
	}
	
	protected void generateMyChildren() {
	
		try {
			// Inflated with no parent, then added as this layout's child once its views are
			// filled.
			RelativeLayout thisView = (RelativeLayout) inflater.inflate(R.layout.template_media_choice_answer_summary, null);
			if (thisView != null) {
				question_text = (TextView) thisView.findViewById(R.id.question_text);
				correctImage = (ImageView) thisView.findViewById(R.id.icon);
				
				userAnswerImage = (ImageView) thisView.findViewById(R.id.user_answer_image);
				correctAnswerImage = (ImageView) thisView.findViewById(R.id.correct_answer_image);
				if (userAnswerImage != null && userAnswerFilename != null) {
					userAnswerImage.setImageBitmap(myCacheUtils.getBitmapFromCache(userAnswerFilename));
				}
				// Without a correct filename this slot is set to GONE so it takes no space, while
				// the user slot is only left without a bitmap.
				if (correctAnswerImage != null) {
					if (correctAnswerFilename != null) {
						correctAnswerImage.setImageBitmap(myCacheUtils.getBitmapFromCache(correctAnswerFilename));
					}
					else {
						correctAnswerImage.setVisibility(View.GONE);
					}
				}
						
				addView(thisView);
			}
		} catch (Exception e) {
			// Any exception while inflating or loading bitmaps is only logged, and this layout is
			// left without the template child.
			Log.e(""+this, "Error in generateMyChildren:"+e.getMessage());
		}
	}
	
	@Override
	public void inflate () {
		super.inflate();
		
		// Does not make a GONE correct image visible again, since that case has no filename to
		// reload.
		if (userAnswerImage != null  && userAnswerFilename != null) {
			userAnswerImage.setImageBitmap(myCacheUtils.getBitmapFromCache(userAnswerFilename));
		}
		if (correctAnswerImage != null && correctAnswerFilename != null) {
			correctAnswerImage.setImageBitmap(myCacheUtils.getBitmapFromCache(correctAnswerFilename));
		}
		
	}
	
	@Override
	public void deflate () {
		super.deflate();
		// Clears the bitmaps so the image views hold no references to them; inflate restores them
		// from the cache by filename.
		if (userAnswerImage != null) {
			userAnswerImage.setImageBitmap(null);
		}
		if (correctAnswerImage != null) {
			correctAnswerImage.setImageBitmap(null);
		}
	}
}
