/*
 * Blocking HTTP helper: call opens an HttpURLConnection, asks for JSON and gzip, writes the
 * parameters as a UTF-8 body for a POST, reads the reply line by line, unpacking it when the
 * server marks it gzip, and returns it as one string. Any exception, including network failures
 * and HTTP error statuses, is logged and turned into null, so callers cannot tell the causes
 * apart. Because it blocks on the network, it must run off the Android main thread, as LoginTask
 * does from doInBackground.
 */
package com.nornelin.english.new_async_tasks;

import android.util.Log;

import com.nornelin.Util;
import com.nornelin.english.WebApiRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class WebApi {

    private static final String TAG = WebApiRequest.class.getSimpleName();

    public WebApi() {
    }

    /**
     * Returns the body with every line ending in "\n", or null on any exception.
     */
    public String call(String url, String parameters, int method){
        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            // Any method code other than Util.POST_REQUEST sends a GET, and a GET never writes
            // parameters.
            String methodStr = method == Util.POST_REQUEST ? "POST" : "GET";
            urlConnection.setRequestMethod(methodStr);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            // A POST carries the parameters as its UTF-8 body, as WebApiRequest does.
            if (method == Util.POST_REQUEST && parameters != null) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(parameters.getBytes("UTF-8"));
                os.close();
            }
            // For a POST, getOutputStream has already opened the connection, so this call does
            // nothing more; for a GET it opens it here.
            urlConnection.connect();
            try {
                // getInputStream throws for HTTP error statuses, so 4xx and 5xx replies come back
                // as null.
                // gzip is asked for above, so a gzip reply is unpacked here, as WebApiRequest does.
                InputStream body = urlConnection.getInputStream();
                // getContentEncoding returns null when the header is absent, so the test is false
                // and the body is read as sent.
                if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding()))
                    body = new GZIPInputStream(body);
                // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
                BufferedReader in = new BufferedReader(new InputStreamReader(body));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    // Every line, including the last, gains "\n": a reply "a\r\nb" comes back as
                    // "a\nb\n", so callers should trim before comparing.
                    sb.append("\n");
                }
                in.close();
                return sb.toString();
            } finally {
                // Runs even when reading throws; that exception then reaches the outer catch and
                // yields null.
                urlConnection.disconnect();
            }

        }
        catch(Exception e) {
            Log.e("ERROR", e.getMessage(), e);
            return null;
        }
    }

    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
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
