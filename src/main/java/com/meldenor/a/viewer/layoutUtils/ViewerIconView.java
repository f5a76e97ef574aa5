/*
 * A vertical stack of an icon centred above a title text.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewerIconView extends MeldenorLinearLayout 
{
	public ViewerIconView(Context context, Bitmap icon, String title) 
	{
		super(context);
		this.setOrientation(VERTICAL);
		ImageView iconImage = new ImageView(context);
		// The linear layout's own params, since it would drop a frame layout's gravity.
		LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.gravity = Gravity.CENTER;
		iconImage.setLayoutParams(iconParams);
		iconImage.setImageBitmap(icon);
		
		TextView titleText = new TextView(context);
		// The title gets a wrap-content size and no gravity, so it aligns to the layout's start
		// edge, unlike the centred icon.
		titleText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleText.setText(title);
		this.addView(iconImage);
		this.addView(titleText);
	}
}
