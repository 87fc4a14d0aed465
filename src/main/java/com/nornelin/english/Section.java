/*
 * Holds one course section as a serializable record: identifiers, display text, sort order, status
 * flags, metadata strings and a list of Lecture children. The fields are package-private, so code
 * in the same package can read or write them directly and bypass the setters, including the null
 * check on metadata.
 */
package com.nornelin.english;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {
	String Name;
    String ImageUrl;
    int SectionId;
    int CourseId;
    String Description;
    int SortOrder;
    ArrayList<Lecture> Children;
    int Status;
    /**
     * Ordinary field with no transient marker, so this flag is serialized along with the rest of
     * the section's state.
     */
    boolean isDownloading;
    String MetaData;
    int ParentId;
    String SectionMetas;
    int Count;
    String Type;
    boolean isSubscription;
    
	public boolean isSubscription() {
		return isSubscription;
	}
	public void setSubscription(boolean isSubscription) {
		this.isSubscription = isSubscription;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public int getCount() {
		return Count;
	}
	public void setCount(int count) {
		Count = count;
	}
	public String getSectionMetas() {
		return SectionMetas;
	}
	public void setSectionMetas(String sectionMetas) {
		SectionMetas = sectionMetas;
	}
	public int getCourseId() {
		return CourseId;
	}
	public void setCourseId(int courseId) {
		CourseId = courseId;
	}
	public String getMetaData() {
		return MetaData;
	}
	public void setMetaData(String metaData) {
		// A null argument is ignored and the previous value is kept, unlike every other setter
		// here, which assigns whatever it is given; a section that never received metadata still
		// returns null.
		if (metaData != null)
			MetaData = metaData;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getParentId() {
		return ParentId;
	}
	public void setParentId(int parentId) {
		ParentId = parentId;
	}
	public String getImageUrl() {
		return ImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
	public int getSectionId() {
		return SectionId;
	}
	public void setSectionId(int sectionId) {
		SectionId = sectionId;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public int getSortOrder() {
		return SortOrder;
	}
	public void setSortOrder(int sortOrder) {
		SortOrder = sortOrder;
	}
	public ArrayList<Lecture> getChildren() {
		return Children;
	}
	/**
	 * Stores the caller's list itself rather than a copy, so later changes made through either
	 * reference show up in both places.
	 */
	public void setChildren(ArrayList<Lecture> Children) {
		this.Children = Children;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public boolean isDownloading() {
		return isDownloading;
	}
	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}
}
