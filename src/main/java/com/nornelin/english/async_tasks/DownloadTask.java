/*
 * Downloads the body of a POST response into a local file in the background and reports the
 * outcome to an AsyncResponse as a one-element array: "done" on success, "null" on a failure
 * message. newInstance keeps one shared task in a static field so only one download runs at a
 * time. A running, uncancelled task blocks new requests with a toast, while a finished or
 * cancelled one is replaced. Gzip-encoded replies are inflated before writing, and progress is
 * published as a percentage when the length is known.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ProgressBar;

import com.nornelin.english.TopToast;
import com.nornelin.english.interfaces.AsyncResponse;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context mContext;
	private File mTargetFile;
	private Activity activity;
	private PowerManager.WakeLock mWakeLock;
	private ProgressDialog mPDialog;
	/**
	 * Shared by all callers of newInstance; it holds whichever task was handed out last.
	 */
	private static AsyncTask<String, Integer, String> downloadTask;
	private ProgressBar progressBar;
	private AsyncResponse asyncResponse;
	boolean showDialog = false;

	public DownloadTask(Context context, AsyncResponse asyncResponse, File targetFile, String progress, boolean showDialog) {

		mContext = context;
		this.showDialog = showDialog;

		activity = (Activity) context;

		mTargetFile = targetFile;
		this.asyncResponse = asyncResponse;
		Log.e("DownloadTask","Constructor done");
	}

	public DownloadTask(AsyncResponse asyncResponse, File targetFile, boolean showDialog) {
		this.showDialog = showDialog;
		mTargetFile = targetFile;
		this.asyncResponse = asyncResponse;
		Log.e("DownloadTask","Constructor done");
	}

	/**
	 * Case by case: a task that is running and not cancelled gives a toast and null. A task that
	 * is running but cancelled, finished, or never created is replaced by a fresh pending task. An
	 * existing pending task is returned as is, even if it was built for another target file. The
	 * context is used only for the toast, and the caller must still execute the returned task.
	 */
	public static AsyncTask<String, Integer, String> newInstance(Context context, AsyncResponse asyncResponse, File targetFile, String progress, boolean showDialog, ProgressBar pBar) {
		if ( downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING ) {
			if ( !downloadTask.isCancelled() ) {
				new TopToast((Activity) context)
						.show("Đang tải file khác, vui lòng chờ.");
				return null;
			} else {
				// newInstance always uses the constructor without a context, so the context fields
				// stay null on tasks built here.
				downloadTask = new DownloadTask(asyncResponse, targetFile, showDialog);
			}
		}
		if ( downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.PENDING ) {
			return downloadTask;
		}
		if ( downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.FINISHED ) {
			downloadTask = new DownloadTask(asyncResponse, targetFile, showDialog);
		}
		if ( downloadTask == null ) {
			downloadTask = new DownloadTask(asyncResponse, targetFile, showDialog);
		}
		return downloadTask; // singleton
	}

	@Override
	protected String doInBackground(String... sUrl) {
		String result = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			String url = sUrl[0];
			// Expects the URL and the request body; with a null body nothing is written before
			// connecting.
			String postData = sUrl[1];

			URL urlOb = new URL(url);
			connection = (HttpURLConnection) urlOb.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			if ( postData != null ) {
				connection.setRequestProperty("Accept", "application/json");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(postData);
				writer.flush();
				writer.close();
				os.close();
			}

			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Returning a non-null string marks the download as failed in onPostExecute.
				result = "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
				return result;
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			Log.e("DownloadTask", "fileLength " + fileLength);

			// A length of -1 (not reported, as in a chunked reply) is read to the end of the body. A
			// length of 0 still opens and truncates the target file.
			// download the file
			final String encoding = connection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				input = new BufferedInputStream(new GZIPInputStream(
						connection.getInputStream()));
			} else {
				// create a buffer...
				input = new BufferedInputStream(
						connection.getInputStream());
			}

			// Opening with append set to false overwrites any existing file at the target.
			output = new FileOutputStream(mTargetFile, false);

			byte data[] = new byte[8192];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) { // only if total length is known
					// Keeping total as a long stops total * 100 from overflowing on large files;
					// for example, 50000 of 200000 bytes read publishes 25.
					publishProgress((int) (total * 100 / fileLength));
				}
				output.write(data, 0, count);
			}
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException ignored) {
			}
			if (connection != null) connection.disconnect();
			return result;
		} catch (Exception e) {
			// Any exception, including a failure to open the connection or the file, becomes a
			// message string, which onPostExecute treats as failure.
			return e.toString();
		} finally {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException ignored) {
			}
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.e("DownloadTask","Work Done! PostExecute");
		// Only null means success; a cancelled task does not get here, since AsyncTask calls
		// onCancelled instead of onPostExecute after cancel.
		if (result != null) {
			asyncResponse.processFinish(new String[] {"null"});
		} else {
			asyncResponse.processFinish(new String[]{"done"});
		}
	}

	public void setCancelable(boolean b) {
	}
}
