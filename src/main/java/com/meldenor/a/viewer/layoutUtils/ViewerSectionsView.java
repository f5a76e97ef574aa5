/*
 * Stacks one view per section of a SectionContainer in a vertical layout. The constructor drains
 * the container's iterator and tags each child with its section's JSON id. The child views are
 * kept in a local list, and the show or hide correct and inflate or deflate calls are passed down
 * to every child that is a MeldenorLinearLayout. setSelectedItems then uses the tags to match
 * section ids.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.jsonObjects.Section;
import com.meldenor.a.viewer.jsonObjects.SectionContainer;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;
import com.meldenor.a.viewer.utils.ViewerUtils;

import java.util.ArrayList;

public class ViewerSectionsView extends MeldenorLinearLayout {
	ArrayList<View> myChildren = new ArrayList<View>();

	public ViewerSectionsView(Context context,SectionContainer sections, ViewerCacheableFiles cf) {
		super(context);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		setLayoutParams(layoutParams); 
		setOrientation(LinearLayout.VERTICAL);
		// This consumes the container's iterator, so the same SectionContainer yields nothing if
		// it is passed in again.
		while(sections.hasNext())
		{
			Section s = sections.next();
			View v = ViewerViewHelper.getView(context,s.getJsonNode(), cf,true,true);
			// Sections whose JSON produces no view are skipped and left out of myChildren, so they
			// are never tagged or notified.
			if(v == null)
				continue;
			
			
			LayoutParams llp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			v.setLayoutParams(llp);
			// The id string set here is what setSelectedItems matches against.
			v.setTag(s.getJsonNode().get("id").getTextValue());
			// Children may not show their own correct marker. It is revealed only when this view
			// calls showCorrect.
			if(v instanceof MeldenorLinearLayout)
			{
				((MeldenorLinearLayout)v).setCanShowCorrect(false);
			}
			myChildren.add(v);
			addView(v);
		}
	}
	
	@Override
	public void showCorrect()
	{
		if(myChildren != null)
		for(View v : myChildren)
		{
			if(v instanceof MeldenorLinearLayout)
				((MeldenorLinearLayout)v).showCorrect();
		}
	}

	public void hideCorrect()
	{
		if(myChildren != null)
		for(View v : myChildren)
		{
			if(v instanceof MeldenorLinearLayout )
				((MeldenorLinearLayout)v).hideCorrect();
		}
	}

	/**
	 * This view is inflated first, then each child. deflate follows the same order.
	 */
	public void inflate()
	{
		super.inflate();
		if(myChildren != null)
		for(View v : myChildren)
		{
			if(v instanceof MeldenorLinearLayout)
				((MeldenorLinearLayout)v).inflate();
		}
	}

	public void deflate()
	{
		super.deflate();
		if(myChildren != null)
		for(View v : myChildren)
		{
			if(v instanceof MeldenorLinearLayout)
				((MeldenorLinearLayout)v).deflate();
		}
	}

	/**
	 * Only ever marks children as selected and never clears them. A null or empty id list changes
	 * nothing.
	 */
	public void setSelectedItems(ArrayList<String> selectedItemIds) {
		if(myChildren != null && selectedItemIds != null && selectedItemIds.size() > 0)
			for(View v : myChildren)
			{
				if(v instanceof MeldenorLinearLayout)
				{
					try{
						String tag = (String)v.getTag();
						int pos = ViewerUtils.getIndex(tag,selectedItemIds);
						if(pos >= 0)
							((MeldenorLinearLayout)v).setSelected(true);
					
					}catch(Exception e){
						Log.e(""+this,"Bad tag in setSelectedItems"+e.getMessage());
					}
				}
			}
		
	}
}
