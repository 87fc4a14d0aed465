/*
 * Performs one web API request off the main thread and returns the URL together with the response
 * text to the AsyncResponse callback when it finishes.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

public class CourseApiTask extends AsyncTask<String, Void, String[]> {

	private Activity parentActivity;
	private AsyncResponse asyncResponse = null;
	private boolean isConnected;
	private String TAG = "CourseApiTask : ";

	public CourseApiTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
		this.parentActivity = activity;
		this.asyncResponse = asyncResponse;
		this.isConnected = isConnected;
	}

	@Override
	protected String[] doInBackground(String... strings) {

		WebApiRequest webApiRequest = new WebApiRequest();

		String url = strings[0];
		// The third argument picks the method: "post" in any letter case gives POST, anything else
		// gives GET; all three arguments must be present.
		String method = strings[2];

		String jsonStr = webApiRequest.makeServiceCall(url, strings[1], method.equalsIgnoreCase("post") ? Util.POST_REQUEST : Util.GET_REQUEST );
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
