/*
 * Shows the signed-in user's profile, course subscriptions, points and certificates. onCreate
 * checks the token and then fetches subscriptions. Rendering the subscriptions starts the wallet
 * fetch. Rendering the wallets splits them into points and certificates, then reveals the scroll
 * view and hides the spinner. Each response body is saved to a JSON file, which is read back when
 * the device is offline or the server returns an empty body. Rows are inflated and appended to
 * three LinearLayouts that share one LayoutParams object.
 */
package com.nornelin.english;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.SubscriptionAsyncTask;
import com.nornelin.english.async_tasks.WalletsAsyncTask;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyAchievementActivity extends AppCompatActivity {
    private MyAchievementActivity activity;
    private RequestQueue queue;
    static final String TAG = MyAchievementActivity.class.getSimpleName();
    private LinearLayout subList;
    private LinearLayout pointList;
    private LinearLayout cerList;

    private LinearLayout subscriptionView;
    private LinearLayout pointView;
    private LinearLayout certificateView;

    /**
     * subscriptions and wallets are replaced whole by Gson results, while points and certificates
     * are rebuilt from wallets on each showAchievement call.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    private ArrayList<Wallet> wallets = new ArrayList<>();
    private ArrayList<Wallet> points = new ArrayList<>();
    private ArrayList<Wallet> certificates = new ArrayList<>();
    Calendar cal;
    SimpleDateFormat simpleDateFormat;
    private Gson gson = new Gson();
    /**
     * One params object is shared by every inflated row, because rows are inflated with a null
     * parent and so lose the layout params of their XML root.
     */
    private RelativeLayout.LayoutParams params;
    private ImageView mAvatar;
    private TextView certificateNumber;
    private TextView mName, subscriptionNumber;
    private ProgressBar mLoading;
    private ScrollView mScrollView;
    private RelativeLayout viewAllCertificate;
    private RelativeLayout viewAllSubscription;
    private WalletsAsyncTask walletsAsyncTask;
    private SubscriptionAsyncTask subscriptionAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_achievement);
        queue = Volley.newRequestQueue(this);
        activity = this;
        cal = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // getSupportActionBar returns null when the theme has no action bar, so these calls are
        // guarded; a failure is only logged and the screen still loads.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
            getSupportActionBar().setHomeButtonEnabled(true);
            setTitle(R.string.achievement_title_string);
            getSupportActionBar().setElevation(0);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
        mAvatar = (ImageView) findViewById(R.id.mAvatar);
        mName = (TextView) findViewById(R.id.mName);
        viewAllCertificate = (RelativeLayout) findViewById(R.id.viewAllCertificate);
        viewAllSubscription = (RelativeLayout) findViewById(R.id.viewAllSubscription);

        viewAllSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll only happens when there is content. It is posted with a 250 ms delay
                // so it runs after the current click handling and layout pass. The certificate
                // listener below does the same but scrolls to the bottom.
                if (subscriptions.size() > 0)
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    }, 250);
            }
        });

        viewAllCertificate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (certificates.size() > 0)
                    mScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 250);
            }
        });

        certificateNumber = (TextView) findViewById(R.id.certificateNumber);
        subscriptionNumber = (TextView) findViewById(R.id.subscriptionNumber);

        subscriptionView = (LinearLayout) findViewById(R.id.subscriptionView);
        pointView = (LinearLayout) findViewById(R.id.pointView);
        certificateView = (LinearLayout) findViewById(R.id.certificateView);

        subList = (LinearLayout) findViewById(R.id.subList);
        pointList = (LinearLayout) findViewById(R.id.pointList);
        cerList = (LinearLayout) findViewById(R.id.cerList);
        mLoading = (ProgressBar) findViewById(R.id.mLoading);
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        // Stays hidden until showAchievement has filled all three sections, so the user never sees
        // half-built lists.
        mScrollView.setVisibility(View.INVISIBLE);
        mName.setText(Globals.profile.getName());
        // A null avatar URL becomes an empty string, so Glide falls back to the ic_user error
        // image instead of receiving null.
        Glide.with(this).load(Globals.profile.getAvatarUrl() != null ? Globals.profile.getAvatarUrl() : "")
                .placeholder(R.drawable.ic_user).error(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().into(mAvatar);
        // With an expired token nothing is fetched: the stored user is cleared and the app goes to
        // FirstActivity.
        if (!Globals.tokenIsExpired()) {
            GetSubscriptionData();
        } else {
            Globals.resetUser();
            goFirstActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops this screen's queue threads, which would otherwise outlive every visit.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void goFirstActivity() {
        Intent myIntent = new Intent(MyAchievementActivity.this, FirstActivity.class);
        MyAchievementActivity.this.startActivity(myIntent);
        MyAchievementActivity.this.finish();
    }

    private void showSubscription() {
        // Sorting is skipped for fewer than two items. Otherwise the latest expiry comes first.
        if (subscriptions.size() > 1)
            sortByExpiryDate(subscriptions);
        for (Subscription sub : subscriptions) {
            if (sub != null)
                addSubscriptionView(sub);
        }
        // An empty list gets a placeholder row, and the counter shows 0.
        if (subscriptions.size() <= 0)
            addEmptyView("Bạn chưa đăng ký khóa học nào.", subList);
        subscriptionNumber.setText("" + subscriptions.size());
        // The wallet request starts only after subscriptions are rendered, so the two requests run
        // one after the other rather than in parallel.
        GetWalletData();
    }

    private void showAchievement() {
        points = new ArrayList<>();
        certificates = new ArrayList<>();
        // Only wallets with status 1 are kept. The type is matched without regard to case, and any
        // type other than point or certificate is dropped.
        for (Wallet w : wallets) {
            if (w.getStatus() == 1) {
                if (w.getType().equalsIgnoreCase("point"))
                    points.add(w);
                if (w.getType().equalsIgnoreCase("certificate"))
                    certificates.add(w);
            }
        }
        if(points.size() > 1)
            sortByCourseId(points);
        if (points.size() <= 0)
            addEmptyView("Bạn chưa đạt được thành tích nào.", pointList);
        for (Wallet w : points) {
            addPointView(w);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointView.setVisibility(View.VISIBLE);
            }
        });
        if(certificates.size() > 1)
            sortByCourseId(certificates);
        if (certificates.size() <= 0)
            addEmptyView("Bạn chưa đạt được chứng chỉ nào.", cerList);
        for (Wallet w : certificates) {
            addCertificateView(w);
        }

        certificateNumber.setText("" + certificates.size());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                certificateView.setVisibility(View.VISIBLE);
            }
        });
        // This is the last step of the load chain. It reveals the content and hides the spinner
        // that has shown since onCreate.
        mScrollView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.INVISIBLE);
    }

    private void addEmptyView(String emptyString, LinearLayout view) {
        // The row is inflated with a null root, so the shared params are set explicitly before it
        // is added to the target list.
        RelativeLayout mLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.empty_item_layout, null);
        mLayout.setLayoutParams(params);
        TextView emptyText = (TextView) mLayout.findViewById(R.id.empty_text);
        emptyText.setText(emptyString);
        view.addView(mLayout);
    }

    private void addSubscriptionView(Subscription sub) {
        if (sub != null) {
            RelativeLayout mLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.subscription_item_layout, null);
            mLayout.setLayoutParams(params);
            TextView subName = (TextView) mLayout.findViewById(R.id.subName);
            TextView subTime = (TextView) mLayout.findViewById(R.id.subTime);
            // A subscription counts as expired once the current time passes its expiry in
            // milliseconds. Its texts are then drawn at 0.5 alpha and its icon at 0.25.
            if (System.currentTimeMillis() > Util.dateStringToLong(sub.getExpiryDate())) {
                subName.setAlpha(0.5f);
                subTime.setAlpha(0.5f);
                ImageView subIcon = (ImageView) mLayout.findViewById(R.id.subIcon);
                subIcon.setAlpha(0.25f);
            }
            subName.setText(sub.getName());
            subTime.setText("Bắt đầu " + simpleDateFormat.format(new Date(Util.dateStringToLong(sub.getStartDate()))) +
                    " hết hạn vào " + simpleDateFormat.format(new Date(Util.dateStringToLong(sub.getExpiryDate()))));
            subList.addView(mLayout);
        }
    }

    private void addPointView(final Wallet w) {
        if (w != null) {
            RelativeLayout mLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.point_item_layout, null);
            mLayout.setLayoutParams(params);
            TextView pointName = (TextView) mLayout.findViewById(R.id.pointName);
            TextView pointValue = (TextView) mLayout.findViewById(R.id.pointValue);
            ImageView pointIcon = (ImageView) mLayout.findViewById(R.id.pointIcon);
            // Only course ids 1, 3, 7 and 9 map to the four icons. Any other id keeps the icon set
            // in the row layout.
            switch (w.getCourseId()) {
                case 1:
                    pointIcon.setImageDrawable(getResources().getDrawable(R.drawable.english1));
                    break;
                case 3:
                    pointIcon.setImageDrawable(getResources().getDrawable(R.drawable.english2));
                    break;
                case 7:
                    pointIcon.setImageDrawable(getResources().getDrawable(R.drawable.english3));
                    break;
                case 9:
                    pointIcon.setImageDrawable(getResources().getDrawable(R.drawable.english4));
                    break;
                default:
                    break;
            }
            pointName.setText(w.getMetaData());
            pointValue.setText("Đạt được " + w.getBalance() + " điểm");
            pointList.addView(mLayout);
        }
    }

    private void addCertificateView(final Wallet w) {
        if (w != null) {
            RelativeLayout mLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.certificate_item_new_layout, null);
            mLayout.setLayoutParams(params);
            TextView cerName = (TextView) mLayout.findViewById(R.id.cerName);
            cerName.setText(w.getMetaData());
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wallet's balance is passed as the section id, so a certificate wallet
                    // with balance 12 opens its page with sectionId=12.
                    viewUserCertificate(w.getBalance());
                }
            });
            cerList.addView(mLayout);
        }
    }

    private void viewUserCertificate(int sectionId) {
        // The user id and section id are appended as query parameters, and the URL is handed to
        // whatever app handles ACTION_VIEW.
        String url = Util.CERTIFICATE_URL + "?userId=" + Globals.token.getUserId() + "&sectionId=" + sectionId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void sortByCourseId(ArrayList<Wallet> waList) {
        // Sorts by ascending course id, so course ids 7, 1, 3 become 1, 3, 7. Equal ids compare as
        // 0, which keeps their order because Collections.sort is stable.
        Collections.sort(waList, new Comparator<Wallet>() {
            @Override
            public int compare(Wallet o1, Wallet o2) {
                if (o1.getCourseId() < o2.getCourseId())
                    return -1;
                return o1.getCourseId() == o2.getCourseId() ? 0 : 1;
            }
        });
    }

    public void sortByExpiryDate(ArrayList<Subscription> waList) {
        // Sorts by descending expiry. For expiries A=100 and B=300, compare(A, B) finds 100 > 300
        // false and the values unequal, so it returns 1 and the order becomes B, A.
        Collections.sort(waList, new Comparator<Subscription>() {
            @Override
            public int compare(Subscription o1, Subscription o2) {
                if (Util.dateStringToLong(o1.getExpiryDate()) > Util.dateStringToLong(o2.getExpiryDate()))
                    return -1;
                return Util.dateStringToLong(o1.getExpiryDate()) == Util.dateStringToLong(o2.getExpiryDate()) ? 0 : 1;
            }
        });
    }

    public void GetSubscriptionData() {
        // This local map hides the params field; it holds only the query values for the request.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        String endPoint = Util.SUBSCRIPTIONS_API;
        String newApi = Util.encodeUrl(endPoint, params);
        GZipRequest gZipRequest = new GZipRequest(Request.Method.GET, newApi, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        // A non-empty body is saved to english_sub.json before parsing, so a later
                        // offline visit can show it. An empty body falls back to that saved copy
                        // instead.
                        if (response != null && !response.isEmpty()) {
                            MyJSON.saveData(activity, response, "english_sub.json");
                            subscriptions = gson.fromJson(response, new TypeToken<List<Subscription>>() {
                            }.getType());
                        } else {
                            getSubscriptionLocal();
                        }
                        showSubscription();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request only a toast is shown, and neither showSubscription nor the
                // wallet request is reached from this path.
                Util.toastVolleyMessage(error, activity);
            }
        });
        // Volley's own cache is turned off; the saved JSON file is the only fallback.
        gZipRequest.setShouldCache(false);
        // When offline, the saved copy is loaded and rendered right away on this thread.
        if(Globals.checkInternet())
            queue.add(gZipRequest);
        else {
            getSubscriptionLocal();
            showSubscription();
        }
    }

    public void getSubscriptionLocal() {
        String cached = MyJSON.getData(activity, "english_sub.json");
        // A missing or empty file leaves subscriptions as it was, which is the empty list set at
        // construction on a first load.
        if (cached != null && !cached.isEmpty()) {
            subscriptions = gson.fromJson(cached, new TypeToken<List<Subscription>>() {
            }.getType());
        }
    }

    public void GetWalletData() {
        HashMap<String, String> params = new HashMap<>();
        // The request sends the user id, a fixed course type and a fixed app id, each added as a
        // query parameter.
        params.put("userId", "" + Globals.token.getUserId());
        params.put("courseType", "English");
        params.put("appId", "com.nornelin.english");
        String endPoint = Util.WALLETS_API;
        String newApi = Util.encodeUrl(endPoint, params);
        GZipRequest gZipRequest = new GZipRequest(Request.Method.GET, newApi, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        // Mirrors the subscription handling: a non-empty body is saved to
                        // english_wallet.json and parsed, and an empty body falls back to that
                        // file.
                        if (response != null && !response.isEmpty()) {
                            MyJSON.saveData(activity, response, "english_wallet.json");
                            wallets = gson.fromJson(response, new TypeToken<List<Wallet>>() {
                            }.getType());
                        } else {
                            getWalletLocal();
                        }
                        showAchievement();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed wallet request only shows a toast, so showAchievement is not called
                // from here.
                Util.toastVolleyMessage(error, activity);
            }
        });
        gZipRequest.setShouldCache(false);
        if(Globals.checkInternet())
            queue.add(gZipRequest);
        else {
            getWalletLocal();
            showAchievement();
        }
    }

    public void getWalletLocal() {
        String cached = MyJSON.getData(activity, "english_wallet.json");
        // Without a usable cached file, wallets keeps its current value.
        if (cached != null && !cached.isEmpty()) {
            wallets = gson.fromJson(cached, new TypeToken<List<Wallet>>() {
            }.getType());
        }
    }
}
