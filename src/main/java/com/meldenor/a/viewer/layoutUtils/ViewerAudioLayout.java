/*
 * Shows an audio template whose play button carries the media path as its tag, so the path travels
 * with the button.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.R;

public class ViewerAudioLayout extends MeldenorLinearLayout
{
	LinearLayout audioLayout;
	String _mediaPath;
	
	public ViewerAudioLayout(String mediaPath, Context context, AttributeSet attrs)
	{
		super(context,attrs);
		this._mediaPath = mediaPath;
		generateMyChildren();
	}
	public ViewerAudioLayout(String mediaPath, Context context)
	{
		super(context);
		this._mediaPath = mediaPath;
		generateMyChildren();
	}
	private void generateMyChildren()
	{
		// Inflated with no parent, so the template root's own layout params are not applied;
		// addView below attaches it with default params.
		audioLayout = (LinearLayout) inflater.inflate(R.layout.template_meldenor_audio_layout, null);
		if( audioLayout != null )
		{ 
			Button button = (Button)audioLayout.findViewById(R.id.mediaLayoutPlayButton);
			if (button != null)
			{
			    button.setTag(_mediaPath);
			}
		}
		addView(audioLayout);
	}
}
