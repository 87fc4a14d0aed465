/*
 * Runs the request on a worker thread and delivers the parsed Section list to
 * OnlineResponse.processFinishOnline on the UI thread. Each array element becomes a Section
 * through Gson, and MyJSON stores the raw reply so it can be read later. Unlike the sibling tasks,
 * the method is not taken from params: params[0] is the URL, params[1] the body and params[2] the
 * cache file name.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.Section;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.OnlineResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches sections by POST, parses the reply as a JSON array and caches it under the file name in
 * params[2].
 */
public class OnlineSectionTask extends AsyncTask<String, Void, ArrayList<Section>> {
    private String TAG = "OnlineSectionTask";
    private OnlineResponse asyncResponse = null;
    private Activity parentActivity;
    private ProgressDialog proDialog;
    private boolean isConnected;
    /**
     * Holds the result; it stays null when no reply arrives, because it is assigned only inside
     * the non-null branch.
     */
    private ArrayList<Section> sectionList;

    public OnlineSectionTask(Activity activity, OnlineResponse asyncResponse, boolean isConnected) {
        parentActivity = activity;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected ArrayList<Section> doInBackground(String... params) {
        WebApiRequest webApiRequest = new WebApiRequest();
        // always POST (2)
        String recieveData = webApiRequest.makeServiceCall(params[0], params[1], Util.POST_REQUEST);
        Gson gson = new Gson();

        if (recieveData != null) {
            try {
                Log.e(TAG, "Netww!");

                // A new list is made per run, so the result never mixes with an earlier reply.
                sectionList = new ArrayList<>();

                JSONArray sections = new JSONArray(recieveData);
                for (int i = 0; i < sections.length(); i++) {
                    // Each element is turned back into text and parsed on its own, so Section
                    // fields are matched by Gson's default field naming.
                    Section se = gson.fromJson(sections.get(i).toString(), Section.class);

                    sectionList.add(se);

                }
                // Only a reply that parses is cached.
                MyJSON.saveData(parentActivity, recieveData, params[2]);
                // Example: params[2] = "sections.json" stores the reply under that name through
                // MyJSON.
                Log.e(TAG, "save section " + params[2]);
            } catch (JSONException e) {
                // A reply that does not parse gives null, as no reply does.
                sectionList = null;
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
        }

        return sectionList;
    }

    @Override
    protected void onPostExecute(ArrayList<Section> result) {
        // No super call here; the callback gets null for no reply or a bad reply, and otherwise a
        // list, which is empty when the reply is "[]".
        asyncResponse.processFinishOnline(result);
    }
}
