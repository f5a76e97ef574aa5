/*
 * Builds a video placeholder from a template and stores the media path on its play button. It
 * extends LinearLayout directly, so it fetches its own LayoutInflater from the context instead of
 * using one from a base class.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldenor.a.viewer.R;

public class ViewerVideoLayout extends LinearLayout{
    
    LinearLayout videoLayout;
    
    LayoutInflater inflater;
    
    Context _context;
    String _mediaPath;
    
    
    public ViewerVideoLayout(String mediaPath, Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors assign _context before generateMyChildren, which reads it to obtain
        // the inflater service.
        _context = context;
        _mediaPath = mediaPath;
        generateMyChildren();
    }
    
    public ViewerVideoLayout(String mediaPath, Context context) {
        super(context);
        _mediaPath = mediaPath;
        _context = context;
        generateMyChildren();
    }
    
    private void generateMyChildren(){
        inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoLayout = (LinearLayout) inflater.inflate(R.layout.template_meldenor_video_layout, null);
        if(videoLayout != null){
            
            Button playButton;
            // the play button carries the media path as its tag
            playButton = (Button) videoLayout.findViewById(R.id.mediaLayoutPlayButton);
            // No tag is set when the path is null or the template lacks the button.
            if(playButton != null && _mediaPath != null){
                playButton.setTag(_mediaPath);
            }
        }

        addView(videoLayout);
    }

}
