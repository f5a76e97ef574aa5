/*
 * Wraps one course entry from a course-list JSON node, together with a detail node that is loaded
 * by ViewerJsonUtils.loadJsonFile under the name "Course:" plus the course id. Most getters read
 * the list node directly and return null, false or a default when a key is absent. Packs and theme
 * come from the detail node, which is loaded again on demand when it is still missing. Bitmaps are
 * obtained through ViewerMediaHolder and the cache methods inherited from ViewerCacheableFiles.
 */
package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.meldenor.a.viewer.R;
import com.meldenor.a.viewer.utils.SetTheme;
import com.meldenor.a.viewer.utils.ViewerCacheableFiles;
import com.meldenor.a.viewer.utils.ViewerJsonUtils;
import com.meldenor.a.viewer.utils.ViewerMediaHolder;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class ViewerCourse extends ViewerCacheableFiles {
	/**
	 * Course-list entry: the id, files, names, flags and image names are all read from here.
	 */
	private JsonNode _jsonFromCourseList;
	/**
	 * Stays null until a load returns a node, and is only ever replaced by a non-null result, so a
	 * failed reload keeps the previous detail.
	 */
	private JsonNode _jsonCourseDetail;
	private String _urlResourceBase;
	public ViewerCourse(JsonNode json,Context c,String url_resource_base){
		super(c);
		_jsonFromCourseList=json;
		_urlResourceBase=url_resource_base;
		// Must come after _jsonFromCourseList is set, because the detail file name is built from
		// getId, which reads that node.
		getCourseDetail();
	};
	public String getUrlResource() {
		String s = null;
		try {
			// A missing "url_resource" key throws inside the try, so the method returns null.
			s=_jsonFromCourseList.get("url_resource").getTextValue();
		} catch (Exception e) {}
		return s;
	}
	public boolean hasCourseDetail(){
		return (_jsonCourseDetail!=null);
	}
	/**
	 * Exceptions are logged and not rethrown; a null result leaves any earlier detail in place.
	 */
	public void getCourseDetail(){
		try{
			JsonNode latestNode = ViewerJsonUtils.loadJsonFile(getJsonFilename(), _context);
			if (latestNode != null) {
				_jsonCourseDetail=latestNode;
			}
		}catch(Exception e){
			Log.e(""+this,"Error getting course detail:"+e.getMessage());
		}
	}
	@Override
	public String file_path_prefix(){
		return "/files/";
	}
	public String getJsonFilename(){
		// For example, id "42" gives "Course:42".
		return "Course:"+getId();
	}
	@Override
	public Iterator<JsonNode> getFiles() {
		// Not guarded: if "files" is absent, the NullPointerException reaches the caller.
		return _jsonFromCourseList.get("files").getElements();
	}
	/**
	 * Prefers the detail packs and falls back to the list packs; if no detail is present yet, it
	 * makes one more attempt after loading it; returns null if nothing is found.
	 */
	public Iterator<JsonNode> getPacks() {
		Iterator<JsonNode> result=null;
		try{
			if(_jsonCourseDetail!=null){
				// If a detail node lacks "packs", this line throws, so the list fallback below is
				// skipped and control moves to the second attempt.
				result=_jsonCourseDetail.get("packs").getElements();
			}
			if(result==null){
				if(_jsonFromCourseList != null){
					result=_jsonFromCourseList.get("packs").getElements();
				}
			}
			if(result!=null){return result;}
		}catch(Exception e){
		}
		// Second attempt: load the detail if it is absent, then read its packs; a failure is
		// logged and null is returned.
		try{
			if(!hasCourseDetail()){
				getCourseDetail();
			}
			if(hasCourseDetail()){
				result=_jsonCourseDetail.get("packs").getElements();
			}
			return result;
		}catch(Exception e){
			Log.e(""+this,"Error in getPacks:"+e.getMessage());
		}
		return null;
	}
	@Override
	public String getUrlResourceBase(){return _urlResourceBase;};
	public String getUrlApiBase(){return _jsonFromCourseList.get("url_api_base").getTextValue();}
	public String getId(){return _jsonFromCourseList.get("id").getTextValue();}
	public String getDescription(){
		JsonNode desc=_jsonFromCourseList.get("description");
		return desc!=null?desc.getTextValue():null;
	}
	public String getNumberOfDownloads(){
		JsonNode downloads=_jsonFromCourseList.get("number_of_downloads");
		// toString yields the JSON text, so a number 12 gives "12", while a text value would keep
		// its quotes.
		return downloads!=null?downloads.toString():null;
	}
	public JsonNode getNews(){
		final JsonNode news = _jsonFromCourseList.get("news");
		// A missing or empty "news" array gives null.
		if (news==null || news.size()<=0){return null;}
		final int size = news.size();
		// Math.random is in [0,1), so the index runs from 0 to size-1; with size 3 and 0.7, (int)
		// 2.1 gives 2.
		final int ran = (int) (Math.random()*size);
		return news.get(ran);
	}
	public ArrayList<Promo> getPromos(){
		final JsonNode p=_jsonFromCourseList.get("promo_apps");
		final ArrayList<Promo> ret=new ArrayList<Promo>();
		if(p!=null){
			final Iterator<JsonNode> promos=p.getElements();
			// Each array element becomes a Promo; when the key is absent the list comes back
			// empty, never null.
			while(promos.hasNext()) {ret.add(new Promo(promos.next())); }
		}
		return ret;
	}
	public Boolean hasPromo(){
		final JsonNode promo = _jsonFromCourseList.get("promo_apps");
		// Only checks that the key is present, so an empty array still counts as true.
		if(promo==null){return false;}
		return true;
	}
	public Boolean hasAd(){
		final JsonNode j = _jsonFromCourseList.get("ad");
		return (j==null)?false:j.getBooleanValue();
	}
	public String getRating(){
		final JsonNode j = _jsonFromCourseList.get("rate");
		// Falls back to the NoRatings resource when "rate" is absent or has no text value.
		return (j==null)?_context.getString(R.string.NoRatings):(j.getTextValue()!=null)?j.getTextValue():_context.getString(R.string.NoRatings);
	}
	public String getName() {
		final JsonNode j = _jsonFromCourseList.get("name");
		// An absent name gives an empty string rather than null.
		return (j==null)?"":j.getTextValue();
	}
	public String getWebPage(){
		final JsonNode j = _jsonFromCourseList.get("web_page");
		// Uses a fixed default web page when "web_page" is absent.
		return (j==null)?"http://www.coursesite.example/":j.getTextValue();
	}
	public String getTheme() {
		try{
			if(!hasCourseDetail()){getCourseDetail();}
			if(hasCourseDetail()){
				// A detail without "theme" throws here; the error is logged and "blue" is
				// returned.
				return _jsonCourseDetail.get("theme").getTextValue();
			}
		}catch(Exception e){
			Log.e(""+this,"Error getting theme:"+e.getMessage());
		};
		return "blue";
	}
	public boolean applyTheme(Context themeContext) {
		try{
			// Returns what SetTheme reports for the chosen theme, or false if applying it throws.
			return SetTheme.setTheme(themeContext, getTheme());
		}catch(Exception e){Log.e(""+this,"Error setting theme:"+e.getMessage());}
		return false;
	}
	public String getHolderTitle() {
		final JsonNode j = _jsonFromCourseList.get("copyright");
		return (j==null)?null:j.getTextValue();
	}
	public String getHolderIcon() {
		// Reads "holder_title", the same key getHolderImageName builds its file name from.
		final JsonNode j = _jsonFromCourseList.get("holder_title");
		return (j==null)?null:j.getTextValue();
	}
	public String getHolderImageName() {
		String n=null;
		try{
			// For example, "abc" gives "abc.png"; a missing key gives null.
			n=_jsonFromCourseList.get("holder_title").getTextValue()+".png";
		}catch (Exception e){}
		return n;
	}
	public String getLoadingImageName() {
		String n=null;
		try{
			n=_jsonFromCourseList.get("loading").getTextValue()+".png";
		}catch (Exception e){}
		return n;
	}
	public Bitmap getHolderImage(){
		try{
			return new ViewerMediaHolder(_context,getHolderImageName()).getIconForCourse(this);
		}catch(Exception e){
			Log.e(""+this,"Error getting icon for course:"+e.getMessage());
		}
		return null;
	}
	public Bitmap getLoadingImage(){
		try{
			// The holder is built with the resource base, and the loading image is looked up in
			// its cache by file name.
			return new ViewerMediaHolder(_context,getUrlResourceBase()).getBitmapFromCache(getLoadingImageName());
		}catch(Exception e){
			Log.e(""+this,"Error getting icon for course:"+e.getMessage());
		}
		return null;
	}
	public Bitmap getCachedIcon(){
		final String fn=getIconName();
		// A null or empty icon name returns early, before any ViewerMediaHolder is created.
		if (fn==null || fn.length()==0){return null;}

		final String file_name=fn+".png";
		try{
			return new ViewerMediaHolder(_context,file_name).getIconForCourse(this);
		}catch(Exception e){
			Log.e(""+this,"Error getting icon for course:"+e.getMessage());
		}
		return null;
	}
	public String getIconName() {
		final JsonNode j = _jsonFromCourseList.get("icon");
		return (j==null)?null:j.getTextValue();
	}
	public void refreshIcon() {
	}
	
	
	public JsonNode get_jsonFromCourseList() {
		return _jsonFromCourseList;
	}
	
	
}
