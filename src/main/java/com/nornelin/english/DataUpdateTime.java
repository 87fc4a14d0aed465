/*
 * Holds a lesson id, a course id and a modification time as a long. It has a full constructor, an
 * empty one that leaves all three at 0, and plain getters and setters.
 */
package com.nornelin.english;

public class DataUpdateTime {
    int mLessonId;
    int mCourseId;
    long mModifiedTime;

    public DataUpdateTime(int mLessonId, int mCourseId, long mModifiedTime) {
        this.mLessonId = mLessonId;
        this.mCourseId = mCourseId;
        this.mModifiedTime = mModifiedTime;
    }
    public DataUpdateTime() {
    }
    public int getmLessonId() {
        return mLessonId;
    }

    public void setmLessonId(int mLessonId) {
        this.mLessonId = mLessonId;
    }

    public int getmCourseId() {
        return mCourseId;
    }

    public void setmCourseId(int mCourseId) {
        this.mCourseId = mCourseId;
    }

    public long getmModifiedTime() {
        return mModifiedTime;
    }

    public void setmModifiedTime(long mModifiedTime) {
        this.mModifiedTime = mModifiedTime;
    }
}
