/*
 * Static helpers for the learning app. The class builds its endpoint URLs from three host
 * settings. It rewrites media links so that a file already unzipped under the app's files
 * directory is used instead of the remote copy, and it wraps lesson HTML with styles and scripts.
 * Other helpers turn Volley errors into messages, load images with Glide, and play audio. Lesson
 * text flows changedHeaderHtml → readImageUrl → readAudioUrl → checkFileIsLocal → convertURL. The
 * static mediaPlayer and audioStreamWorkerTask are shared by every play method and stopAudio, so
 * each new sound resets the same player and cuts off the one before.
 */
package com.nornelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nornelin.english.Globals;
import com.nornelin.english.R;
import com.nornelin.english.TopToast;
import com.nornelin.english.async_tasks.AudioStreamWorkerTask;
import com.nornelin.english.interfaces.OnCacheCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except isSDCardPresent and getAllViews, which need an instance.
 */
public class Util {

    public static final int GET_REQUEST = 1;
    public static final int POST_REQUEST = 2;

    // The three hosts come from the settings nornelin.api, nornelin.site and nornelin.media; the
    // defaults are the hosts the app was written for.
    private static final String SITE = System.getProperty("nornelin.site", "https://learnsite.example");

    /**
     * Prefix that convertURL and convertOneURL put before "/data/" paths. The field is public and
     * mutable, so changing it at runtime affects every later conversion, but not the final URL
     * constants, which are built from SITE and CDN_DOMAIN.
     */
    public static String rootURL = System.getProperty("nornelin.media", "https://i.mediasite.example");

    public static final String UPDATE_TIME_FILE = "english_zip_info";
    public static final String NOTIFY_FILE = "nornelin_notify";
    public static final String PROFILE_FILE = "english_profile";
    public static final String USER_INFO_FILE = "english_user_info";
    public static final String SUBSCRIPTION_FILE = "english_sub";
    public static final String WALLET_FILE = "english_wallet";
    public static final String USER_COURSES_FILE = "english_user_courses";
    public static final String USER_ACHIEVEMENT_FILE = "english_achieve";
    public static final String SECTION_DATA_FILE = "my_section_data";
    public static final String VIDEOLIST_DATA_FILE = "my_videos_data";
    public static final String TOKEN_STRING_DATA_FILE = "my_english_token";

    /**
     * The one player shared by playAudio, both asset-sound methods and stopAudio. It is created
     * lazily by whichever runs first and is reused afterwards, so only one sound plays at a time.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * The single pending download. playAudio cancels and replaces it, and stopAudio cancels and
     * clears it.
     */
    public static AudioStreamWorkerTask audioStreamWorkerTask;

    //URL
    public static final String VERIFY_ORDER_ITEM_API_URL = SITE + "/hoc/shop/verifyorderitem";
    public static final String PURCHASE_API_URL = SITE + "/hoc/shop/purchase";
    public static final String GET_SUPSCRIPTION_API = SITE + "/hoc/shop/GetSubscriptions";
    public static final String PRIVACY_URL = SITE + "/support/privacy";
    public static final String TERM_URL = SITE + "/support/terms";

    /**
     * Opened by the verify button of the dialog in toastVolleyMessage.
     */
    public static final String RECOVERY_URL = SITE + "/account/recovery";

    //Thời gian màn hình trễ đến fragment tiếp theo
    public static final int DELAY_TO_NEXT_FRAG = 250;

    /**
     * getCorrectMessages picks from this array with a bound taken from its length, so entries can
     * be added or removed without other changes.
     */
    public static final String[] correctMessages = {"Chính xác",
                                                    "Chúc mừng",
                                                    "Well done",
                                                    "Awesome",
                                                    "Congratulation",
                                                    "Quá đỉnh",
                                                    "Excellent",
                                                    "Chuẩn không cần chỉnh"};

