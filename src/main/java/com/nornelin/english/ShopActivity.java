/*
 * Loads the product list once in onCreate and shows it; a tap on a row sends that product to
 * Purchase. The products field is shared between the loader, which replaces it before setting the
 * adapter, and the click listener, which indexes it by row position. isBuying is set when a
 * purchase request leaves and cleared in both of its callbacks. showMessage is the one place that
 * writes the status text and its colour.
 */
package com.nornelin.english;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.Util;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop, started with no extras from the drawer, SectionActivity.goShopActivity and the buy
 * dialog: lists the products of the server and sends a purchase request for the tapped one. There
 * is no billing library here, so a purchase is only what the server answers, shown as its
 * message; nothing on this screen grants a subscription.
 */
public class ShopActivity extends AppCompatActivity {

    private static final String TAG = ShopActivity.class.getSimpleName();

    /**
     * Kept so the callbacks and ProductAdapter can reach the activity as a Context.
     */
    private Activity activity;
    private RequestQueue queue;
    private Gson gson;
    private ListView listView;
    private ProgressBar mProgressBar;
    private TextView messageText;
    // Products use the fields of the Subscription records (ProductId, Sku, Name, PriceAmount...).
    private List<Subscription> products = new ArrayList<>();
    // True while a purchase request is in flight; other taps wait for its answer.
    private boolean isBuying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.nav_shop_string);

        activity = this;
        gson = new Gson();
        queue = Volley.newRequestQueue(this);

        listView = (ListView) findViewById(R.id.shop_list);
        mProgressBar = (ProgressBar) findViewById(R.id.shop_progress);
        messageText = (TextView) findViewById(R.id.shop_message);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while a purchase is in flight is dropped, not queued; the user has to tap
                // again once the answer has come.
                if (!isBuying) {
                    // Row positions match indices in products because the adapter was built on
                    // that same list.
                    Purchase(products.get(position));
                }
            }
        });

        GetProducts();
    }

    public void GetProducts() {
        HashMap<String, String> params = new HashMap<>();
        // This endpoint takes the token under the key "token", unlike the profile endpoint's
        // "tokenId".
        params.put("token", Globals.token.getTokenId());
        params.put("appId", Util.APP_ID);
        String url = Util.encodeUrl(Util.PRODUCTS_API, params);

        GZipRequest request = new GZipRequest(Request.Method.GET, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                mProgressBar.setVisibility(View.GONE);
                List<Subscription> list = null;
                // Gson returns null for an empty body and throws a JsonParseException subtype for
                // JSON that is not a list of products; both cases end in the empty-shop message
                // below.
                try {
                    list = gson.fromJson(response, new TypeToken<List<Subscription>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    Globals.report(e);
                }
                if (list == null || list.isEmpty()) {
                    showMessage("Chưa có sản phẩm nào.", R.color.text_black_54);
                    return;
                }
                // products is replaced before the adapter is set, so taps index the list now
                // shown.
                products = list;
                listView.setAdapter(new ProductAdapter(products));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                String message = Util.getVolleyMessage(error);
                // An empty error text falls back to asking the user to check the network.
                showMessage(message.isEmpty() ? "Kiểm tra kết nối mạng!" : message, R.color.red);
            }
        });
        request.setShouldCache(false);
        queue.add(request);
    }

    // Asks the server to buy the product; its answer, paid or not, is only shown.
    public void Purchase(final Subscription product) {
        // The flag goes up before the request is queued, so a quick second tap is already ignored;
        // the old message is cleared.
        isBuying = true;
        mProgressBar.setVisibility(View.VISIBLE);
        showMessage("", R.color.text_black_54);

        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        // The product is identified by both its id and its sku.
        params.put("productId", String.valueOf(product.getProductId()));
        params.put("sku", product.getSku());
        params.put("appId", Util.APP_ID);
        String url = Util.encodeUrl(Util.PURCHASE_API, params);

        GZipRequest request = new GZipRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                // Cleared first in both callbacks, so taps work again whatever the outcome.
                isBuying = false;
                mProgressBar.setVisibility(View.GONE);
                // Default text, kept when the reply is not a JSON object or has no top-level
                // Message, for example a plain "OK" body.
                String message = "Đã gửi yêu cầu mua " + product.getName() + ".";
                try {
                    JSONObject reply = new JSONObject(response);
                    if (reply.has("Message")) {
                        message = reply.getString("Message");
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is not treated as an error here; the default message
                    // is shown.
                    e.printStackTrace();
                }
                showMessage(message, R.color.web_color);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isBuying = false;
                mProgressBar.setVisibility(View.GONE);
                String message = Util.getVolleyMessage(error);
                showMessage(message.isEmpty() ? "Kiểm tra kết nối mạng!" : message, R.color.red);
            }
        });
        // No caching, so each tap sends a fresh request.
        request.setShouldCache(false);
        queue.add(request);
    }

    private void showMessage(String message, int color) {
        messageText.setText(message);
        // color is a colour resource id, resolved with the activity's resources.
        messageText.setTextColor(getResources().getColor(color));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // One row per product: the name, then the price and description.
    private class ProductAdapter extends ArrayAdapter<Subscription> {

        ProductAdapter(List<Subscription> list) {
            // text1 is the view ArrayAdapter fills with toString; getView then overwrites it with
            // the product name.
            super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Example: a product whose PriceAmount prints as 5, with CurrencyCode "USD" and no
            // description, shows "5 USD" on the second line; with the description "Monthly" it
            // shows "5 USD - Monthly".
            Subscription product = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(product.getName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(product.getPriceAmount() + " "
                    + product.getCurrencyCode() + (product.getDescription() == null ? "" : " - " + product.getDescription()));
            return view;
        }
    }
}
