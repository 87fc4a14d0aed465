/*
 * Holds one lecture node read-only: it has getters but no setters, so its fields are set only by
 * deserialization. Being Serializable, with Item Serializable too, lets the whole node with its
 * children travel in a Bundle.
 */
package com.nornelin.english;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One lecture of a section: the same node shape as Section, with the lecture's items as Children.
 */
public class Lecture implements Serializable {
    private String Name;
    private String ImageUrl;
    private int SectionId;
    private int CourseId;
    private String Description;
    private ArrayList<Item> Children;
    private String MetaData;
    private int ParentId;
    private String SectionMetas;
    private String Type;

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this lecture; it is
     * null when no children were set.
     */
    public ArrayList<Item> getChildren() {
        return Children;
    }

    public String getName() {
        return Name;
    }

    public int getSectionId() {
        return SectionId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public int getParentId() {
        return ParentId;
    }

    public String getType() {
        return Type;
    }

    public String getDescription() {
        return Description;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getMetaData() {
        return MetaData;
    }

    public String getSectionMetas() {
        return SectionMetas;
    }
}