    public static final String[] wrongMessages = {"Không chính xác",
                                                  "Sai rồi",
                                                  "Buồn quá",
                                                  "Cần cố gắng thêm"};
    /**
     * Drawable ids picked by getCorrectIcon. The message and icon arrays are chosen independently,
     * so their lengths need not match.
     */
    public static final int[] correctIcon = {R.drawable.smile1,
                                             R.drawable.smile2,
                                             R.drawable.smile3,
                                             R.drawable.smile4,
                                             R.drawable.smile5};
    public static final int[] wrongIcon = {R.drawable.cry1,
                                           R.drawable.cry2,
                                           R.drawable.cry3,
                                           R.drawable.cry4};

    public static String convertURL(String str) {
        if (str != null) {
            str = str.replaceAll("http://wa.learnsite.example", "").replaceAll("https://wa.learnsite.example", "");
            if (str.startsWith("http")) {
                return str;
            }
            return str.replaceAll("/data/", rootURL + "/data/");
        }
        return "";
    }

    /**
     * The endpoints from here down to GET_OFFLINE_MEDIA_API are built on the site host. Those
     * derived from CDN_DOMAIN below use the API host.
     */
    public static final String GET_USERINFO_API = SITE + "/hoc/course/getuserinfo";
    public static final String GET_TRANSACTION_API_URL = SITE + "/hoc/course/gettransactions";
    public static final String GET_USER_COURSES_API_URL = SITE + "/hoc/course/getusercourses";
    public static final String GET_WALLET_API_URL = SITE + "/hoc/course/getwallets";
    public static final String GET_PROFILE_API_URL = SITE + "/hoc/course/getprofile";
    public static final String POST_AVATAR_API_URL = SITE + "/account/postavatar";
    public static final String SAVE_PROFILE_API_URL = SITE + "/hoc/course/saveprofile";
    public static final String SECTION_API_URL = SITE + "/hoc/course/getsections";
    public static final String GET_COMMENT_API_URL = SITE + "/hoc/course/getcomments";
    public static final String SAVE_COMMENT_API_URL = SITE + "/hoc/course/savecomment";
    public static final String GET_ACCESS_TOKEN_API_URL = SITE + "/hoc/course/GetAccessTokenForOAuth";
    public static final String LOGOUT_WITH_TOKEN_API_URL = SITE + "/hoc/course/logout";
    public static final String SAVE_USER_COURSE_API_URL = SITE + "/hoc/course/saveusercourse";
    public static final String CERTIFICATE_URL = SITE + "/hoc/course/certificate";
    public static final String GET_OFFLINE_MEDIA_INFO_API = SITE + "/hoc/offline/GetOfflineMediaInfo";
    public static final String GET_OFFLINE_MEDIA_API = SITE + "/hoc/offline/GetOfflineMedia";

    ///////////// Facebook////////////
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_SEC_KEY = "YOUR_FACEBOOK_SECRET";
    public static final String FACEBOOK = "Facebook";
    public static final String GOOGLE = "Google";

