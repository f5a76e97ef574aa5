package com.meldenor.a.viewer.dataUtils;

import android.graphics.Bitmap;

/**
 * Class to store a students course data item as displayed in the course list
 *
 *
 */
public class CourseListItem {

	private String courseId ;
	private String courseName ;
	private String courseRatings ;
	private Bitmap courseIcon ;
	private boolean isMarkedForDelete;
	private boolean isDeleted ;
	
	/**
	 * Constructor with required course id and name
	 * @param courseId required
	 * @param courseName required
	 */
	public CourseListItem(String courseId, String courseName ) {
		
		this.courseId = courseId;
		this.courseName = courseName;
		// Ratings and icon stay null until they are set, so callers reading them must allow null.
		this.courseRatings = null;
		this.courseIcon = null;
		this.isMarkedForDelete = false ;
		this.isDeleted = false ;
	}
	
	/**
	 * Constructor to add courseratings, not used when only for courseName and courseId
	 * @param courseId required
	 * @param courseName required
	 * @param courseRatings optional
	 */
	public CourseListItem(String courseId, String courseName, String courseRatings) {
	
		this.courseId = courseId;
		this.courseName = courseName;
		this.courseRatings = courseRatings;
		this.courseIcon = null;
		this.isMarkedForDelete = false ;
		this.isDeleted = false ;
	}
	
	/**
	 * Constructor for courseId, courseName, courseRatings, and the course icon
	 * @param courseId required
	 * @param courseName required
	 * @param courseRatings optional
	 * @param courseIcon optional
	 */
	public CourseListItem(String courseId, String courseName, String courseRatings, Bitmap courseIcon ) {
		this.courseId = courseId;
		this.courseName = courseName;
		this.courseRatings = courseRatings;
		this.courseIcon = courseIcon;
		this.isMarkedForDelete = false ;
		this.isDeleted = false ;
	}
	
	/**
	 * Copy this courselistItem into a new CourseListItem
	 * @return copy of this courseListItem
	 */
	public CourseListItem copy()
	{
		// The copy gets fresh delete flags, both false, instead of this item's flags. It shares
		// the same Bitmap reference rather than a new image.
		return new CourseListItem(this.courseId, this.courseName, this.courseRatings, this.courseIcon) ;
	}
	
	/**
	 * @return the course name
	 */
	public String getCourseName() {
		return courseName;
	}
	/**
	 * set the course name
	 * @param courseName required
	 */
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
	/**
	 * return the course ratings
	 */
	public String getCourseRatings() {
		return courseRatings;
	}
	/**
	 * set the ratings for this course
	 * @param courseRatings
	 */
	public void setCourseRatings(String courseRatings) {
		this.courseRatings = courseRatings;
	}

	/**
	 * return the bitmap stored for this icon
	 */
	public Bitmap getCourseIcon() {
		return courseIcon;
	}

	/**
	 * set the bitmap for this course
	 * @param courseIcon
	 */
	public void setCourseIcon(Bitmap courseIcon) {
		this.courseIcon = courseIcon;
	}
	
	/**
	 * Marked and deleted are separate flags; setting one never changes the other.
	 */
	public boolean isMarkedForDelete() {
		return this.isMarkedForDelete ;
	}
	
	public void setMarkedForDelete( boolean markedForDelete ) {
		this.isMarkedForDelete = markedForDelete ;
	}
	
	/**
	 * courseId has no setter, so it is fixed for the item's life.
	 */
	public String getCourseId() {
		return this.courseId ;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
