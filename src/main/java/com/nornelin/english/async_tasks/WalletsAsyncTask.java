/*
 * Fetches wallets off the UI thread, parses the reply as a JSON array with one Gson-mapped Wallet
 * per element, and passes the list to WalletAsyncResponse.processFinishWallet on the UI thread.
 * params are the URL, the body and the method name, in that order; "post" in any letter case sends
 * POST, and anything else sends GET.
 */
package com.nornelin.english.async_tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Wallet;
import com.nornelin.english.WebApiRequest;
import com.nornelin.english.interfaces.WalletAsyncResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WalletsAsyncTask extends AsyncTask<String,Void,ArrayList<Wallet>> {
    private WalletAsyncResponse asyncResponse = null;
    private Activity parentActivity;
    private String TAG = "WalletsAsyncTask: ";
    private boolean isConnected = false;
    public WalletsAsyncTask(Activity contex, WalletAsyncResponse asyncResponse, boolean isConnected)
    {
        this.parentActivity = contex;
        this.asyncResponse = asyncResponse;
        this.isConnected = isConnected;
    }
    @Override
    protected ArrayList<Wallet> doInBackground(String... params) {
        WebApiRequest web = new WebApiRequest();
        // 2 = POST, 1 = GET
        String data = web.makeServiceCall(params[0], params[1], params[2].equalsIgnoreCase("post") ? Util.POST_REQUEST : Util.GET_REQUEST);
        Gson gson = new Gson();
        // Created before parsing, so elements read before a JSONException are still returned.
        ArrayList<Wallet> wallets = new ArrayList<>();
        if(data!=null)
        {
            JSONArray array;
            try {
                // The whole raw reply is written to the log at error level before parsing.
                Log.e(TAG, data);
                // Text that is not a JSON array throws here, before any element is added, so the
                // result is an empty list.
                array = new JSONArray(data);
                for (int i =0;i<array.length();i++)
                {
                    Wallet wallet = gson.fromJson(array.get(i).toString(), Wallet.class);
                    wallets.add(wallet);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
            // Any non-null reply returns a list, possibly empty; only a null reply reaches the
            // null return below.
            return wallets;
        }

        return null;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
    @Override
    protected void onPostExecute(ArrayList<Wallet> wallets) {
        super.onPostExecute(wallets);
        // Runs on the UI thread; null means no reply, and an empty list means an empty or
        // unreadable one.
        asyncResponse.processFinishWallet(wallets);
    }
}