    /**
     * Sent with APP_SEC_KEY by getLogoutParams and built into the USERINFO query.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SEC_KEY = "YOUR_APP_SECRET";

    /**
     * Read once when the class is initialised. Every constant below is a static final built from
     * it, so setting the property after Util loads changes none of them.
     */
    public static final String CDN_DOMAIN = System.getProperty("nornelin.api", "https://apis.learnsite.example/v2");
    public static final String CREATE_TOKEN_API = CDN_DOMAIN + "/account/token";
    public static final String SIGNUP_API = CDN_DOMAIN + "/account/signup";
    public static final String LOGIN_API = CDN_DOMAIN + "/account/login";
    public static final String OAUTH_LOGIN_API = CDN_DOMAIN + "/account/oauth/login";
    public static final String LOGOUT_API = CDN_DOMAIN + "/account/logout";
    public static final String TOKEN_INFO_API = CDN_DOMAIN + "/account/token";
    public static final String PROFILE_API = CDN_DOMAIN + "/account/profile";
    public static final String PASSWORD_API = CDN_DOMAIN + "/account/password";
    /**
     * This URL already carries a query. encodeUrl always opens its first parameter with "?", so it
     * only fits bases that have no query yet.
     */
    public static final String USERINFO = CDN_DOMAIN + "/courses/userinfo?appId=" + APP_ID;
    public static final String SUBSCRIPTIONS_API = CDN_DOMAIN + "/courses/shop/subscriptions";
    public static final String WALLETS_API = CDN_DOMAIN + "/courses/wallets";
    public static final String TRANSACTIONS_API = CDN_DOMAIN + "/courses/wallet/transactions";
    public static final String USERCOURSES_API = CDN_DOMAIN + "/courses/usercourses";
    public static final String PRODUCTS_API = CDN_DOMAIN + "/courses/shop/products";
    public static final String PRODUCT_API = CDN_DOMAIN + "/courses/shop/product";
    public static final String VERIFYCODE_API = CDN_DOMAIN + "/courses/shop/verifycode";
    public static final String PURCHASE_API = CDN_DOMAIN + "/courses/shop/purchase";
    public static final String RATE_API = CDN_DOMAIN + "/courses/rating";
    public static final String SECTIONS_API = CDN_DOMAIN + "/courses/sections";
    public static final String USERCOURSE_API = CDN_DOMAIN + "/courses/usercourse";
    public static final String JSON_EXT = ".json";
    //////////// Google ///////////////
    public static final String GOOGLE_APP_ID = "YOUR_GOOGLE_APP_ID";
    public static final String GOOGLE_SEC_KEY = "YOUR_GOOGLE_SECRET";
    /////////// META //////////////////////
    public static final String META_PROVIDER = "Meta";
    /////////// SMS///////////////
    public static final String EMAIL = "email";
    public static final String SMS = "sms";

    /**
     * Values of the response's "Error" field that make toastVolleyMessage show the verification
     * dialog instead of a toast.
     */
    public static final String SMS_ERROR = "MobileNotVerified";
    public static final String EMAIL_ERROR = "EmailNotVerified";

    //  Bundle
    public static final String baseURL = "file:///android_asset/";
    public static final String localURL = "";
    public static final String testString = "<p style=\"text-align: center;\">[We] are friends</p>";

    //  JS, CSS, Linh Tinh
    public static final String themes = "<link rel=\"stylesheet\" href=\"theme.css\" />";
    /**
     * changedHeaderHtml puts these tags into the page. Their paths are relative, so they resolve
     * only when the page is loaded with a base URL under which these files exist.
     */
    public static final String bootstrap = "<link rel=\"stylesheet\" href=\"bootstrap.min.css\" />";
    public static final String myCss = "<link rel=\"stylesheet\" href=\"myCss.css\" />";
    public static final String soundJs = "<script src=\"scripts/soundmanager2.min.js\" type=\"text/javascript\"></script>";
    public static final String playerJs = "<script src=\"scripts/inlineplayer.js\" type=\"text/javascript\"></script>";
    public static final String englishJs = "<script src=\"scripts/english.js\" type=\"text/javascript\"></script>";

