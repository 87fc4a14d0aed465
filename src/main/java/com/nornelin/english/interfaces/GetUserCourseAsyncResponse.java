/*
 * Callback that receives a list of UserCourse objects through processFinish.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.UserCourse;

import java.util.ArrayList;

    public interface GetUserCourseAsyncResponse {
    void processFinish(ArrayList<UserCourse> output);
}
