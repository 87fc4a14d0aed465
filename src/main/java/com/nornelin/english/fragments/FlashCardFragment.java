/*
 * Shows one vocabulary flash card with the item's name, an HTML description, an image and optional
 * audio, and moves the user on to the next card. onCreate reads the item and index from the
 * arguments bundle that newInstance fills, and parses the item's JSON metadata into the media URL,
 * image URL, point and note fields that onCreateView then uses. The isPlaying flag is shared by
 * the delayed autoplay, the speaker tap handler and the MediaPlayer completion and error
 * listeners; each one that flips it also calls toggleVolumeAnimation so the icon follows. The
 * hosting activity must implement OnFragmentInteractionListener, and the Next handler also casts
 * it to VocabularyActivity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class FlashCardFragment extends Fragment {
    private final static String TAG = "FlashCardFragment";
    /**
     * These keys must match between newInstance, which writes the bundle, and onCreate, which
     * reads it back.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * This name is passed with the description HTML to Util.changedHeaderHtml before the page is
     * loaded.
     */
    private static final String CSS = "flashcard";

    private Item item;
    private int index;
    private Activity activity;
    private String mediaUrl;
    private String imageUrl;
    private String note;
    /**
     * Comes from the metadata "Point" key and stays 0 when the key or the metadata is absent; the
     * Next handler adds it to both of the activity's totals.
     */
    private int point;
    private ImageView fcImageView;
    private TextView fcName;
    private WebView fcDescription;
    private Button fcNextButton;
    private ImageView fcSpeaker;
    /**
     * Set from the moment playback starts until it completes, fails or is stopped by a second tap;
     * it decides whether a speaker tap plays or stops.
     */
    private boolean isPlaying;
    private Animation animPulse;
    private OnFragmentInteractionListener mListener;

    public FlashCardFragment() {
    }

    /**
     * Storing the item and index in the arguments bundle lets the fragment rebuild them in
     * onCreate if the system recreates it; the item goes in with putSerializable, so it must be
     * Serializable.
     */
    public static FlashCardFragment newInstance(Item item, int index) {
        FlashCardFragment fragment = new FlashCardFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            // Kept in a field because the audio and animation callbacks use it after onCreate
            // returns.
            activity = getActivity();
            try {
                String meta = item.getMetaData();
                // Metadata text starting with "null" is treated as no metadata, so all four fields
                // keep their defaults.
                meta = meta.startsWith("null") ? null : meta;
                if (meta != null) {
                    JSONObject jsonDoc = new JSONObject(meta);
                    // Every key is optional; for example {"Point":5} gives point 5, a null
                    // mediaUrl so no autoplay happens, and a null imageUrl passed to
                    // Util.loadImage.
                    mediaUrl = (jsonDoc.has("MediaUrl")) ? jsonDoc.getString("MediaUrl") : null;
                    imageUrl = (jsonDoc.has("ImageUrl")) ? jsonDoc.getString("ImageUrl") : null;
                    point = (jsonDoc.has("Point")) ? jsonDoc.getInt("Point") : 0;
                    note = (jsonDoc.has("Note")) ? jsonDoc.getString("Note") : null;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flashcard, container, false);
        fcImageView = (ImageView) rootView.findViewById(R.id.fcImage);
        fcName = (TextView) rootView.findViewById(R.id.fcName);
        fcDescription = (WebView) rootView.findViewById(R.id.fcDescription);
        fcNextButton = (Button) rootView.findViewById(R.id.fcNextButton);
        fcSpeaker = (ImageView) rootView.findViewById(R.id.fcSpeaker);

        fcName.setText(item.getName());

        String html = item.getDescription();
        // The WebView is configured and loaded only when a description exists, and otherwise stays
        // blank.
        if (html != null) {
            fcDescription.getSettings().setJavaScriptEnabled(true);
            fcDescription.getSettings().setSupportZoom(false);
            fcDescription.getSettings().setDefaultTextEncodingName("utf-8");
            fcDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            fcDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            fcDescription.getSettings().setAppCacheEnabled(true);
            fcDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            fcDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            fcDescription.getSettings().setSupportZoom(false);
            fcDescription.getSettings().setUseWideViewPort(true);
            fcDescription.getSettings().setLoadWithOverviewMode(true);
            String htmlStr = Util.changedHeaderHtml(html, CSS);
            // With this base URL, relative references in the page resolve against the app's asset
            // folder.
            fcDescription.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html", "UTF-8", null);
        }

        isPlaying = false;
        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();
        // Autoplay waits 500 ms, and the runnable returns early if the fragment has lost its
        // activity or the activity is finishing by then.
        if (mediaUrl != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
        }
        Util.loadImage(getActivity(), fcImageView, imageUrl, R.drawable.gray_image_bg);
        fcSpeaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // When idle, a tap starts playback; while playing, it stops the audio and resets
                // the icon itself, because no completion callback follows a manual stop.
                if (!isPlaying) {
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                } else {
                    isPlaying = false;
                    toggleVolumeAnimation(false);
                    Util.stopAudio();
                }

            }
        });
        // The button starts disabled and dimmed to alpha 64 of 255 with a black tint; after 2000
        // ms it gets the accent tint and full alpha, so each card stays up for at least two
        // seconds.
        fcNextButton.setOnClickListener(new myOnClickListener(index));
        fcNextButton.setEnabled(false);
        fcNextButton.getBackground().setAlpha(64);
        fcNextButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                fcNextButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                fcNextButton.setEnabled(true);
                fcNextButton.getBackground().setAlpha(255);
            }
        }, 2000);
        return rootView;
    }

    /**
     * Forwards the URI to the host, and does nothing once onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from a previous card before this card attaches.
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

    private static List<String> getStringInTag(String doc, Pattern p) {
        List<String> res = new ArrayList<>();
        Matcher m = p.matcher(doc);
        while (m.find())
            res.add(m.group(1));
        return res;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Resets the flag and icon only while isPlaying is still set, so a state that is already
     * stopped is not animated a second time.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    private class MyOnError implements MediaPlayer.OnErrorListener {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
                Log.e(TAG, "MediaPlayer.OnErrorListener");
            }
            // Returning false tells MediaPlayer the error is unhandled, so the completion listener
            // runs next; it finds isPlaying already false and leaves the icon alone.
            return false;
        }
    }

    /**
     * Starts the forward or reverse rotation, then after 250 ms shows the pause icon for true or
     * the play icon for false.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation animRotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animRotateReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        fcSpeaker.startAnimation((toggleVolume) ? animRotate : animRotateReverse);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                int imageResource = (toggleVolume) ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg;
                fcSpeaker.setImageResource(imageResource);
            }
        }, 250);
    }

    /**
     * Holds the card index fixed when the listener is created, which is the index passed on to the
     * activity.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Disabling the button at once keeps repeated taps during Util.DELAY_TO_NEXT_FRAG from
            // adding the points more than once.
            v.setEnabled(false);
            Handler handler = new Handler();
            // Points are added to both totals before moving on, so they are counted before the
            // next fragment is shown and before a last card saves the score.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // If the fragment was detached during the delay, no points are added and no
                    // navigation happens.
                    if (getActivity() == null) return;
                    ((VocabularyActivity) getActivity()).addTotalPoint(point);
                    ((VocabularyActivity) getActivity()).addPoint(point);
                    ((VocabularyActivity) getActivity()).isLastFragment(index);
                    ((VocabularyActivity) getActivity()).goNextFragment(index);
                }
            }, Util.DELAY_TO_NEXT_FRAG);
        }
    }
}
