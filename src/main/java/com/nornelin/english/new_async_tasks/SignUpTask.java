/*
 * Background sign-up request, built the same way as OauthLoginTask: execute takes a URL, a body
 * and a method word, WebApiRequest.makeServiceCall runs off the UI thread, and onPostExecute
 * passes {Util.GET_ACCESS_TOKEN_API_URL, reply} to AsyncResponse.processFinish(String[]).
 */
package com.nornelin.english.new_async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

/**
 * AsyncTask used to make sign up a member
 */

public class SignUpTask extends AsyncTask<String,Void,String[]>{

    private String TAG = "SignUpTask";
    private Activity parentActivity;
    private AsyncResponse asyncResponse = null;
    private boolean isConnected = false;

    public SignUpTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
        this.parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // This is the same constant OauthLoginTask returns, so a listener shared by the two tasks
        // cannot tell their replies apart by the first element.
        String url = Util.GET_ACCESS_TOKEN_API_URL;
        WebApiRequest webApiRequest = new WebApiRequest();
        // Needs three params: the URL, the body and a method word, where only "post" in any letter
        // case selects POST.
        String jsonString = webApiRequest.makeServiceCall(params[0], params[1], params[2].equalsIgnoreCase("post")?Util.POST_REQUEST:Util.GET_REQUEST);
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
        // Runs on the UI thread; asyncResponse must not be null.
        asyncResponse.processFinish(output);
    }

}
