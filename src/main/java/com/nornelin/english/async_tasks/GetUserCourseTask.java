/*
 * Loads the user's course list, preferring the server and falling back to a per-course JSON file
 * cached on the device, then checks the user and fills global profile state. doInBackground picks
 * the source, stores a fresh reply in the cache, reads the "User" object for its CDN and
 * authentication flag, and passes the text to Globals.getProfile. The list then comes from
 * Globals.getGlobalUserCourses and reaches the callback in onPostExecute. Globals.profile must
 * already be set, because its course id is part of the cache file name.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.Globals;
import com.nornelin.english.User;
import com.nornelin.english.UserCourse;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.GetUserCourseAsyncResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCourseTask extends AsyncTask<String, Void, ArrayList<UserCourse>> {
    private GetUserCourseAsyncResponse asyncResponse = null;
    private Activity parentActivity;
    private String TAG = "GetUserCourseTask : ";
    private boolean isConnected;

    public GetUserCourseTask(Activity activity, GetUserCourseAsyncResponse asyncResponse, boolean isConnected) {
        parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;

    }

    @Override
    protected ArrayList<UserCourse> doInBackground(String... params) {
        WebApiRequest webApiRequest = new WebApiRequest();
        String url  = params[0];
        String body = params[1];
        String method = params[2];
        String recieveData = null;
        if(isConnected)
        {
            // 2 = POST, 1 = GET
            recieveData = webApiRequest.makeServiceCall(url, body, method.equalsIgnoreCase("post") ? Util.POST_REQUEST : Util.GET_REQUEST);
            // A non-empty reply overwrites the cache; a null or empty one falls back to the last
            // cached copy, so a failing server still yields the previous data.
            if(recieveData!=null && !recieveData.equals(""))
            {
                MyJSON.saveData(parentActivity, recieveData, "english_user_courses" + Globals.profile.getCourseId() + ".json");
            }
            else
            {
                recieveData = MyJSON.getData(parentActivity, "english_user_courses" + Globals.profile.getCourseId() + ".json");
            }
        }
        else {
            // Offline, no request is made and only the cached file is read.
            recieveData = MyJSON.getData(parentActivity, "english_user_courses" + Globals.profile.getCourseId() + ".json");
        }

        if (recieveData!=null && !recieveData.equals("")) {
            try {
                JSONObject object  = new JSONObject(recieveData);
                User u = new Gson().fromJson(object.getString("User"), User.class);
                // The CDN is set before the authentication check, so it is updated even for a user
                // who is then rejected.
                Globals.setCDN(u.getCDN());
                if(!u.isAuthenticated())
                {
                    // An unauthenticated user ends the task with null, and Globals.getProfile is
                    // not called.
                    return null;
                }
            } catch (JSONException e) {
                // A reply without a readable "User" field is only logged, and the same text still
                // goes to Globals.getProfile below.
                e.printStackTrace();
            }
            Globals.getProfile(recieveData);
        }
        else {
            Log.e(TAG, "Globals.profile.getCourseId()"+ Globals.profile.getCourseId());
            Exception e = new Exception("user " + Globals.profile.getName() + " cant getUserCourse");
            Globals.report(e);
            // With no data from either source, the failure is reported and Globals.getProfile gets
            // the literal string "null" before the task returns null.
            Globals.getProfile("null");
            return null;
        }


        return Globals.getGlobalUserCourses();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isConnected) {

        }
    }

    @Override
    protected void onPostExecute(ArrayList<UserCourse> userCourses) {
        super.onPostExecute(userCourses);
        // The callback receives null for both an unauthenticated user and missing data.
        asyncResponse.processFinish(userCourses);
    }
}
