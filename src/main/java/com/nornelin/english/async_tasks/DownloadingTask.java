package com.nornelin.english.async_tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.english.interfaces.AsyncResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads downloadUrl to downloadFileName inside apkStorage off the UI thread.
 */
public class DownloadingTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = "DownloadingTask";
    private String downloadUrl = "", downloadFileName = "";
    File apkStorage = null;
    File outputFile = null;
    private AsyncResponse asyncResponse;

    public DownloadingTask(String downloadUrl, String downloadFileName, File apkStorage,  AsyncResponse asyncResponse) {
        this.apkStorage = apkStorage;
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        this.asyncResponse = asyncResponse;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        // "ok" reports "done"; only an exception gives "null".
        Log.e("DownloadTask", "Work Done! PostExecute: " + s );
        if(s!=null)
            asyncResponse.processFinish(new String[]{"done"});
        else
            asyncResponse.processFinish(new String[]{"null"});
    }

    @Override
    protected String doInBackground(Void... arg0) {
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(downloadUrl);//Create Download URl
            connection = (HttpURLConnection) url.openConnection();//Open Url Connection
            connection.setRequestMethod("GET");//Set Request Method to "GET" since we are getting data
            connection.connect();//connect the URL Connection

            //If Connection response is not OK then show Logs
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status is only logged; the download still goes ahead.
                Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
            }

            int fileLength = connection.getContentLength();//Get File Length
            Log.e(TAG, "fileLength " + fileLength);
            if (!apkStorage.exists()) {
                    // mkdir creates only the last directory; its parent must already exist.
                    apkStorage.mkdir();
                    Log.e(TAG, "Directory Created.");
            }

            outputFile = new File(apkStorage, downloadFileName);//Create Output file in Main File

            //Create New File if not present
            if (!outputFile.exists()) {

                outputFile.createNewFile();
                Log.e(TAG, "File Created");
            }

            fos = new FileOutputStream(outputFile);//Get OutputStream for NewFile Location

            is = new BufferedInputStream(connection.getInputStream());//Get InputStream for connection

            byte[] buffer = new byte[2048];//Set buffer type
            int length = 0;//init length
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);//Write new file
            }

            //Close all connection after doing task
            fos.close();
            is.close();
            Log.e(TAG, "Download Length " + outputFile.length());

            return "ok";

        } catch (Exception e) {
            //Read exception if something went wrong
            e.printStackTrace();
            // A partly written file is left on disk.
            outputFile = null;
            Log.e(TAG, "Download Error Exception " + e.getMessage());
        } finally {
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (connection != null) connection.disconnect();
        }

        return null;
    }

}
