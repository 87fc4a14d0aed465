/*
 * Sends a login request off the UI thread and hands the callback a pair: the fixed access-token
 * URL constant and the raw reply. Unlike the sibling tasks, element 0 is not the URL that was
 * actually called, so a callback shared with other requests recognizes a login result by comparing
 * it with Util.GET_ACCESS_TOKEN_API_URL.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

public class LoginAsyncTask extends AsyncTask<String, Void, String[]> {
    private AsyncResponse asyncResponse = null;
    private Activity parentActivity;
    private String TAG = "LoginAsyncTask : ";
    private boolean isConnected;

    public LoginAsyncTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
        parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;

    }

    @Override
    protected String[] doInBackground(String... params) {
        // params are URL, body and method name in that order; the method name is compared with
        // "post" ignoring case, and any other value sends GET.
        String url = params[0];
        String body = params[1];
        String method = params[2];
        WebApiRequest webApiRequest = new WebApiRequest();
        // 2 = POST, 1 = GET
        String recieveData = webApiRequest.makeServiceCall(url, body, method.equalsIgnoreCase("post") ? Util.POST_REQUEST : Util.GET_REQUEST);

        return new String[]{Util.GET_ACCESS_TOKEN_API_URL, recieveData};
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isConnected) {

        }
    }

    @Override
    protected void onPostExecute(String[] strings) {
        super.onPostExecute(strings);
        // Runs on the UI thread once the request finishes.
        asyncResponse.processFinish(strings);
    }
}
