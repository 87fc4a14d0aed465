/*
 * Fetches subscriptions off the UI thread, parses the reply as a JSON array with one Gson-mapped
 * Subscription per element, and passes the list to SubsAsyncResponse.processFinishSubscription on
 * the UI thread. params are the URL, the body and the method name, in that order; the method name
 * is compared with "post" ignoring case.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.nornelin.english.Subscription;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.SubsAsyncResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SubscriptionAsyncTask extends AsyncTask<String,Void,ArrayList<Subscription>> {
    private SubsAsyncResponse asyncResponse = null;
    private Activity parentActivity;
    private String TAG = "SubsAsyncTask: ";
    private boolean isConnected = false;
    public SubscriptionAsyncTask(Activity contex, SubsAsyncResponse asyncResponse, boolean isConnected)
    {
        this.parentActivity = contex;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;
    }
    @Override
    protected ArrayList<Subscription> doInBackground(String... params) {
        WebApiRequest web = new WebApiRequest();
        // 2 = POST, 1 = GET
        String data = web.makeServiceCall(params[0], params[1], params[2].equalsIgnoreCase("post") ? 2 : 1);
        Gson gson = new Gson();
        // Created before parsing, so a failure partway through still returns the elements read up
        // to that point.
        ArrayList<Subscription> s = new ArrayList<>();
        // A null reply gives null, while any non-null reply gives a list, even when it is not
        // valid JSON. Example: a two-element array reply gives two items, and a reply of "oops"
        // makes JSONArray throw, so an empty list is returned.
        if(data!=null)
        {
            JSONArray array;
            try {
                array = new JSONArray(data);
                for (int i =0;i<array.length();i++)
                {
                    // Each element is turned back into text and mapped separately by Gson.
                    Subscription sub = gson.fromJson(array.get(i).toString(), Subscription.class);
                    s.add(sub);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
            return s;
        }

        return null;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
    @Override
    protected void onPostExecute(ArrayList<Subscription> uses) {
        super.onPostExecute(uses);
        // The callback can tell no reply (null) from an unreadable reply (empty list).
        asyncResponse.processFinishSubscription(uses);
    }
}
