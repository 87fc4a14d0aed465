package com.nornelin.english.new_async_tasks;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * StringRequest that gunzips the body itself and always sends a gzip Accept-Encoding header.
 */
public class GZipRequest extends StringRequest {

    private String mUrl;
    private Map<String, String> mParams;
    private int mMethod;

    /**
     * Make a request whose gzip-compressed response is returned as a String.
     *
     * @param method HTTP method of the request
     * @param url URL of the request to make
     * @param listener Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public GZipRequest(int method, String url, Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public GZipRequest(String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public GZipRequest(int method, String url, Map<String, String> params,
                       Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        super(method, url, responseListener, errorListener);
        // Only this constructor stores params, URL and method; the others leave them null and 0.
        // getParams hands the params to Volley, which writes them as the body of a POST.
        this.mParams = params;
        this.mUrl = url;
        this.mMethod = method;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    /**
     * Treats every body as gzip; a non-gzip body throws an IOException and becomes a ParseError.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String str = "";
            GZIPInputStream gStream = new GZIPInputStream(
                    new ByteArrayInputStream(response.data));

            // Decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(gStream);
            BufferedReader in = new BufferedReader(reader);

            String read;
            while ((read = in.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined with nothing between them.
                str += read;
            }
            reader.close();
            in.close();
            gStream.close();
            // Cache headers come from the raw response, not from the decompressed text.
            return Response.success(
                    str,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError());
        }
    }

    /**
     * Builds a fresh map rather than adding to super.getHeaders().
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }
}
