/*
 * Runs one web API call off the main thread and hands the requested URL and the raw response text
 * to the caller's AsyncResponse on the main thread. The course id and the global section list are
 * read from Globals when the task is constructed.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.Util;
import com.nornelin.english.Globals;
import com.nornelin.english.Section;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

import java.util.ArrayList;

public class BookmarkApiTask extends AsyncTask<String, Void, String[]> {

	private int courseId;
	private Activity parentActivity;
	private ArrayList<Section> sections;
	private AsyncResponse asyncResponse = null;
	private boolean isConnected;
	private String TAG = "BookmarkApiAsyncT: ";

	public BookmarkApiTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
		this.parentActivity = activity;
		this.asyncResponse = asyncResponse;
		this.isConnected = isConnected;

		this.courseId = Globals.profile.getCourseId();
		this.sections = Globals.getSections();
	}

	@Override
	protected String[] doInBackground(String... strings) {

		WebApiRequest webApiRequest = new WebApiRequest();
		// Making a request to url and getting response
		String url = strings[0];
		// Expects three arguments: URL, request body and method name; any method other than
		// "post", in any letter case, is sent as GET.
		String method = strings[2];

		String jsonStr = webApiRequest.makeServiceCall(url, strings[1], method.equalsIgnoreCase("post") ? Util.POST_REQUEST : Util.GET_REQUEST );

		Log.e(TAG, "" + jsonStr);
		// processFinish receives the URL as element 0 and the response text as element 1.
		return new String[]{url,jsonStr};
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result[]) {
		super.onPostExecute(result);
		asyncResponse.processFinish(result);
	}
}
