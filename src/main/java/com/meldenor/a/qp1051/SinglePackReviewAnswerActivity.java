/*
 * Gives the inherited viewer review-answer screen this app's own single-pack layout.
 */
package com.meldenor.a.qp1051;

import com.meldenor.a.viewer.ViewerPackReviewAnswerActivity;

public class SinglePackReviewAnswerActivity extends ViewerPackReviewAnswerActivity {
	
	@Override
	protected void setMyContentView() {
		setContentView(R.layout.single_pack_review_answer);
	}
	
}
