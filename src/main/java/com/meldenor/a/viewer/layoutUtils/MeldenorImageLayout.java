/*
 * Shows one image plus a correct or incorrect mark, built from an inflated template. The picture
 * is loaded from the cache by filename, so it can be dropped and reloaded. setLayoutImage records
 * the filename and loads it. deflate clears both bitmaps to free memory, and inflate reloads the
 * mark and the cached picture. The base constructor calls initialise before this class's own
 * constructor body runs.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.ViewerCacheUtils;

public class MeldenorImageLayout extends MeldenorLinearLayout
{
	ImageView _myImageView;
	LinearLayout _myLinearLayout;
	String imageViewFilename;
	ViewerCacheUtils myCacheUtils;
	
	public MeldenorImageLayout(Context context)
	{
		super(context);
		// Runs after the base constructor, so it does not undo anything initialise set.
		imageViewFilename = null;
		generateMyChildren();
	}
	public MeldenorImageLayout(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		imageViewFilename = null;		
		generateMyChildren();
	}
	/**
	 * Runs from inside the base constructor, so the cache helper exists before generateMyChildren
	 * or any image load runs.
	 */
	@Override
	protected void initialise()
	{
		super.initialise();
		myCacheUtils = new ViewerCacheUtils(_context, "SD");
	}
	protected void generateMyChildren()
	{
		try
		{
			_myLinearLayout = (LinearLayout) inflater.inflate(R.layout.template_meldenor_image_layout, null);
		}
		catch (Exception e)
		{
			Log.e(""+this, "Error inflating _myLinearLayout:"+e.getMessage());
		}
		_myImageView = (ImageView) _myLinearLayout.findViewById(R.id.meldenorImageLayoutImage);
		// Fills the inherited correctImage field, so the base class's mark logic and deflate act
		// on this template's mark view.
		correctImage = (ImageView) _myLinearLayout.findViewById(R.id.meldenorImageLayoutCorrectImage);
		addView(_myLinearLayout);
	}
	/**
	 * A bitmap set here is not remembered. After deflate, inflate restores only the file named
	 * through setLayoutImage, if there is one.
	 */
	public boolean setLayoutImageBitmap(Bitmap bitmap)
	{		
		try
		{
			if (bitmap != null)
			{
				if (_myImageView != null)
				{
					_myImageView.setImageBitmap(bitmap);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(""+this, "Error applying image bitmap:"+e.getMessage());
		}
		return false;
	}
	/**
	 * Stores the filename before loading, so later inflate calls can reload it from the cache.
	 */
	public boolean setLayoutImage(String filename)
	{
		this.imageViewFilename = filename;
		return inflateLayoutImage();
	}
	@Override
	public void inflate()
	{
		super.inflate();
		inflateLayoutImage();
	}
	@Override
	public void deflate()
	{
		super.deflate();
		deflateLayoutImage();
	}
	/**
	 * Returns false, doing nothing, until a filename has been set; it also returns false if the
	 * image view is missing or loading throws.
	 */
	private boolean inflateLayoutImage()
	{
		try
		{
			if (imageViewFilename != null)
			{
				// get the cached filename, if it exists:
				if (_myImageView != null)
				{
					_myImageView.setImageBitmap(myCacheUtils.getBitmapFromCache(imageViewFilename));
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(""+this, "Error applying image bitmap:"+e.getMessage());
		}
		return false;
	}
	private void deflateLayoutImage()
	{
		if (_myImageView != null)
		{
			_myImageView.setImageBitmap(null);
		}
	}
	/**
	 * The base call sets the mark's bitmap, and this makes the mark visible. hideCorrect uses
	 * GONE, so the hidden mark takes up no space.
	 */
	@Override
	public void showCorrect()
	{
		super.showCorrect();
		if (correctImage != null)
		{
			correctImage.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void hideCorrect()
	{
		super.hideCorrect();
		if (correctImage != null)
		{
			correctImage.setVisibility(View.GONE);
		}
	}

}
