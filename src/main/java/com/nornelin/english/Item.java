package com.nornelin.english;

import java.io.Serializable;

/**
 * One item of a lecture (a flash card, an article, a question...). The server sends the same node
 * shape as Section, so the fields keep its JSON names; MetaData is a JSON object kept as text.
 */
public class Item implements Serializable {
    private String Name;
    private String ImageUrl;
    private int SectionId;
    private int CourseId;
    private String Description;
    private String MetaData;
    private int ParentId;
    private String SectionMetas;
    private String Type;

    public int getSectionId() {
        return SectionId;
    }

    public void setSectionId(int sectionId) {
        SectionId = sectionId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getParentId() {
        return ParentId;
    }

    public void setParentId(int parentId) {
        ParentId = parentId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public void setSectionMetas(String sectionMetas) {
        SectionMetas = sectionMetas;
    }
}
