/*
 * Runs one word-ordering exercise: the item's JSON metadata supplies the answers, the points, an
 * optional note and an optional audio clip. onCreate parses the metadata. onCreateView splits
 * every answer into word tiles, shuffles them into the source row and starts the audio. Tapping a
 * tile moves it between the source and target rows and keeps targetWords in tap order; the next
 * button is enabled once every tile is in the target row. The first press compares the joined
 * words with the first answer and shows a result popup, and the second press reports points to
 * VocabularyActivity and moves on.
 */
package com.nornelin.english.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.CenteredFlowLayout;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WordOrderQuestionFragment extends Fragment {

    private static final String TAG = "WordOrderFragment";
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Splits the next button's two presses: false until the first press checks the answer, then
     * true so the following press reports points and advances.
     */
    private boolean isAnswered = false;
    /**
     * Tracks whether the speaker is in its playing state; the speaker tap and the completion and
     * error listeners flip it, so the icon animation runs once per change.
     */
    private boolean isPlaying = false;
    private ImageView woSpeaker;

    private Button woNextBtn;
    private TextView woName;

    private WebView woDescription;
    private CenteredFlowLayout flowSource;
    private CenteredFlowLayout flowTarget;

    private Activity activity;
    private int index;

    // -------------------------------

    private View maskView;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private TextView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;
    private TranslateAnimation animation;

    // -------------------------------

    // Containers UI elements
    private LinearLayout woQuestion;

    // -------------------------------

    private ArrayList<Answer> answers;

    private Item item;
    private OnFragmentInteractionListener mListener;

    private String description;
    private String note;
    private boolean hint;
    private int point;

    private String words;
    private String mediaUrl;
    private String imageUrl;

    /**
     * Holds every word from every answer, shuffled; it never shrinks when tiles move, so its size
     * is the number of tiles the learner must place.
     */
    private ArrayList<String> sourceWords;
    /**
     * Holds words in the order they were tapped into the target row; the check joins them in this
     * order.
     */
    private ArrayList<String> targetWords;
    /**
     * Set by the first press of the next button; read by the popup styling and by the points
     * reported on the second press.
     */
    private boolean yourResult;

    private Animation clockwise;
    private Animation antiClockwise;

    public WordOrderQuestionFragment() {
    }

    /**
     * The item goes into the arguments bundle as a Serializable together with its position, and
     * onCreate reads both back, so they survive the system recreating the fragment.
     */
    public static WordOrderQuestionFragment newInstance(Item item, int index) {
        WordOrderQuestionFragment fragment = new WordOrderQuestionFragment();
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
            activity = getActivity();

            // GET DATA FROM OBJECT
            description = item.getDescription();
            // Stays empty when the metadata carries no answers.
            answers = new ArrayList<>();
            try {
                String metaData = item.getMetaData();
                // Metadata that begins with "null" is treated as absent, which covers a literal
                // null written out as text.
                if (metaData.startsWith("null")) {
                    metaData = null;
                }

                if (metaData != null) {
                    Gson gson = new Gson();

                    // GET DATA FROM JSON OBJECT
                    JSONObject jsonData = new JSONObject(metaData);

                    // A missing "Answers" key throws JSONException here; the catch below only logs
                    // it, so answers stays empty and the other fields keep their defaults. Gson
                    // fills each Answer by matching JSON keys to its field names.
                    answers = gson.fromJson(jsonData.getString("Answers"), new TypeToken<List<Answer>>() {}.getType());

                    // Optional keys fall back to defaults: 0 points, no note, hint off, empty
                    // words and no media or image URL.
                    point = jsonData.has("Point") ? jsonData.getInt("Point") : 0;
                    note = jsonData.has("Note") ? jsonData.getString("Note") : null;
                    hint = jsonData.has("Hint") && jsonData.getBoolean("Hint");
                    words = jsonData.has("Words") ? jsonData.getString("Words") : "";
                    mediaUrl = jsonData.has("MediaUrl") ? jsonData.getString("MediaUrl") : null;
                    imageUrl = jsonData.has("ImageUrl") ? jsonData.getString("ImageUrl") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both rotations are loaded once here and reused by toggleVolumeAnimation, one to
            // start the speaker icon and one to stop it.
            clockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate);
            antiClockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_word_order_question, container, false);

        woSpeaker = view.findViewById(R.id.woSpeaker);
        woNextBtn = view.findViewById(R.id.woNextBtn);
        woDescription = view.findViewById(R.id.woDescription);
        woName = view.findViewById(R.id.woName);

        // ANIMATION LAYOUT
        flowSource = view.findViewById(R.id.flowSource);
        flowTarget = view.findViewById(R.id.flowTarget);

        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();

        // RUN AUDIO POPUP
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Playback starts by itself half a second after the view is built; the guard skips it
            // if the host activity is gone or finishing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            // A tap while idle restarts the clip, and a tap while playing stops it; either way the
            // icon animation is flipped to match.
            woSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        } else {
            // Without a usable media URL the speaker is hidden and gets no click listener.
            woSpeaker.setVisibility(View.GONE);
        }

        if (description != null) {
            woDescription.getSettings().setJavaScriptEnabled(true);
            woDescription.getSettings().setSupportZoom(false);
            woDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            woDescription.getSettings().setDefaultTextEncodingName("utf-8");
            woDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Cached copies are preferred over the network when the description pulls in
            // resources.
            woDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            woDescription.getSettings().setAppCacheEnabled(true);
            woDescription.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            woDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            woDescription.getSettings().setSupportZoom(false);
            woDescription.getSettings().setUseWideViewPort(true);
            woDescription.getSettings().setLoadWithOverviewMode(true);

            final String replacedDesc = Util.changedHeaderHtml(description, "wordorder");

            // Loading with the asset folder as base URL lets relative references in the
            // description HTML resolve to files bundled with the app.
            woDescription.loadDataWithBaseURL("file:///android_asset/", replacedDesc, "text/html", "UTF-8", null);
        } else {
            woDescription.setVisibility(View.GONE);
        }

        // POPUP
        addPopupLayout(view);

        woName.setText(item.getName());

        LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        flowParams.setMargins(0, 0, 0, convertDpToPx(2));

        CenteredFlowLayout.LayoutParams layoutParams = new CenteredFlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        targetWords = new ArrayList<>();
        sourceWords = new ArrayList<>();

        for (Answer answer : answers) {
            sourceWords.addAll(Arrays.asList(answer.getDescription().split(" ")));

            Collections.shuffle(sourceWords);

            // The tiles of earlier answers are laid out again, shuffled in with this answer's.
            flowSource.removeAllViews();
            for (int i = 0; i < sourceWords.size(); i++) {
                Log.e(TAG, sourceWords.get(i));

                // Each tile starts white with dimmed text and an OnSourceClickListener, the
                // styling a tile has whenever it sits in the source row.
                TextView newWord = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                newWord.setText(sourceWords.get(i));
                newWord.setLayoutParams(layoutParams);
                newWord.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.white)));
                newWord.setTextColor(activity.getResources().getColor(R.color.text_black_54));
                newWord.setOnClickListener(new OnSourceClickListener());

                // The params passed to addView are the ones the tile keeps, replacing those set a
                // few lines above.
                flowSource.addView(newWord, new CenteredFlowLayout.LayoutParams(
                        convertDpToPx(2),
                        convertDpToPx(2)
                ));
            }
        }

        // The button starts dimmed and disabled; showNextBtn acts only on a disabled button, so
        // this starting state is what lets it be enabled later.
        woNextBtn.setOnClickListener(new myOnClickListener(index));
        woNextBtn.getBackground().setAlpha(64);
        woNextBtn.setEnabled(false);
        // With no tile to place, the answer is already complete.
        if (sourceWords.isEmpty()) showNextBtn();

        // RETURN THIS VIEW
        return view;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards only while a host is attached, since onDetach clears mListener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any audio still playing from an earlier screen is stopped first; a host that does not
        // implement the listener makes attaching fail with a RuntimeException.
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
        // Dropping the reference keeps onButtonPressed from calling a host the fragment has left.
        mListener = null;
    }

    /**
     * Field names start with a capital because Gson matches them by name to the JSON keys
     * "Description" and "IsSpeech".
     */
    private class Answer {
        String Description;
        boolean IsSpeech;

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public boolean isSpeech() {
            return IsSpeech;
        }

        public void setSpeech(boolean speech) {
            IsSpeech = speech;
        }
    }

    /***************************
     * POPUP
     */

    public void addPopupLayout(View view) {
        // Binds the popup views, which come from the same layout as the exercise.
        maskView = view.findViewById(R.id.maskView);
        popupLayout = view.findViewById(R.id.popupLayout);
        popupContent = view.findViewById(R.id.popupContent);
        popupTitle = view.findViewById(R.id.popupTitle);
        popupDesc = view.findViewById(R.id.popupDesc);
        popupIcon = view.findViewById(R.id.popupIcon);
        popupCloseBtn = view.findViewById(R.id.popupCloseBtn);

        // The note is parsed as HTML, using legacy mode on API 24 and above and the older
        // one-argument call below that.
        if (note != null) {
            System.out.println("note CONVERSATION " + note);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
            } else {
                popupDesc.setText(Html.fromHtml(note));
            }
        }

        // CLOSE LISTENER
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The note starts hidden, and showPopup decides for each result whether it shows.
        popupDesc.setVisibility(View.GONE);

        // CLEAR UP FIRST
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    private void showPopup() {
        try {
            // Plays the correct or wrong sound from the app's assets; an IOException is only
            // logged, so the popup still appears.
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The mask is raised first and the popup second, so the popup ends up above the mask.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note shows only after a wrong answer that has a note: wrong with a note gives
        // VISIBLE, while a correct answer or no note gives GONE.
        int visibility = yourResult || note == null ? View.GONE : View.VISIBLE;
        popupDesc.setVisibility(visibility);

        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);

        popupTitle.setText(yourResult ? Util.getCorrectMessages() : Util.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Util.getCorrectIcon()) : activity.getResources().getDrawable(Util.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayHeight = dm.heightPixels;
        int displayWidth = dm.widthPixels;

        // SLIDE IN FROM THE RIGHT
        animation = new TranslateAnimation(displayWidth, 0f, 0f, 0f);

        // ANIMATION LISTENER
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The button is re-enabled and relabelled half a second after the slide ends, so
                // the second press cannot come before the popup is in place; from the first press
                // that is 750 + 200 + 500 = 1450 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        woNextBtn.setText(R.string.cont);
                    }
                }, 500);
            }
        });

        animation.setDuration(200);
        // The start offset is applied before the animation runs and not kept after it, so the
        // popup rests at its layout position.
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);

        Util.printScr("showPopup yourResult " + displayWidth);
    }

    /**
     * Enables the button with the accent tint at full opacity; the isEnabled guard makes repeated
     * calls do nothing.
     */
    public void showNextBtn() {
        if (!woNextBtn.isEnabled()) {
            woNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            woNextBtn.getBackground().setAlpha(255);
            woNextBtn.setEnabled(true);
        }
    }

    /**
     * Reverses showNextBtn: black tint at alpha 64 of 255, about a quarter opacity, and disabled.
     */
    public void hideNextBtn() {
        if (woNextBtn.isEnabled()) {
            woNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            woNextBtn.getBackground().setAlpha(64);
            woNextBtn.setEnabled(false);
        }
    }

    /***********************
     * VIEW CLICK LISTENER
     */

    private class myOnClickListener implements View.OnClickListener {

        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Second press: the view is disabled at once so repeat taps during the delay cannot
            // report the points twice.
            if (isAnswered) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        VocabularyActivity vocabularyActivity = (VocabularyActivity) activity;
                        if (vocabularyActivity != null) {
                            // The total always grows by the item's points, and the earned score
                            // only when the answer was right; with 10 points and a wrong answer
                            // the total gains 10 and the score gains 0.
                            vocabularyActivity.addTotalPoint(point);
                            vocabularyActivity.addPoint(yourResult ? point : 0);
                            vocabularyActivity.isLastFragment(index);
                            vocabularyActivity.goNextFragment(index);
                        }
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            } else {
                // First press: marking the item answered and disabling the button keeps taps
                // during the check from starting a second check.
                isAnswered = true;
                woNextBtn.setText("Đang kiểm tra");
                hideNextBtn();

                // Words are joined with no separator, so the target tiles "Hello" and "world" give
                // "Helloworld".
                String myAnswer = "";
                for (int i = 0; i < targetWords.size(); i++) {
                    myAnswer += targetWords.get(i);
                }

                // Only the first answer counts, with its spaces removed and case ignored: "hello
                // World" becomes "helloWorld", which equals "Helloworld" ignoring case; with no
                // answers the expected text is empty.
                String rightAnswer = answers.isEmpty() ? "" : answers.get(0).getDescription().replaceAll(" ", "");
                yourResult =  myAnswer.equalsIgnoreCase(rightAnswer);


                // The label gains a dot at 250, 500 and 750 ms, and the popup opens with the third
                // dot.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        woNextBtn.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                woNextBtn.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        woNextBtn.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
            }
        }
    }

    /*****************
     * HELPER
     */

    private class OnTargetClickListener implements View.OnClickListener {

        public OnTargetClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The listener is swapped so the next tap on this tile moves it back to the target
            // row.
            view.setOnClickListener(new OnSourceClickListener());
            TextView textView = (TextView) view;
            String newString = textView.getText() + "";
            // Removes the first entry equal to the tile's text.
            targetWords.remove(newString);

            textView.setTextColor(activity.getResources().getColor(R.color.text_black_54));
            textView.setTypeface(Typeface.DEFAULT);
            view.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.white)));

            flowTarget.removeView(view);
            flowSource.addView(view);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            animatorSet.playTogether(objectAnimator);

            animatorSet.setDuration(250).start();

            // A tile leaving the target row means not every tile is placed, so the button is
            // disabled again.
            hideNextBtn();
        }
    }

    private class OnSourceClickListener implements View.OnClickListener {

        int position;

        public OnSourceClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The listener is swapped so the next tap on this tile returns it to the source row.
            view.setOnClickListener(new OnTargetClickListener());

            TextView textView = (TextView) view;
            String newString = textView.getText() + "";

            ((VocabularyActivity) getActivity()).speakOut(newString);
            targetWords.add(newString);

            textView.setTextColor(activity.getResources().getColor(R.color.white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            view.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.web_color)));

            flowSource.removeView(view);
            flowTarget.addView(view);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f);
            animatorSet.playTogether(objectAnimator);

            animatorSet.setDuration(250).start();
            // The button is enabled only once every tile is in the target row, for example the
            // fifth of five tiles.
            if (targetWords.size() == sourceWords.size()) {
                showNextBtn();
            }
        }
    }

    /******************
     * ANIMATION
     */

    public void toggleVolumeAnimation(final boolean toggleVolume) {
        // Rotates clockwise when starting and in reverse when stopping, then after 250 ms swaps
        // the icon: pause while playing, play while stopped.
        woSpeaker.startAnimation(toggleVolume ? clockwise : antiClockwise);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                woSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    /***************************
     * UTIL UNITS
     */

    public int convertDpToPx(int dp) {
        // Multiplies dp by the screen density and truncates: 2 dp at a density of 2.625 gives
        // 5.25, stored as 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class MyOnError implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false lets MediaPlayer go on to call its completion listener; the
            // isPlaying guard resets the icon only once.
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            return false;
        }
    }

    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Reached when the clip ends by itself; the guard skips the reset if a tap already
            // stopped the speaker.
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Contract that onAttach requires the host to implement; onButtonPressed passes a URI through
     * it.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}
