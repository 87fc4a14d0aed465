/*
 * Background OAuth login request: execute takes a URL, a body and a method word,
 * WebApiRequest.makeServiceCall runs off the UI thread, and onPostExecute passes
 * {Util.GET_ACCESS_TOKEN_API_URL, reply} to the String[] overload of AsyncResponse.processFinish.
 */
package com.nornelin.english.new_async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

/**
 * AsyncTask used to login with a third-party OAuth provider
 */

public class OauthLoginTask extends AsyncTask<String,Void,String[]>{

    private String TAG = "SignUpTask";
    private Activity parentActivity;
    private AsyncResponse asyncResponse = null;
    private boolean isConnected = false;

    public OauthLoginTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
        this.parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String url = Util.GET_ACCESS_TOKEN_API_URL;
        WebApiRequest webApiRequest = new WebApiRequest();
        // Needs at least three params; only "post", in any letter case, selects POST and every
        // other word selects GET.
        String jsonString = webApiRequest.makeServiceCall(params[0], params[1], params[2].equalsIgnoreCase("post")?Util.POST_REQUEST:Util.GET_REQUEST);
        // The first element is the fixed constant rather than params[0], the same constant
        // SignUpTask returns.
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
        // asyncResponse must be non-null, since this call runs without a check.
        asyncResponse.processFinish(output);
    }

}
