/*
 * Holds one friend's display name, ids and picture id, all fixed at construction, plus a selection
 * flag that is the only state that changes.
 */
package com.meldenor.a.viewer.dataUtils;

/**
 * Class to store a friend as displayed in the select friends list
 */
public class ViewerFriend {

	private String displayName;
	private String meldenorId;
	private String facebookId;
	private String pictureId;
	/**
	 * Starts false in the constructor and changes only through setSelected.
	 */
	private boolean isSelected;

	public ViewerFriend(String displayName, String meldenorId, String facebookId, String pictureId) {
		this.displayName = displayName;
		this.meldenorId = meldenorId;
		this.facebookId = facebookId;
		this.pictureId = pictureId;
		this.isSelected = false;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMeldenorId() {
		return meldenorId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getPictureId() {
		return pictureId;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
}
