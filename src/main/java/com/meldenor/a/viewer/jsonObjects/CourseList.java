package com.meldenor.a.viewer.jsonObjects;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.viewer.utils.ViewerCacheableFiles;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

/**
 * Walks the "courses" array with a cursor that starts at 0.
 */
public class CourseList extends ViewerCacheableFiles
{

    private JsonNode _json;
    private JsonNode _jsonCourses;
    private int pointer ;
    private String listName;
    private final String coursesKey = "courses";
    
    /**
     * Constructor to initialise a course list with json which contains a "url_resource" node.
     * @param c
     * @param json
     */
    public CourseList(Context c, JsonNode json, String name)
    {
        super(c);
        _json = json;
        this.pointer = 0;
        // The courses node is read once here and hasNext depends on it, while getCourses reads the
        // json again on each call.
        this._jsonCourses = this._json.get( coursesKey );
        this.listName = name;
    }
    
    /**
     * implements abstract function, return the files path prefix for the courses
     */
    @Override
    public String file_path_prefix()
    {
        return "/files/";
    }
    public Iterator<JsonNode> getCourses(){
        return _json.get(coursesKey).getElements();
    }
    
    /**
     * returns the base url for the url resource, if available from the json
     * return null otherwise
     */
    @Override
    public String getUrlResourceBase()
    {
        String s = null;
        try {
            // A missing "url_resource" field leaves res null; the exception is caught and null
            // returned.
            JsonNode res = _json.get("url_resource");
            s = res.getTextValue();
        } catch (Exception e){
            s = null;
        }
        return s;
    }
    
    /**
     * Returns the name of the course list
     * @return course list name
     */
    public String getName()
    {
        return this.listName;
    }
    
    /**
     * Implements abstract function to return list of files to be cached
     */
    @Override
    public Iterator<JsonNode> getFiles()
    {
        return _json.get("files").getElements();
    }
    
    /**
     * Returns a course to access the details of a particular course
     * Returns a null if not available
     * @param pointer
     */
    public ViewerCourse getCourse( int pointer )
    {
        ViewerCourse course = null ;
        try {
            // An index outside the array gives null from Jackson, which is logged and returned as
            // null.
            JsonNode nextCourse = this._jsonCourses.get(pointer);
            if(nextCourse != null){
                course = new ViewerCourse(nextCourse, this._context, this.getUrlResourceBase());
            } else {
                Log.e(""+this, "Error in getCourse, node returned null, pointer = " + Integer.toString(pointer));
            }    
        } catch (Exception e) {
            Log.e(""+this, "Error in getCourse, node returned null, pointer = "
                            + Integer.toString(pointer) + ":" + e.getMessage());
        }
        return course ;  
    }
    
    /**
     * returns a course if a course is available. Returns null if not
     * @return ViewerCourse
     */
    public ViewerCourse getNextCourse()
    {
        // Returns the course at the old position. From pointer 0 this returns course 0 and leaves
        // the pointer at 1.
        this.pointer++ ;
        return getCourse( this.pointer - 1) ;
    }
    
    /**
     * Steps the pointer back and returns the course at its former position
     * @return ViewerCourse if available
     */
    public ViewerCourse getPrevCourse () {
        // From pointer 2 (courses 0 and 1 shown) this moves to 1 and returns course 0, the one
        // before the last shown, so getNextCourse then returns course 1 again.
        this.pointer-- ;
        return getCourse( this.pointer - 1) ;
    }
    
    /**
     * Returns a boolean to indicate if a next course is available
     */
    public boolean hasNext()
    {
        // True while the pointer is below the course count, for example pointer 2 with 3 courses.
        return(_jsonCourses.size() > this.pointer) ;
    }
    
    /**
     * Checks to see if a previous course is available by the pointer
     */
    public boolean hasPrev()
    {
        return (this.pointer > 1) ;
    }
}
