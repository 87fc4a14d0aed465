/*
 * Plain bean tying a user to a course by their ids, with an int key and data value, a type string
 * and a creation time, each read and written through getters and setters that do no checking.
 */
package com.nornelin.english;

public class UserCourse {
    /**
     * Every id and value defaults to 0 until set, so a 0 here cannot be told apart from an unset
     * field.
     */
    private int UserCourseId, UserId, CourseId, KeyValue, DataValue;
    /**
     * CreatedOn stays a raw String; nothing here parses it.
     */
    private String Type, CreatedOn;

    public int getUserCourseId() {
        return UserCourseId;
    }

    public void setUserCourseId(int userCourseId) {
        UserCourseId = userCourseId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getKeyValue() {
        return KeyValue;
    }

    public void setKeyValue(int keyValue) {
        KeyValue = keyValue;
    }

    public int getDataValue() {
        return DataValue;
    }

    public void setDataValue(int dataValue) {
        DataValue = dataValue;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }
}
