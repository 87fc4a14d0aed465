/*
 * Shows the user's achievements for the current profile course as animated point, gold and silver
 * counters and a list of tappable certificate rows. onCreate binds the views, shows the progress
 * bar and starts getWalletData. WalletsAsyncTask hands its list to processFinishWallet, which
 * stores it and calls getInfo. getInfo sums balances by wallet type and adds one row per
 * certificate wallet through addUserCertificate. Tapping a row opens the certificate through
 * viewUserCertificate, and the back button or Up closes the screen.
 */
package com.nornelin.english;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.async_tasks.WalletsAsyncTask;
import com.nornelin.english.interfaces.WalletAsyncResponse;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AchievementActivity extends AppCompatActivity implements WalletAsyncResponse {
    private WalletsAsyncTask walletsAsyncTask;
    private static final String TAG = AchievementActivity.class.getSimpleName();


    private TextView userName, userEmail, userScore, goldEgg, silverEgg, noCertificateMsg;
    private ImageView userAvatar;
    private LinearLayout userAchi, userCertificate;
    private Button backBtn;
    private ProgressBar aProgressBar;

    SimpleDateFormat simpleDateFormat;
    Calendar cal;

    /**
     * One LayoutParams instance, full width and wrapped height, set on every inflated certificate
     * row.
     */
    LinearLayout.LayoutParams params;
    /**
     * Wallet type names that getInfo compares against each wallet's type ignoring case, so "gold"
     * and "GOLD" both count as gold.
     */
    private static final String GOLD = "Gold";
    private static final String SILVER = "Silver";
    private static final String POINT = "Point";
    private static final String CERTIFICATE = "Certificate";
    private static final String COURSE = "Course";

    /**
     * Replaced as a whole by processFinishWallet and may become null there, which getInfo
     * tolerates.
     */
    private ArrayList<Wallet> wallets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);

        Globals.getGlobalUser();

        cal = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");

        setTitle(R.string.nav_achievement_string);
        // getSupportActionBar returns null when the theme has no action bar; the failure is only
        // logged.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e(TAG +"Exception", e.toString());
        }

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        userAchi = (LinearLayout) findViewById(R.id.userAchi);
        userCertificate = (LinearLayout) findViewById(R.id.userCertificate);
        // The progress bar sits inside the certificate container, so it spins where the rows will
        // appear until getInfo hides it.
        aProgressBar = (ProgressBar) userCertificate.findViewById(R.id.achieve_progress);


        backBtn = (Button) findViewById(R.id.achievement_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        userName = (TextView) findViewById(R.id.user_name);
        userEmail = (TextView) findViewById(R.id.user_email);
        userScore = (TextView) findViewById(R.id.score);
        goldEgg = (TextView) findViewById(R.id.gold_egg);
        silverEgg = (TextView) findViewById(R.id.silver_egg);

        noCertificateMsg = (TextView) findViewById(R.id.no_certificate_mes);
        // While loading only the spinner shows; getInfo reveals the empty-certificate message and
        // addUserCertificate hides it again if a certificate exists.
        noCertificateMsg.setVisibility(View.INVISIBLE);
        aProgressBar.setVisibility(View.VISIBLE);
        wallets = new ArrayList<>();
        getWalletData();
    }

    // The user's wallets of the profile's course, of every type.
    public void getWalletData() {
        // The activity is passed both as context and as the WalletAsyncResponse whose
        // processFinishWallet receives the list.
        walletsAsyncTask = new WalletsAsyncTask(this, this, Globals.checkInternet());
        // The query is the encoded Type and courseId pairs plus userId, with Type empty here; if
        // encoding fails the helper returns "" and the URL becomes "?&userId=...".
        walletsAsyncTask.execute(Util.WALLETS_API + "?" + getParametersInQueryString("") + "&userId=" + Globals.token.getUserId(), null, "get");
    }

    @Override
    public void processFinishWallet(ArrayList<Wallet> output) {
        wallets = output;
        getInfo();
    }

    /**
     * Tallies balances by type in one pass, then animates each counter from zero. Example: Silver
     * 5, Gold 2, Silver 3, Point 120 and one Certificate wallet give silver 8, gold 2, score 120
     * and one certificate row; other types are ignored. A null list leaves all three counters at
     * zero and the no-certificate message showing.
     */
    public void getInfo() {
        // Shown first and hidden by the first added certificate row, so it stays only when no
        // certificate was added.
        noCertificateMsg.setVisibility(View.VISIBLE);
        aProgressBar.setVisibility(View.GONE);
        int gold = 0, silver = 0;
        // score is summed as a long, then cast to int when handed to animateTextView.
        long score = 0;
        if(wallets!= null) {
            for (Wallet wallet : wallets) {
                if (wallet.getType().equalsIgnoreCase(SILVER))
                    silver += wallet.getBalance();
                else if (wallet.getType().equalsIgnoreCase(GOLD))
                    gold += wallet.getBalance();
                else if (wallet.getType().equalsIgnoreCase(POINT))
                    score += wallet.getBalance();
                else if (wallet.getType().equalsIgnoreCase(CERTIFICATE))
                    addUserCertificate(wallet);
            }
        }

        animateTextView(0, (int) score, userScore);
        animateTextView(0, gold, goldEgg);
        animateTextView(0, silver, silverEgg);
    }

    /**
     * Inflates one row with the course name and the formatted modified date and appends it to
     * userCertificate; a null wallet adds nothing. Rows are only appended, never cleared here.
     */
    public void addUserCertificate(final Wallet wallet) {
        if(wallet != null) {
            noCertificateMsg.setVisibility(View.GONE);
            LinearLayout certificateItem = (LinearLayout) getLayoutInflater().inflate(R.layout.certificate_item_layout, null);
            certificateItem.setLayoutParams(params);

            TextView certificateCourseName = (TextView) certificateItem.findViewById(R.id.certificate_name);
            certificateCourseName.setText(Globals.getCourseName(wallet.getCourseId()));

            TextView certificateDate = (TextView) certificateItem.findViewById(R.id.certificate_date);
            // The modified-on string is turned into epoch milliseconds by Util.dateStringToLong
            // and printed as two-digit day, two-digit month and four-digit year.
            certificateDate.setText(getResources().getString(R.string.cert_date) + ": "
                    + simpleDateFormat.format(new Date(Util.dateStringToLong(wallet.getModifiedOn()))));

            certificateItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The certificate wallet's balance is used as the section id of the
                    // certificate to open.
                    viewUserCertificate(wallet.getBalance());
                }
            });

            userCertificate.addView(certificateItem);
        }
    }

    /**
     * Counts the text of target from initialValue to finalValue over 750 ms, writing each animated
     * integer as text; a zero total shows 0 throughout.
     */
    public void animateTextView(int initialValue, int finalValue, final TextView target) {

        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(750);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setText(animation.getAnimatedValue().toString());
            }
        });

        valueAnimator.start();
    }


    /**
     * Encodes the Type and courseId pairs with Util.getPostDataString; on
     * UnsupportedEncodingException it prints the trace and returns an empty string.
     */
    public String getParametersInQueryString(String type) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("Type", type);
        parameters.put("courseId", "" + Globals.profile.getCourseId());
        try {
            return Util.getPostDataString(parameters);
        }catch (UnsupportedEncodingException ueex ){
            ueex.printStackTrace();
        }
        return "";
    }

    public void sortByDate(){

    }

    public void sortByAmount(){

    }

    /**
     * Up closes the activity like the back button and reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holder for a transaction record with plain getters and setters; being a non-static inner
     * class, each instance needs an enclosing AchievementActivity.
     */
    public class Transaction {
        int TransactionId;
        int WalletId;
        int CourseId;
        int Amount;
        int Status;
        int UserId;
        String Type;
        String MetaData;
        String Description;

        String CreatedOn;

        public int getTransactionId() {
            return TransactionId;
        }

        public void setTransactionId(int transactionId) {
            TransactionId = transactionId;
        }

        public int getWalletId() {
            return WalletId;
        }

        public void setWalletId(int walletId) {
            WalletId = walletId;
        }

        public int getCourseId() {
            return CourseId;
        }

        public void setCourseId(int courseId) {
            CourseId = courseId;
        }

        public int getAmount() {
            return Amount;
        }

        public void setAmount(int amount) {
            Amount = amount;
        }

        public int getStatus() {
            return Status;
        }

        public void setStatus(int status) {
            Status = status;
        }

        public int getUserId() {
            return UserId;
        }

        public void setUserId(int userId) {
            UserId = userId;
        }

        public String getMetaData() {
            return MetaData;
        }

        public void setMetaData(String metaData) {
            MetaData = metaData;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public String getType() {
            return Type;
        }

        public void setType(String type) {
            Type = type;
        }

        public String getCreatedOn() {
            return CreatedOn;
        }

        public void setCreatedOn(String createdOn) {
            CreatedOn = createdOn;
        }
    }

    /**
     * Opens the certificate page for the current user and the given section id with ACTION_VIEW,
     * leaving display to whichever app handles the URL.
     */
    private void viewUserCertificate(int balance) {
        String url = Util.CERTIFICATE_URL + "?userId=" + Globals.token.getUserId() + "&sectionId=" + balance;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
