/*
 * Shows the bookmarked flashcards held in Globals, first as a grid (master state) and, once a card
 * is picked, as a swipeable pager of card details (detail state). The grid adapter and the inner
 * pager adapter get the same flashcards list, so removing a card and notifying both keeps the two
 * views in step. currentState records which view is on screen and drives handleBack, which goes
 * from the pager back to the grid or else finishes the activity. Un-bookmarking sends a Volley
 * POST, and only on success removes the card and writes the list back to Globals.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.TTSManager;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.BookmarkApiTask;
import com.nornelin.english.interfaces.TTSInterface;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends AppCompatActivity {

    private static final String TAG = BookmarkActivity.class.getSimpleName();
    private ProgressBar bookmarkProgressBar;
    private GridView bookmarkGridView;
    private ViewPager bookmarkViewPager;
    private BookmarkActivity activity;
    private FlashCardBookmarkAdapter flashCardBookmarkAdapter;
    private FlashCardViewPagerAdaper flashCardViewPagerAdaper;
    private Animation fadeIn,fadeOut,clockwise,antiClockwise;
    private TextView bookmarkTip;
    private RequestQueue queue;
    /**
     * Two distinct markers for which view is showing; handleBack also uses 0 as a third,
     * transitional value that neither branch matches.
     */
    private static final int MASTER_STATE = 1234;
    private static final int DETAIL_STATE = 4321;
    /**
     * Starts as MASTER_STATE, and only changeState and handleBack move it. viewFlashCard does not,
     * so whoever opens the pager must also call changeState, or Back will finish the activity
     * instead of returning to the grid.
     */
    private int currentState;
    /**
     * getBookmarkFromGlobal hands this same list object to both adapters, so a removal here is
     * seen by both after notifyDataSetChanged.
     */
    private ArrayList<Item>  flashcards = new ArrayList<Item>();
    private TTSManager ttsManager;
    private BookmarkApiTask unBookmarkApi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bookmark);
        queue = Volley.newRequestQueue(this);
        activity = this;
        ttsManager = new TTSManager();
        // Nothing happens when the speech engine reports that it has finished initialising; speech
        // is requested later through speakOut.
        ttsManager.init(this, new TTSInterface() {
            @Override
            public void processFinish() {
            }
        });
        currentState = MASTER_STATE;
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // 150 ms matches the delays in viewFlashCard and handleBack, so the incoming view starts
        // fading in just as the outgoing one finishes fading out.
        fadeIn.setDuration(150);
        fadeOut.setDuration(150);
        this.setTitle(R.string.nav_bookmark_string);
        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is logged instead of crashing the screen.
        try{
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true); //Allow back button on nav bar
        }
        catch(Exception ex){
            Log.e(TAG+"Exception",ex.toString());
        }
        clockwise = AnimationUtils.loadAnimation(this, R.anim.rotate);
        antiClockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_reverse);
        this.bookmarkProgressBar = (ProgressBar)findViewById(R.id.bookmark_progress);
        this.bookmarkGridView = (GridView)findViewById(R.id.bookmark_gridview);
        this.bookmarkViewPager = (ViewPager)findViewById(R.id.flashcard_viewpager);
        this.bookmarkTip = (TextView)findViewById(R.id.bookmark_tip);
        // Only the progress bar shows until getBookmarkFromGlobal chooses between the grid and the
        // empty-list tip.
        this.bookmarkProgressBar.setVisibility(View.VISIBLE);
        this.bookmarkViewPager.setVisibility(View.INVISIBLE);
        // Keeps three pages on each side of the current one alive, so nearby cards keep their
        // loaded WebView and image while the user swipes.
        this.bookmarkViewPager.setOffscreenPageLimit(3);
        this.bookmarkGridView.setVisibility(View.INVISIBLE);
        this.bookmarkTip.setVisibility(View.INVISIBLE);
        Gson gson = new Gson();
        // When Globals has no profile, for example after the process was restarted, it is rebuilt
        // from the stored english_profile.json and my_english_token.json.
        if(Globals.profile == null){
            String pro_file_json = MyJSON.getData(this, "english_profile.json");
            NorneLinProfile norneLinProfile = gson.fromJson(pro_file_json, NorneLinProfile.class);
            if(norneLinProfile != null){
                Globals.profile = norneLinProfile;
                String avatar = "";
                if(Globals.profile.getAvatarUrl() != null){
                    avatar = Globals.profile.getAvatarUrl();
                }
                // A relative avatar path becomes a full address, e.g. "avatars/7.png" turns into
                // Globals.CDN + "avatars/7.png". A value that already contains "http" is kept, and
                // a missing avatar becomes just Globals.CDN.
                if(!avatar.contains("http")) Globals.profile.setAvatarUrl(Globals.CDN+avatar);
                String my_token = MyJSON.getData(this, "my_english_token.json");
                Token token = gson.fromJson(my_token, Token.class);
                Globals.token = token;
                // A missing or expired token clears the user and sends them to FirstActivity.
                // finish() does not return early from this method, so getBookmarkFromGlobal below
                // still runs.
                if(token == null || Globals.tokenIsExpired()){
                    Globals.resetUser();
                    goFirstActivity();
                }
            }
        }
        getBookmarkFromGlobal();
    }


    @Override
    protected void onDestroy() {
        // Playback and the text-to-speech engine are released here so neither outlives the screen.
        Util.stopAudio();
        ttsManager.shutDown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Audio started from a card's speaker stops when the screen leaves the foreground.
        Util.stopAudio();
        super.onPause();
    }

    /**
     * The hardware Back key follows the same master/detail logic as the toolbar's home arrow.
     */
    public void onBackPressed() {
        this.handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home :
                handleBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void speakOut(String text) {
        ttsManager.addQueue(text);
    }

    /**
     * Opens the pager at the tapped card. The grid hides at once while fading out, and after 150
     * ms (the fade length) the pager appears and fades in. currentState is not changed here.
     */
    public void viewFlashCard(int postion){
        bookmarkGridView.setVisibility(View.INVISIBLE);
        bookmarkGridView.startAnimation(fadeOut);
        this.bookmarkViewPager.setCurrentItem(postion, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bookmarkProgressBar.setVisibility(View.INVISIBLE);
                bookmarkViewPager.setVisibility(View.VISIBLE);
                bookmarkViewPager.startAnimation(fadeIn);
            }
        },150L);
    }

    public void getBookmarkFromGlobal(){
        // A null list and an empty list both lead to the tip branch below.
        flashcards = Globals.getBookmarks();
        if(flashcards != null && flashcards.size() > 0){
            // The pager is filled now, while it is still invisible, so viewFlashCard can later
            // jump straight to any position.
            flashCardBookmarkAdapter = new FlashCardBookmarkAdapter(this, flashcards, getResources());
            flashCardViewPagerAdaper = new FlashCardViewPagerAdaper(flashcards, this);
            bookmarkViewPager.setAdapter(flashCardViewPagerAdaper);
            bookmarkGridView.setAdapter(flashCardBookmarkAdapter);
            // After a 500 ms delay the grid fades in and replaces the progress bar.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bookmarkGridView.startAnimation(fadeIn);
                    bookmarkProgressBar.setVisibility(View.INVISIBLE);
                    bookmarkGridView.setVisibility(View.VISIBLE);

                }
            }, 500L);


        }
        else{
            bookmarkProgressBar.setVisibility(View.INVISIBLE);
            bookmarkTip.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggles between the two states. While handleBack's transition holds currentState at 0,
     * neither branch matches and it stays untouched.
     */
    public void changeState() {
        if (this.currentState == MASTER_STATE) {
            this.currentState = DETAIL_STATE;
        } else if (this.currentState == DETAIL_STATE) {
            this.currentState = MASTER_STATE;
        }
    }
    /**
     * From the grid, Back finishes the activity. From the pager, it hides the pager, waits 150 ms
     * for the fade-out, then shows the grid and returns to MASTER_STATE.
     */
    public void handleBack(){
        Log.e(TAG,""+this.currentState);
        if (this.currentState == MASTER_STATE) {
            finish();
        } else if (this.currentState == DETAIL_STATE) {
            // With 0, both branches fail, so extra Back presses during the 150 ms transition are
            // ignored instead of finishing the activity mid-animation.
            currentState = 0;
            this.bookmarkViewPager.setVisibility(View.INVISIBLE);
            this.bookmarkViewPager.startAnimation(fadeOut);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bookmarkGridView.setVisibility(View.VISIBLE);
                    bookmarkGridView.startAnimation(fadeIn);
                    currentState = MASTER_STATE;
                }
            },150L);
        }
    }

    public void handleUnBookmark(int postion){
        // With no token nothing happens; an expired token logs the user out instead of sending the
        // request.
        if(Globals.token != null){
            if(!Globals.tokenIsExpired()){
                UnBookmarkCall(postion);
            }
            else {
                Globals.resetUser();
                goFirstActivity();
            }
        }
    }
    public void goFirstActivity(){
        Intent intent = new Intent(this,FirstActivity.class);
        startActivity(intent);
        finish(); // destroy this activity so cannot back to this anymore
    }
    public void UnBookmarkCall(final int position){
        // Guards against a stale position, e.g. a tap on index 4 after the list has shrunk to 4
        // cards.
        if(flashcards == null || position >= flashcards.size()) return;
        // Captured before the asynchronous request so the callback knows which card was tapped.
        final Item flashcard = flashcards.get(position);
        Map<String, String> params = new HashMap<String, String>();
        // The same map is merged into the URL by Util.encodeUrl and passed to the GZipRequest. The
        // token comes from Globals, which handleUnBookmark checks for null and expiry before
        // calling here.
        params.put("courseId", String.valueOf(flashcard.getCourseId()));
        params.put("key",  String.valueOf(flashcard.getSectionId()));
        params.put("value", "0");
        params.put("type", "Favourite");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "YOUR_APP_ID");
        String url = Util.USERCOURSE_API;
        url = Util.encodeUrl(url,params);
        // Volley delivers both callbacks on the main thread, so they can touch views directly.
        GZipRequest rq = new GZipRequest(Request.Method.POST, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                // The card itself goes, not its position: another removal may have shifted it.
                flashcards.remove(flashcard);
                Globals.setBookmarks(flashcards);
                Log.e(TAG,"postion = "+position+"size ="+flashcards.size());
                flashCardBookmarkAdapter.notifyDataSetChanged();
                flashCardViewPagerAdaper.notifyDataSetChanged();
                // When the last card goes, the tip shows and both views are hidden; currentState
                // is not reset here.
                if(flashcards.size() <= 0){
                    bookmarkTip.setVisibility(View.VISIBLE);
                    bookmarkViewPager.setVisibility(View.INVISIBLE);
                    bookmarkGridView.setVisibility(View.INVISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the card stays in the list and the error only appears as a toast.
                Util.toastVolleyMessage(error, activity);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        rq.setShouldCache(false);
        queue.add(rq);
    }
    public void unBookmarkCall(final int postion){

    }

    /**
     * Builds one detail page per card: the name, the image and audio URLs from the card's JSON
     * metadata, and an HTML description in a WebView. isPlaying is a single flag for the whole
     * adapter, shared by every page.
     */
    private class FlashCardViewPagerAdaper extends PagerAdapter {
        private ArrayList<Item> flashcards;
        private LayoutInflater inflater=null;
        private Activity activity;
        private boolean isPlaying;
        public FlashCardViewPagerAdaper(ArrayList flashcards,Activity activity){
            this.flashcards = flashcards;
            this.activity = activity;
            inflater = (LayoutInflater) activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            // Reports one page even when the list is empty; instantiateItem then returns null and
            // adds no view.
            return flashcards.size() > 0?flashcards.size():1;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if(flashcards.size() <=0){
                return null;
            }
            // Each newly built page resets the shared flag, so on a page created while audio plays
            // elsewhere, the first tap starts playback.
            isPlaying = false;
            Item item = flashcards.get(position);
            View itemView = inflater.inflate(R.layout.bookmark_flashcard_detail, container, false);

            TextView flashcardName = (TextView) itemView.findViewById(R.id.bookmark_fc_name);
            ImageView flashcardImage = (ImageView) itemView.findViewById(R.id.bookmark_fc_image);
            WebView webViewBox = (WebView) itemView.findViewById(R.id.bookmark_fc_description);

            final ImageView flashcardSpeaker = (ImageView) itemView.findViewById(R.id.bookmark_fc_speaker);
            final String description = item.getDescription();
            String mediaUrl = "";
            String imageUrl = "";
            // A missing URL stays "".
            try {
                // Metadata that cannot be parsed is caught below, and both URLs stay "".
                JSONObject obj = new JSONObject(item.getMetaData());
                mediaUrl = obj.optString("MediaUrl");
                imageUrl = obj.optString("ImageUrl");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Copied to a final local so the click listener can capture it.
            final String finalMediaUrl = mediaUrl;
            if(description != null){
                webViewBox.getSettings().setJavaScriptEnabled(true);
                webViewBox.getSettings().setSupportZoom(false);
                webViewBox.getSettings().setDefaultTextEncodingName("utf-8");
                webViewBox.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webViewBox.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webViewBox.getSettings().setAppCacheEnabled(true);
                webViewBox.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webViewBox.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webViewBox.getSettings().setSupportZoom(false);
                webViewBox.getSettings().setUseWideViewPort(true);
                webViewBox.getSettings().setLoadWithOverviewMode(true);
                // The base URL lets relative references in the description HTML resolve against
                // the app's assets folder.
                webViewBox.loadDataWithBaseURL("file:///android_asset/", Util.changedHeaderHtml(description,"flashcard"), "text/html", "UTF-8", null);
            }
            else{
                webViewBox.setVisibility(View.GONE);
            }
            flashcardName.setText(item.getName());
            Util.loadImageFree(activity, flashcardImage, imageUrl, R.drawable.gray_image_bg);
            // A tap plays the card's audio and switches the icon to pause, and a tap while playing
            // stops it. The completion listener restores the play icon and the flag when the clip
            // ends on its own.
            flashcardSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isPlaying == false){
                        isPlaying = true;
                        toggleVolumeAnimation(flashcardSpeaker, true);
                        Util.playAudio(finalMediaUrl, activity, new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                toggleVolumeAnimation(flashcardSpeaker, false);
                                isPlaying =false;
                            }
                        },null);
                    }
                    else{
                        isPlaying = false;
                        toggleVolumeAnimation(flashcardSpeaker, false);
                        Util.stopAudio();
                    }

                }
            });
            container.addView(itemView);
            return itemView;
        }
        /**
         * Rotates the icon clockwise when starting and anticlockwise when stopping, then swaps the
         * drawable after 200 ms.
         */
        public void toggleVolumeAnimation(final ImageView v, final boolean toggleVolume){
            v.startAnimation(toggleVolume ? clockwise : antiClockwise);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setImageResource( toggleVolume ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
                }
            }, 200);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns the page's View as its key, so the object can be removed
            // from the container directly.
            container.removeView((View) object);
        }
        @Override
        public int getItemPosition(Object object) {
            // A removal shifts the cards, so notifyDataSetChanged rebuilds every page.
            return POSITION_NONE;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
