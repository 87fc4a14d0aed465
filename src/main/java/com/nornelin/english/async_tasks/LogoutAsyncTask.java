/*
 * Sends a logout request off the UI thread and returns the called URL together with the raw reply
 * to the AsyncResponse callback. The method is chosen with Objects.equals, which is
 * case-sensitive, so only exactly "post" sends POST, while "POST", "Post" or null send GET.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

import java.util.Objects;

public class LogoutAsyncTask extends AsyncTask<String, Void, String[]> {
    private AsyncResponse asyncResponse = null;
    private Activity parentActivity;
    private String TAG = "LogoutAsyncTask : ";
    private boolean isConnected;

    public LogoutAsyncTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
        parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;

    }

    @Override
    protected String[] doInBackground(String... params) {
        WebApiRequest webApiRequest = new WebApiRequest();
        // params must carry three entries, URL, body and method name, in that order.
        String url  = params[0];
        String body = params[1];
        String method = params[2];
        // 2 = POST, 1 = GET
        String recieveData = webApiRequest.makeServiceCall(url,body,Objects.equals(method, "post") ? Util.POST_REQUEST : Util.GET_REQUEST);
        // The reply is returned as received, without parsing.
        return new String[] {url, recieveData};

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
        // Runs on the UI thread; element 0 lets a shared callback tell which request finished.
        asyncResponse.processFinish(strings);
    }
}
