/*
 * Sends one POST request in the background to the URL given as the first argument, with the second
 * argument as its body. The URL and the response text are then passed to the AsyncResponse on the
 * main thread.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.AsyncResponse;

public class CheckUpdateTask extends AsyncTask<String, Void, String[]> {

	private Activity parentActivity;
	private AsyncResponse asyncResponse = null;
	private boolean isConnected;
	private String TAG = "CheckUpdateTask : ";

	public CheckUpdateTask(Activity activity, AsyncResponse asyncResponse, boolean isConnected) {
		this.parentActivity = activity;
		this.asyncResponse = asyncResponse;
		this.isConnected = isConnected;
	}

	@Override
	protected String[] doInBackground(String... strings) {
		WebApiRequest webApiRequest = new WebApiRequest();
		String url = strings[0];
		// The method is fixed to POST here, so only two arguments are read.
		String jsonStr = webApiRequest.makeServiceCall(url, strings[1], Util.POST_REQUEST);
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
