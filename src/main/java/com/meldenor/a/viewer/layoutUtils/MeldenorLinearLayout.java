/*
 * Base for the viewer's custom layouts. It tracks a selected flag that picks the background and a
 * correct flag that picks a correct or incorrect bitmap for an optional mark view. Subclasses
 * supply the mark view by assigning correctImage. inflate and deflate load and release the mark
 * bitmap, so off-screen views can free memory. Each constructor fetches the inflater and then
 * calls the overridable initialise. That hook runs before any subclass's field initialisers and
 * constructor body.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class MeldenorLinearLayout extends LinearLayout 
{
	protected boolean selected;
	protected boolean correct;
	/**
	 * Null here; subclasses assign it, and every mark method does nothing while it is null.
	 */
	ImageView correctImage = null;
	protected boolean showCorrect;
	protected boolean canShowCorrect;
	
	Context _context;
	LayoutInflater inflater;
	
	public MeldenorLinearLayout(Context context) 
	{
		super(context);
		_context = context;
		// Fetched before initialise so that overriding initialise methods can already inflate
		// templates.
		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialise();
	}
	public MeldenorLinearLayout(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		_context = context;
		inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialise();
	}
	public boolean isSelected()
	{
		return this.selected;
	}
	/**
	 * Because this runs during construction, subclass fields with initialisers are set again after
	 * it returns.
	 */
	protected void initialise()
	{
		// default canShowCorrect to true, can always be unset by a particular view element is needed
		canShowCorrect = true;
	}
	/**
	 * Decodes a fresh bitmap on each call and returns null if decoding throws; the incorrect
	 * version below works the same way.
	 */
	protected Bitmap getCorrectBitmap()
	{
		Bitmap result = null;
		try
		{
			result = BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_correct);
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	protected Bitmap getIncorrectBitmap()
	{
		Bitmap result = null;
		try
		{
			result = BitmapFactory.decodeResource(_context.getResources(), R.drawable.v_incorrect);
		}
		catch (Exception e)
		{
			
		}
		return result;
	}
	/**
	 * Stores the flag and swaps the background right away, without calling the View superclass's
	 * setSelected.
	 */
	public void setSelected (boolean value)
	{
		this.selected = value;
		setBackground();
	}
	public void inflate()
	{
		setCorrectImage();
	}
	/**
	 * Releases only the mark bitmap; inflate decodes it again through setCorrectImage.
	 */
	public void deflate()
	{
		if (correctImage != null)
		{
			correctImage.setImageBitmap(null);
		}
	}	
	private void setBackground()
	{
		if (isSelected())
		{
			setBackgroundResource(R.layout.shape_rounded_box_white_selected);
		}
		else
		{
			setBackgroundResource(R.layout.shape_rounded_box_white);
		}
	}
	/**
	 * @return the correct
	 */
	public boolean isCorrect() 
	{
		return correct;
	}
	/**
	 * @param correct the correct to set
	 */
	public void setCorrect(boolean correct) 
	{
		// Updating the mark here keeps its bitmap in step with the flag.
		this.correct = correct;
		setCorrectImage();
	}
	/**
	 * When marks are allowed, only the bitmap changes and visibility is left alone, which
	 * subclasses such as the image layout set in showCorrect. When marks are not allowed, the mark
	 * is hidden with GONE.
	 */
	public void setCorrectImage()
	{
		try
		{
			if (correctImage != null)
			{
				if (canShowCorrect())
				{
					if (isCorrect())
					{
						correctImage.setImageBitmap(getCorrectBitmap());
					}
					else
					{
						correctImage.setImageBitmap(getIncorrectBitmap());
					}
				}
				// always hide if not able to show
				else
				{
					correctImage.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(""+this, "Error setting image bitmap:"+e.getMessage());
		}
	}
	/**
	 * @return the showCorrect
	 */
	public boolean isShowCorrect()
	{
		return showCorrect;
	}
	/**
	 * @param showCorrect the showCorrect to set
	 */
	public void setShowCorrect(boolean showCorrect) 
	{
		this.showCorrect = showCorrect;
	}
	public void showCorrect()
	{
		setCorrectImage();
	}
	public void hideCorrect()
	{
		// does nothing by default
	}
	public void prepareForRedisplay()
	{
		// does nothing by default
	}
	/**
	 * Appends a plain TextView with default layout params after any existing children.
	 */
	public void addTextView(String value)
	{
		TextView newTextView = new TextView(_context);
		newTextView.setText(value);
		addView(newTextView);
	}
	/**
	 * @return the canShowCorrect
	 */
	public boolean canShowCorrect() 
	{
		return canShowCorrect;
	}
	/**
	 * @param canShowCorrect the canShowCorrect to set
	 */
	public void setCanShowCorrect(boolean canShowCorrect) {
		this.canShowCorrect = canShowCorrect;
	}
}
