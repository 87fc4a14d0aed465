/*
 * Plain data holder for a course: a numeric id, a subscription flag, a name and a type, each with
 * a getter and a setter and no validation. Until set, they stay 0, false and null.
 */
package com.nornelin.english;

public class Course {
    private int CourseId;
    private boolean IsSubscription;
    private String Name;
    private String Type;

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public boolean isSubscription() {
        return IsSubscription;
    }

    public void setSubscription(boolean subscription) {
        IsSubscription = subscription;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
