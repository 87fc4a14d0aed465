/*
 * Makes a blocking HTTP call with HttpURLConnection and returns the response body as text, or null
 * when anything fails. It asks for JSON with gzip encoding, writes the optional body as UTF-8, and
 * unzips the reply only when the server marks it as gzip. Because it blocks, callers must run it
 * off Android's main thread.
 */
package com.nornelin.english;

import android.util.Log;

import com.nornelin.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class WebApiRequest {

    private static final String TAG = WebApiRequest.class.getSimpleName();

    public WebApiRequest() {

    }


    /**
     * Making service call
     *
     * @param url - url to make request
     * @param params - request body, or null for none
     * @param method - http request method, 2 for POST, otherwise GET
     * */
    public String makeServiceCall(String url, String params, int method) {
        // Every failure is caught and logged, so the caller gets null instead of an exception.
        String response = null;
        // Declared outside the try so the finally block can disconnect whatever was opened.
        URL oracle = null;
        HttpURLConnection myURLConnection = null;
        try {
            oracle = new URL(url);
            myURLConnection = (HttpURLConnection) oracle.openConnection();
            myURLConnection.setRequestProperty("Accept", "application/json");
            // Any method value other than Util.POST_REQUEST gives GET.
            myURLConnection.setRequestMethod(method==Util.POST_REQUEST?"POST":"GET");
            // Setting Accept-Encoding by hand turns off HttpURLConnection's transparent
            // decompression, which is why the Content-Encoding check below unzips manually.
            myURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            Log.e(TAG, "WAPI url = "+oracle.toString()+" ;params = "+params);
            // A body is written only when params is non-null; the writer is flushed and closed
            // before the response is read.
            if(params != null){
                myURLConnection.setDoInput(true);
                myURLConnection.setDoOutput(true);
                OutputStream os = myURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
            }

            InputStream responseInputStream;
            if ("gzip".equalsIgnoreCase(myURLConnection.getContentEncoding()))
                responseInputStream = new GZIPInputStream(myURLConnection.getInputStream());
            else
                responseInputStream = myURLConnection.getInputStream();
            response = convertStreamToString(new BufferedInputStream(responseInputStream));
            // Logs only the part of the URL after the last '/' next to the response text.
            Log.e(TAG, "url = "+oracle.toString().substring(oracle.toString().lastIndexOf("/")+1)+" ;response = "+response);

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, myURLConnection + " Exception: " + e.getMessage());
        }finally {
            // Runs on both success and failure paths, which frees the connection each time.
            if (myURLConnection != null) {
                myURLConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * Reads the stream line by line with the platform's default charset and appends '\n' to each
     * line, so "a\r\nb" becomes "a\nb\n". An empty stream gives "". An IOException during the read
     * is only printed, so any text read before it is still returned, and the stream is closed in
     * every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
