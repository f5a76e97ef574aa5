/*
 * Turns one JSON content node into a view. getView reads the text, media, correct and layout
 * fields and picks a widget. Text becomes a plain HTML TextView or, in Meldenor layout mode, a
 * question or choice-answer widget. Media becomes a video, audio or image view according to the
 * layout value. The context, file cache and mode are kept in static fields read by the private
 * builders, so each builder uses the values from the latest getView call. A node with neither
 * field, or a builder failure, yields null.
 */
package com.meldenor.a.viewer.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import org.codehaus.jackson.JsonNode;

public class ViewerViewHelper {

	static Context _context;
    static ViewerCacheableFiles _cf;
    static Boolean _meldenorLayout;
    
    /**
     * Short form: plain views, not Meldenor layouts, and not question mode.
     */
    public static View getView(Context context, JsonNode j, ViewerCacheableFiles cf){
        return getView(context, j, cf, false, false);
    } 

    public static View getView(Context context, JsonNode j, ViewerCacheableFiles cf, boolean meldenorLayout, boolean questionMode){
    	_context = context;
    	_meldenorLayout = meldenorLayout;
    	_cf = cf;
        JsonNode textNode = j.get("text");
        JsonNode mediaNode = j.get("media");
        JsonNode correctNode = j.get("correct");
        JsonNode layoutNode = j.get("layout");
        View v = null;
        String text = "";
        String media = "";
        String layout = "";
                
        // Missing fields keep the empty defaults, so a node with no text field falls through to
        // the media branch.
        if(textNode != null){
            text = textNode.getTextValue();
        }
        if(mediaNode != null){
        	media = mediaNode.getTextValue();
        }
        
        if(layoutNode != null){
            layout = layoutNode.getTextValue();
        }
        if(text != ""){
            // Without Meldenor layout, the text becomes a horizontally centred TextView whose
            // links respond to taps.
            if(!_meldenorLayout){
                v = new TextView(context);
                ((TextView)v).setText(Html.fromHtml(text));
                ((TextView)v).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView)v).setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                if(!questionMode){
                    v = new ViewerTextChoiceAnswer(context);

                    if(v != null){
                        ((ViewerTextChoiceAnswer)v).setText(Html.fromHtml(text));

                        // correct is applied only when present. Without it, the answer keeps the
                        // widget's default flag.
                        if(correctNode != null){
                            ((ViewerTextChoiceAnswer)v).setCorrect(correctNode.getBooleanValue());
                        }

                    } 
                } else {
                    v = new ViewerTextQuestion(context);

                    if(v != null){
                        ((ViewerTextQuestion)v).setText(Html.fromHtml(text));
                    } 
                }
            }
        } else if (media != ""){
            // layout is matched ignoring case. Any other value, including a missing one, means an
            // image.
            if("video".equalsIgnoreCase(layout)){
                v = getVideoView(media);
            } else if("sound".equalsIgnoreCase(layout)){
                v = getAudioView(media);
            } else {
                v = getImageBitmapView(media);
            }
        }
        return v; 
    }

    private static View getImageBitmapView(String media){
        View v;
        String mediaFilename;
        Bitmap b;
        try{
            // Meldenor layout mode passes the file name to the image layout, while plain mode
            // shows the bitmap loaded from the cache. Any exception is logged and gives null.
            mediaFilename = _cf.getFullFilename(media);
            b = _cf.getBitmap(media);
            if(_meldenorLayout){
                v = new MeldenorImageLayout(_context);
                if(v != null){
                    ((MeldenorImageLayout)v).setLayoutImage(mediaFilename);
                }
            } else {
                v = new ImageView(_context);
                ((ImageView)v).setImageBitmap(b);
            }
        } catch(Exception e){
            Log.e("ViewerViewHelper:getImageBitmapView", "Error creating ImageView:" + e.getMessage());
            v = null;
        }


        return v;
    }

    private static View getVideoView(String media){
        View v = null;
        String fullFileName;
        String fullPath;
        try{
            
            fullFileName = _cf.getFullFilename(media);
            // A file found as an asset is first copied through the media holder. The view is built
            // only if the file then exists; otherwise null is returned.
            if(_cf.existsAsAsset(fullFileName)){
                _cf.myMediaHolder.copyAssetToSD(fullFileName);
            }
                  
            if(_cf.exists(fullFileName)){
                fullPath = _cf.getFullpath(media);
                v = new ViewerVideoLayout(fullPath ,_context);
            }
        } catch(Exception e){
            Log.e("ViewerViewHelper:getVideoView", "Error creating ImageView:" + e.getMessage());
            v = null;
            
        }
        return v;
    }
    
    
    /**
     * Same flow as getVideoView, but builds an audio layout instead.
     */
    private static View getAudioView(String media){
        View v = null;
        String fullFileName;
        String fullPath;
        try{
            
            fullFileName = _cf.getFullFilename(media);
            if(_cf.existsAsAsset(fullFileName)){
                _cf.myMediaHolder.copyAssetToSD(fullFileName);
            }
                  
            if(_cf.exists(fullFileName)){
                fullPath = _cf.getFullpath(media);
                v = new ViewerAudioLayout(fullPath ,_context);
            }
        } catch(Exception e){
            Log.e("ViewerViewHelper:getVideoView", "Error creating ImageView:" + e.getMessage());
            v = null;
            
        }
        return v;
    }

}