    //  Hiển thị thông báo lỗi từ phản hồi Volley
    public static void toastVolleyMessage(VolleyError error, Activity activity) {
        // Shows nothing when the error has no response body, as for a timeout or no network. A
        // body that is not JSON is only logged. Something is shown only when the JSON has an
        // "Error" field. In that case "Message", or a fixed fallback text, goes into a TopToast,
        // except for the two verification errors, which open a dialog.
        String json;
        NetworkResponse response = error.networkResponse;

        if (response != null && response.data != null) {
            // new String(byte[]) decodes the body with the platform default charset.
            json = new String(response.data);
            Log.e("toastVolleyMessage", json);

            try {
                JSONObject jsonObject = new JSONObject(json);
                String message = "Xảy ra lỗi, vui lòng thử lại.";

                if (jsonObject.has("Message")) {
                    message = jsonObject.getString("Message");
                }

                // A body with "Message" but no "Error" shows nothing at all.
                if (jsonObject.has("Error")) {
                    String errMessage = jsonObject.getString("Error");

                    if (errMessage.equals(Util.SMS_ERROR) || errMessage.equals(Util.EMAIL_ERROR)) {
                        // The positive button opens RECOVERY_URL through Globals.openUrl. The
                        // negative button has no listener and only dismisses.
                        new AlertDialog.Builder(activity)
                                .setTitle("Thông báo")
                                .setMessage("Bạn chưa xác minh số điện thoại hoặc email.")
                                .setPositiveButton("XÁC MINH", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals.openUrl(Util.RECOVERY_URL);
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null).show();
                    } else {
                        new TopToast(activity).show(message);
                    }
                }

            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
    }

    //  Lấy thông báo lỗi từ phản hồi Volley
    public static String getVolleyMessage(VolleyError error) {
        // Returns "" when there is no body or the body is not JSON. When the JSON lacks "Message",
        // the fixed fallback text is returned. It logs under the same tag as toastVolleyMessage.
        String json;
        NetworkResponse response = error.networkResponse;
        String message = "";

        if (response != null && response.data != null) {
            json = new String(response.data);
            Log.e("toastVolleyMessage", json);

            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has("Message")) {
                    message = jsonObject.getString("Message");
                } else {
                    message = "Xảy ra lỗi, vui lòng thử lại.";
                }

            } catch (JSONException e) {
                Log.e("toastVolleyMessage", "onErrorResponse JSONException");
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Always 100 entries, from the current year downwards. If the year is Y, index 0 is "Y" and
     * index 99 is "Y-99".
     */
    public static String[] getYears() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        String[] years = new String[100];

        for (int i = 0; i < 100; i++) {
            years[i] = (currentYear - i) + "";
        }
        return years;
    }

    /**
     * True only for MEDIA_MOUNTED, so storage mounted read-only counts as absent.
     */
    public boolean isSDCardPresent() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A value containing "Date" is read by dateStringToLong. If that value has no parentheses, the
     * result is the time of that call, which is later than currentCal, so the check fails. Any
     * other value is parsed as a local date-time without a zone.
     */
    public static boolean checkBirthdayValid(String birthday) {
        Calendar currentCal = Calendar.getInstance();
        Calendar birthdayCal = Calendar.getInstance();
        if (birthday != null && birthday != "" && birthday != "null") {
            if (birthday.contains("Date")) {
                birthdayCal.setTimeInMillis(Util.dateStringToLong(birthday));
            } else {
                // The pattern uses the default zone. parse(String) stops after the seconds, so
                // trailing fractions or zone text are ignored.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    birthdayCal.setTimeInMillis(dateFormat.parse(birthday).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e("Util", currentCal.getTimeInMillis() + " ?? " + birthdayCal.getTimeInMillis());
        // True when the birthday is earlier than now; a missing or unreadable one stays at the
        // later "now" of birthdayCal and fails.
        return currentCal.after(birthdayCal);
    }

    /**
     * "/Date(1500000000000)/" takes the digits between the first "(" and the first ")", giving
     * 1500000000000. A suffix such as "+0700" inside the parentheses makes Long.valueOf throw
     * NumberFormatException, which is not caught here. A null, empty or unparseable value, or a
     * "Date" value without parentheses, yields the current time.
     */
    public static long dateStringToLong(String data) {
        if (data != null && data.contains("Date")) {
            int start = data.indexOf("(");
            int end = data.indexOf(")");

            if (start > 0 && end > 0) {
                return Long.valueOf(data.substring(start + 1, end));
            } else {
                return System.currentTimeMillis();
            }
        } else {
            if (data != null && data.length() > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    return dateFormat.parse(data).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                return System.currentTimeMillis();
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Same stripping as convertURL, but without the early return for absolute URLs. Every "/data/"
     * left in the text gets the rootURL prefix, whatever host comes before it.
     */
    public static String convertOneURL(String str) {
        if (str != null) {
            str =
                    str.replaceAll("http://wa.learnsite.example", "").replaceAll("https://wa.learnsite.example", "");
            return str.replaceAll("/data/", rootURL + "/data/");
        }
        return "";
    }

    /**
     * Makes the list tall enough to show every row. The height is the sum of the measured row
     * heights plus one divider between each pair of rows: 3 rows of 100 px with 2 px dividers give
     * 304. With an empty adapter the height becomes the negative of the divider height. The list
     * must already have layout params.
     */
    public static void getListViewSize(ListView myListView) {
        ListAdapter adapter = myListView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each call passes no convertView, so a new row view is built for every position, and
            // the cost grows with the row count.
            View listItem = adapter.getView(i, null, myListView);
            // A MeasureSpec of 0 is UNSPECIFIED with size 0, so each row reports its natural size
            // rather than a size bounded by the list's width.
            listItem.measure(0, 0);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (adapter.getCount() - 1));

        myListView.setLayoutParams(params);
        Log.i("height of listItem:", String.valueOf(totalHeight));
    }

    /**
     * A new Random on each call gives an index in [0, length).
     */
    public static String getCorrectMessages() {
        int rnd = new Random().nextInt(correctMessages.length);
        return correctMessages[rnd];
    }

    public static String getWrongMessages() {
        int rnd = new Random().nextInt(wrongMessages.length);
        return wrongMessages[rnd];
    }

    //  Hàm tải và phát file âm thanh
    public static void playAudio(String audioURL, Context context,
                                 MediaPlayer.OnCompletionListener onCompletionListener,
                                 MediaPlayer.OnErrorListener onErrorListener) {
        // A null, empty or literal "null" URL returns at once and leaves current playback and any
        // pending download untouched. Otherwise the URL is resolved to a local path where
        // possible. The earlier task is cancelled so only the latest request plays, and a new
        // AudioStreamWorkerTask hands the result back through OnCacheCallback.
        if (audioURL == null || audioURL.isEmpty() || audioURL.equalsIgnoreCase("null")) {
            return;
        }

        String audio = Util.checkFileIsLocal(audioURL);
        if (audioStreamWorkerTask != null) {
            audioStreamWorkerTask.cancel(true);
            audioStreamWorkerTask = null;
        }

        audioStreamWorkerTask = new AudioStreamWorkerTask(context, new OnCacheCallback() {
            @Override
            public void onSuccess(FileInputStream fileInputStream) {
                if (fileInputStream != null) {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    try {
                        // reset() lets the shared player, which may be playing or in an error
                        // state, accept a new source. prepare() is synchronous and blocks the
                        // thread that delivers onSuccess until the player is ready.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(fileInputStream.getFD());
                        mediaPlayer.prepare();
                        mediaPlayer.setVolume(1, 1);
                        mediaPlayer.setLooping(false);
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        // The listeners are replaced on every playAudio call, so the latest
                        // caller's callbacks are the ones that fire.
                        mediaPlayer.setOnCompletionListener(onCompletionListener);
                        mediaPlayer.setOnErrorListener(onErrorListener);
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        // Once setDataSource returns, the player holds its own reference to the
                        // descriptor, so the stream is closed here, also after a failure.
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.e(getClass().getSimpleName() + ".MediaPlayer", "fileDescriptor is not valid");
                }
            }

            @Override
            public void onError() {
                // stopAudio also clears audioStreamWorkerTask, which is the task reporting this
                // error.
                stopAudio();
                Log.e(getClass().getSimpleName() + ".MediaPlayer", "Can't play audio file");
            }
        });

        audioStreamWorkerTask.execute(audio);
    }

    //  Hàm phát âm thanh khi người dùng đúng hay sai
    public static void playAudioAssets(Activity context, boolean correct) throws IOException {

        // openFd throws for an asset stored compressed. That IOException, and one from afd.close,
        // reach the caller.
        AssetFileDescriptor afd = context.getAssets()
                .openFd(correct ? "sounds/right.mp3" : "sounds/wrong.mp3");

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            // The descriptor refers to the whole package file, so the offset and length select
            // just this asset within it.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            afd.close();
        }
    }

    //  Hàm phát âm thanh khi người dùng đúng hay sai trong Checkpoint
    public static void playAudioAssetsCheckPoint(Activity context, boolean correct) throws IOException {
        // Same flow as playAudioAssets, with a different pair of sound files.
        AssetFileDescriptor afd = context.getAssets()
                .openFd(correct ? "sounds/correct.mp3" : "sounds/wrong_1.mp3");

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1, 1);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            afd.close();
        }
    }

    /**
     * Any exception is caught, including IllegalStateException from stop() in a state where stop
     * is not allowed. The player is neither reset nor released, so the next play method starts
     * with reset().
     */
    public static void stopAudio() {
        try {
            // A pending download is cancelled first, so that an illegal stop cannot skip it.
            if (audioStreamWorkerTask != null) {
                audioStreamWorkerTask.cancel(true);
                audioStreamWorkerTask = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  Hàm tải ảnh và bỏ vào Cache

    public static void loadImage(Activity activity, ImageView imageView, String url) {
        // The method returns early for a null or destroyed activity, since Glide.with rejects a
        // destroyed activity. The one-argument checkFileIsLocal maps an absolute URL to its
        // "/data" path before looking for a local copy. DiskCacheStrategy.ALL caches both the
        // source and the transformed image.
        if (activity == null
                || activity.isDestroyed()
                || imageView == null) {
            return;
        }

        Glide.with(activity).load(Util.checkFileIsLocal(url))
                .error(R.drawable.gray_image_bg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .centerCrop()
                .crossFade()
                .into(imageView);
    }

    //  Hàm tải hình tròn
    public static void loadImageCircle(Activity activity, ImageView imageView, String url) {
        // Resolves through the two-argument checkFileIsLocal, which looks the URL up as given. The
        // request applies centerCrop only; no circle transform is set here.
        if (activity == null
                || activity.isDestroyed()
                || imageView == null) {
            return;
        }

        Glide.with(activity).load(Util.checkFileIsLocal(url, true))
                .error(R.drawable.gray_circle_image_bg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .centerCrop()
                .crossFade()
                .into(imageView);
    }

    /**
     * Same as loadImage, but the caller supplies the drawable shown on failure.
     */
    public static void loadImage(Activity activity, ImageView imageView, String url, int defaultRes) {
        if (activity == null
                || activity.isDestroyed()
                || imageView == null) {
            return;
        }

        Glide.with(activity).load(Util.checkFileIsLocal(url))
                .error(defaultRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .centerCrop()
                .crossFade()
                .into(imageView);
    }

    /**
     * Like loadImageCircle's lookup, with a caller-supplied error drawable.
     */
    public static void loadImageFree(Activity activity, ImageView imageView, String url, int defaultRes) {
        if (activity == null
                || activity.isDestroyed()
                || imageView == null) {
            return;
        }

        Glide.with(activity).load(Util.checkFileIsLocal(url, true))
                .error(defaultRes)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .animate(R.anim.fast_fade_in)
                .centerCrop()
                .crossFade()
                .into(imageView);
    }

    /**
     * nextInt(2) + 1 is 1 or 2. With stick 3 the path is "images/stick-3-1.png" or
     * "images/stick-3-2.png", so both asset files must exist for every stick value used.
     */
    public static void loadStickImage(Activity activity, ImageView imageView, int stick) {
        if (activity == null
                || activity.isDestroyed()
                || imageView == null) {
            return;
        }
        Random random = new Random();
        int imgid = random.nextInt(2) + 1;

        Uri targetUri = Uri.parse("file:///android_asset/images/stick-" + stick + "-" + imgid + ".png");
        System.out.println(targetUri);
        Glide.with(activity)
                .load(targetUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(imageView);
    }

    /**
     * Unlike the loaders above, there is no null check on imageView, so callers must pass a real
     * view. folderUrl is a path relative to the images asset folder.
     */
    public static void loadAssetImage(Activity activity,
                                      ImageView imageView,
                                      String folderUrl) {
        if (activity == null
                || activity.isDestroyed()) {
            return;
        }

        Uri targetUri = Uri.parse("file:///android_asset/images/" + folderUrl);
        Glide.with(activity)
                .load(targetUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(imageView);
    }

    //  Bọc nội dung HTML kèm CSS và JS
    public static String changedHeaderHtml(String str, String cn) {
        // The head holds a viewport that disables user scaling and three stylesheets in this
        // order. For rules of equal specificity the later sheet wins, so bootstrap overrides the
        // others. The content goes inside a div whose class is cn as given, after its img and a
        // links are rewritten. The scripts come after the content, so the markup is parsed before
        // they run.
        StringBuilder head = new StringBuilder();
        head.append("<head>");
        head.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/>");
        head.append(myCss); //  Mycss.css
        head.append(themes); //  theme.css
        head.append(bootstrap);//bootstrap.min.css
        head.append("</head>");

        StringBuilder body = new StringBuilder();
        body.append("<body>");
        body.append("<div class=\"" + cn + "\">");
        body.append(Util.readImageUrl(str));
        body.append("</div>");
        body.append(soundJs);
        body.append(playerJs);
        body.append(englishJs);
        body.append("</body></html>");
        // String concatenation calls toString() on the head builder.
        return head + body.toString();
    }


    public static void printScr(String str) {
        System.out.println(str);
    }


    public static ColorMatrixColorFilter notActive() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each colour to its luminance, giving a greyscale filter, while 1 would
        // leave colours unchanged.
        matrix.setSaturation(0f);//0 - 1
        return new ColorMatrixColorFilter(matrix);
    }

    public static int getPxFromDp(int dp, Activity act) {
        float scale = act.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8.0, which is 8 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Uniform pick, with a new Random on each call.
     */
    public static int getCorrectIcon() {
        int rnd = new Random().nextInt(correctIcon.length);
        return correctIcon[rnd];
    }

    public static int getWrongIcon() {
        int rnd = new Random().nextInt(wrongIcon.length);
        return wrongIcon[rnd];
    }

    /**
     * Depth-first, in pre-order, including the root. A group A with a leaf B and a group C holding
     * D gives [A, B, C, D]. A non-group view, or a group with no children, gives a one-element
     * list.
     */
    public List<View> getAllViews(View view) {
        if (!(view instanceof ViewGroup)) {
            List<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(view);
            return viewArrayList;
        }
        if (((ViewGroup) view).getChildCount() == 0) {
            List<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(view);
            return viewArrayList;
        }
        List<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) view;
        result.add(view);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            List<View> viewArrayList = getAllViews(child);
            result.addAll(viewArrayList);
        }
        return result;
    }


    /**
     * Pairs follow the map's iteration order. A null value is skipped and does not advance pos, so
     * the first non-null pair gets "?". For a map iterating a="1 2", b=null, c="x&y", the result
     * is base + "?a=1+2&c=x%26y". URLEncoder uses form encoding, so spaces become "+".
     */
    public static String encodeUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        int pos = 1;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    String keyStr = URLEncoder.encode(entry.getKey(), "UTF-8");
                    String valueStr = URLEncoder.encode(entry.getValue(), "UTF-8");
                    if (pos == 1) {
                        url.append("?" + keyStr + "=" + valueStr);
                    } else {
                        url.append("&" + keyStr + "=" + valueStr);
                    }
                    Log.e("encodeUrl ", keyStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                pos++;
            }
        }
        return url.toString();
    }


    /**
     * Builds a form body. HashMap order is arbitrary. The separator is added before a pair is
     * checked, so a null key or value leaves only the "&": {a="1", b=null}, iterating a then b,
     * gives "a=1&".
     */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            if (entry.getValue() != null && entry.getKey() != null) {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }


    /**
     * Globals.token must be set, since its getTokenId is called directly. A null token id leaves
     * that pair out of the body. The three pairs appear in HashMap order.
     */
    public static String getLogoutParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", APP_ID);
        params.put("appSecret", APP_SEC_KEY);

        params.put("tokenId", Globals.token.getTokenId());

        String queryStr = "";
        try {
            queryStr = getPostDataString(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return queryStr;
    }

    //  Thay link ảnh bằng link local nếu file đã có
    public static String readImageUrl(String text) {
        // The regex matches img tags in any case and captures a non-empty src in single or double
        // quotes. A key of "/data/img/a.png" is looked for at filesDir +
        // "/unzipped/data/img/a.png". An absolute URL key never exists there, so it goes to
        // checkFileIsLocal, which looks it up again by its "/data" part. The result always passes
        // through readAudioUrl as well.
        if (text != null) {
            String regex = "(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            // The matcher keeps scanning the original string, so reassigning text inside the loop
            // neither shifts nor re-triggers matches. String.replace swaps every occurrence of the
            // key in the whole text, not just the one in this tag, so a key seen before is skipped.
            HashSet<String> done = new HashSet<>();
            while (matcher.find()) {
                String key = matcher.group(1);
                if (!done.add(key)) continue;
                String localUrl = Globals.getInstance().getFilesDir().toString() + "/unzipped" + key;
                // A file found locally replaces the key with its absolute path. Otherwise the key is
                // resolved through checkFileIsLocal. The host prefixes are then stripped from the
                // whole text.
                File file = new File(Uri.parse(localUrl).getPath());
                if (file.exists()) {
                    text = text.replace(key, localUrl);
                } else {
                    text = text.replace(key, checkFileIsLocal(key));
                }
            }
            // Stripped only once every key is replaced, so no key loses its host before its turn.
            text = text.replace("http://wa.learnsite.example", "")
                    .replace("https://wa.learnsite.example", "");
        }
        return readAudioUrl(text);
    }

    //  Thay link audio bằng link local nếu file đã có
    public static String readAudioUrl(String text) {
        // The same rewriting for the href of every a tag, whatever the link points to. The matcher
        // and the set of seen keys behave as in readImageUrl.
        if (text != null) {
            String regex = "(?i)<a[^>]+?href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            HashSet<String> done = new HashSet<>();
            while (matcher.find()) {
                String key = matcher.group(1);
                if (!done.add(key)) continue;
                String localUrl = Globals.getInstance().getFilesDir().toString() + "/unzipped" + key;
                File file = new File(Uri.parse(localUrl).getPath());
                if (file.exists()) {
                    text = text.replace(key, localUrl);
                } else {
                    text = text.replace(key, checkFileIsLocal(key));
                }
            }
            // Stripped only once every key is replaced, so no key loses its host before its turn.
            text = text.replace("http://wa.learnsite.example", "")
                    .replace("https://wa.learnsite.example", "");
        }
        return text;
    }

    //  Kiểm tra file đã giải nén
    public static String checkFileIsLocal(String key, boolean flag) {
        // Unlike the one-argument overload, the key is looked up exactly as given. An absolute URL
        // is therefore never found locally and always goes through convertURL. A null key returns
        // null, not "".
        if (key != null) {
            String localUrl = Globals.getInstance().getFilesDir().toString() + "/unzipped" + key;
            Uri localUri = Uri.parse(localUrl);
            File file = new File(localUri.getPath());
            if (file.exists()) {
                key = localUrl;
            } else {
                key = convertURL(key);
            }
        }
        return key;
    }


    //  Kiểm tra link local hay online
    public static String checkFileIsLocal(String key) {
        if (key != null) {
            String urlPath = key;
            if (key.startsWith("http")) {
                urlPath = "/" + key.substring(key.lastIndexOf("/data") + 1, key.length());
            }
            System.out.println("urlPathurlPath: " + urlPath);
            String localUrl = Globals.getInstance().getFilesDir().toString() + "/unzipped" + urlPath;
            Uri localUri = Uri.parse(localUrl);
            File file = new File(localUri.getPath());
            if (file.exists()) {
                key = localUrl;
            } else {
                key = convertURL(key);
            }
        }
        return key;
    }

}
