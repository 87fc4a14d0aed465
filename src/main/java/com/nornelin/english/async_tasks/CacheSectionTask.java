/*
 * Loads a locally stored list of sections in the background and delivers it to a CacheResponse on
 * the main thread. The stored text is looked up by the key passed as the first argument. It is
 * checked to be a JSON array and then mapped to Section objects with Gson.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.english.Section;
import com.nornelin.english.interfaces.CacheResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheSectionTask extends AsyncTask<String, Void, ArrayList<Section>> {

	private Activity parentActivity;
	private ArrayList<Section> sectionList = new ArrayList<>();
	private CacheResponse cacheResponse = null;
	private String TAG = "CacheSectionTask";

	public CacheSectionTask(Activity activity, CacheResponse cacheResponse, boolean isConnected) {
		this.parentActivity = activity;
		this.cacheResponse = cacheResponse;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected ArrayList<Section> doInBackground(String... strings) {

		// Đọc dữ liệu đã lưu trên máy
		String method = strings[0];
		// If nothing is stored under the key, or the text is not a JSON array, the callback still
		// receives the list, just empty.
		String jsonStr = MyJSON.getData(parentActivity, method);

		Gson gson = new Gson();

		if (jsonStr != null) {
			try {
				Log.e(TAG, "Load tu may!");
				// Kiểm tra dữ liệu là một mảng JSON hợp lệ.
				new JSONArray(jsonStr);
				// The TypeToken carries the generic element type, so Gson builds Section objects
				// rather than untyped maps.
				ArrayList<Section> js = gson.fromJson(jsonStr,new TypeToken<List<Section>>(){}.getType());
				sectionList.addAll(js);

			} catch (final JSONException e) {
				Log.e(TAG, "Json parsing error: " + e.getMessage());
			}
		}
		return sectionList;
	}

	@Override
	protected void onPostExecute(final ArrayList<Section> result) {
		cacheResponse.processFinishCache(result);
	}
}
