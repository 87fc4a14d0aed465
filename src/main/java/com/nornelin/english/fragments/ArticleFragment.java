/*
 * Shows one lesson article: onCreate reads an Item and its position from the arguments and pulls
 * the media URL, point value, note and hint out of the item's JSON metadata. onCreateView loads
 * the item's HTML description into a WebView, schedules audio playback when a media URL exists,
 * and enables the next button only after a two-second delay. The isPlaying flag is shared by the
 * speaker button, the delayed autoplay and the MediaPlayer callbacks, which keep it in step with
 * the rotate animation and icon. Pressing next hands the point value and index to the hosting
 * VocabularyActivity.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ArticleFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ArticleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ArticleFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";

    private static String TAG = "ArticleFragment ";

    private Item item;
    private int index;
    private String imageUrl, mediaUrl, metaData;
    /**
     * Filled from the metadata "Point" key, 0 when absent; this is the amount given to the
     * activity when next is pressed.
     */
    private int point;
    private Activity activity;
    private Button aNextButton;
    private TextView aTitle;
    private ImageView aSpeaker;
    private WebView articleContent;
    private String note;
    private boolean hint;
    /**
     * Decides whether a speaker tap starts or stops playback, and whether the MediaPlayer
     * callbacks reset the icon.
     */
    private boolean isPlaying=false;
    private boolean isRotate=false;
    /**
     * Name handed to Util.changedHeaderHtml together with the article HTML when building the page.
     */
    private static final String CSS = "article";
    private OnFragmentInteractionListener mListener;

    public ArticleFragment() {
        // Required empty public constructor
    }
    /**
     * The item travels in the arguments as a Serializable and is read back in onCreate, so Item
     * must stay Serializable.
     */
    public static ArticleFragment newInstance(Item item, int index) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX,index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity=getActivity();
            try {
                String metaData = item.getMetaData();
                // Metadata text beginning with "null" counts as absent, leaving mediaUrl and
                // imageUrl null, point 0 and hint false.
                if (metaData.startsWith("null")) {
                    metaData = null;
                }
                if (metaData != null) {
                    JSONObject jsonObject = new JSONObject(metaData);
                    // Each key is optional and falls back to null, 0 or false; a value of the
                    // wrong type throws JSONException, which is only logged, so fields set before
                    // it keep their values and later ones keep their defaults.
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                    imageUrl = jsonObject.has("ImageUrl") ? jsonObject.getString("ImageUrl") : null;
                    point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    hint = jsonObject.has("Hint") ? jsonObject.getBoolean("Hint") : false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view=inflater.inflate(R.layout.fragment_article, container, false);
        articleContent=(WebView)view.findViewById(R.id.aContent);
        // JavaScript is enabled so scripts in the article HTML run; the cache mode serves cached
        // resources before going to the network.
        articleContent.getSettings().setJavaScriptEnabled(true);
        articleContent.getSettings().setSupportZoom(false);
        articleContent.getSettings().setDefaultTextEncodingName("utf-8");
        articleContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        articleContent.getSettings().setAppCacheEnabled(true);
        articleContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        articleContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        articleContent.getSettings().setSupportZoom(false);
        articleContent.getSettings().setUseWideViewPort(true);
        articleContent.getSettings().setLoadWithOverviewMode(true);
        articleContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        aNextButton=(Button)view.findViewById(R.id.aNextButton);
        aSpeaker=(ImageView)view.findViewById(R.id.aSpeaker);
        final MediaPlayer.OnCompletionListener myCompleteListener = new MyCompleteListener();
        final MediaPlayer.OnErrorListener myOnError= new MyOnError();
        // Autoplay and the speaker button are wired only for a non-empty URL that is not the text
        // "null" in any letter case; otherwise the speaker is hidden.
        if(mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")){
            // Playback starts 500 ms after the view is built, and is skipped if by then the
            // fragment is detached or its activity is finishing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl,activity,myCompleteListener,myOnError);
                    isPlaying=true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            aSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When idle a tap marks playing, starts the rotation and plays the audio; when
                    // playing it clears the flag, shows the play icon and stops the audio through
                    // Util.stopAudio.
                    if(!isPlaying){
                        isPlaying=true;
                        toggleVolumeAnimation(true);
                        Util.playAudio(mediaUrl,activity,myCompleteListener,myOnError);

                    }else{
                        isPlaying=false;
                        toggleVolumeAnimation(false);
                        Util.stopAudio();
                    }

                }
            });
        }else{
            aSpeaker.setVisibility(View.GONE);
        }
        String contents=item.getDescription().toString();
        if(contents.contains("src=\"//")){
            contents=contents.replaceAll("src=\"//","src=\"http://");
        }
        String dataHtml=Util.changedHeaderHtml(contents,CSS);
        // The asset folder base lets relative references in the HTML load from the app's assets.
        articleContent.loadDataWithBaseURL("file:///android_asset/",dataHtml, "text/html", "UTF-8", "");
        aTitle=(TextView)view.findViewById(R.id.aTitle);
        aTitle.setText(item.getName());
        aNextButton.setOnClickListener(new myOnClickListener(index));
        // The next button starts disabled, tinted black at alpha 64; the runnable 2000 ms later
        // tints it colorAccent, enables it and restores alpha 255, so the reader stays at least
        // two seconds on the article.
        aNextButton.setEnabled(false);
        aNextButton.getBackground().setAlpha(64);
        aNextButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                aNextButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                aNextButton.setEnabled(true);
                aNextButton.getBackground().setAlpha(255);
            }
        }, 2000);
        return view;
    }
    /**
     * Starts the forward rotation when isPlay is true and the reverse one otherwise, then 250 ms
     * later swaps the speaker icon to pause or play.
     */
    public void toggleVolumeAnimation(final boolean isPlay) {
        final Animation rotateVolume = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        final Animation rotateVolumeReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        aSpeaker.startAnimation(isPlay?rotateVolume:rotateVolumeReverse);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                aSpeaker.setImageResource(isPlay?R.drawable.speaker_pause_bg:R.drawable.speaker_play_bg);
            }
        }, 250);
    }
    /**
     * Captures the fragment index when built; the point field is read only when the delayed
     * runnable runs.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;
        public myOnClickListener(int index){
            this.index=index;
        }
        @Override
        public void onClick(View v) {
            // Disabled at once so repeated taps cannot move on twice; after
            // Util.DELAY_TO_NEXT_FRAG the activity gets addTotalPoint, addPoint, isLastFragment
            // and goNextFragment in that order, or nothing if the fragment has been detached.
            v.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    ((VocabularyActivity)getActivity()).addTotalPoint(point);
                    ((VocabularyActivity)getActivity()).addPoint(point);
                    ((VocabularyActivity)getActivity()).isLastFragment(index);
                    ((VocabularyActivity)getActivity()).goNextFragment(index);
                }
            }, Util.DELAY_TO_NEXT_FRAG);

        }
    }
    /**
     * Forwards the URI to the host, doing nothing after onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Audio still playing from an earlier screen is stopped whenever this fragment attaches; a
        // host that does not implement the listener makes attaching throw.
        Util.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Returns capture group 1 of every match in order, or an empty list when nothing matches; the
     * pattern needs at least one group or group(1) throws.
     */
    private static List<String> getTagValues(final String str, final Pattern pattern) {
        final List<String> tagValues = new ArrayList<String>();
        final Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues;
    }
    /**
     * Loads each requested URL in the same WebView and returns true so the system does not open it
     * elsewhere.
     */
    private class WebViewClientDemo extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
    /**
     * Resets the icon and flag only if playback was marked active; returning false leaves the
     * error unhandled by this listener.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if(isPlaying){
                toggleVolumeAnimation(false);
                isPlaying=false;
            }
            return false;
        }

    }
    /**
     * Resets to the play icon only while the flag is set, so playback already stopped by a tap is
     * not animated twice.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            if(isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying=false;
            }
        }


    }
}
