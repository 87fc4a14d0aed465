/*
 * Background login request: execute takes a URL, a body string and a method word, WebApi.call
 * sends them off the UI thread, and onPostExecute hands back {Util.LOGIN_API, reply} through the
 * String[] overload of AsyncResponse.processFinish.
 */
package com.nornelin.english.new_async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.interfaces.AsyncResponse;

/**
 * AsyncTask used to make login an user
 */

public class LoginTask extends AsyncTask<String,Void,String[]>{

    private String TAG = "SignUpTask";
    private Activity parentActivity;
    private AsyncResponse asyncResponse = null;
    private boolean isConnected = false;

    public LoginTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
        this.parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String url = Util.LOGIN_API;
        WebApi webApi = new WebApi();
        // At least three params are required, or the indexing throws; any method word other than
        // "post", in any letter case, sends a GET, and a failed call puts null in the reply slot.
        String jsonString = webApi.call(params[0], params[1], params[2].equalsIgnoreCase("post")?Util.POST_REQUEST:Util.GET_REQUEST);
        // The first element is always Util.LOGIN_API, not params[0], whatever URL was actually
        // called.
        return new String[] {url, jsonString};
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(isConnected){
        }
    }

    @Override
    protected void onPostExecute(String[] output) {
        super.onPostExecute(output);
        // A null asyncResponse would throw here on the UI thread.
        asyncResponse.processFinish(output);
    }

}
