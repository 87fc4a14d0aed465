/*
 * Shows one fill-in-the-blank question. onCreate reads optional metadata JSON from the Item and
 * rewrites each bracketed answer in the description into a blank: an empty span with a shuffled
 * word bank appended when Hint is set, a text input otherwise. onCreateView loads that HTML into a
 * WebView with a JavaScript bridge. Page scripts call back through JavaScriptInterface to enable
 * the next button or deliver the result, which scores the answer and slides in a popup. The next
 * button works in two phases through isAnswered: the first click locks the page and asks the
 * script to check, and the second click moves on. The isPlaying flag is shared by the delayed
 * autoplay, the speaker button and both MediaPlayer listeners.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FillQuestionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FillQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FillQuestionFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String TAG = "Fill:";
    /**
     * Matches an img tag in any letter case and captures its src value, quoted with single or
     * double quotes, in group 1.
     */
    private static final String IMG_REGEX = "<[iI][mM][gG][^>]+[sS][rR][cC]\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    /**
     * Matches a centered paragraph and lazily captures its inner HTML; the word bank appended in
     * onCreate uses this same paragraph markup.
     */
    private static final String DES_REGEX = "<p style=\"text-align: center;\">(.*?)</p>";
    /**
     * Captures the text between square brackets. Non-greedy, so "[am] and [is]" gives two matches,
     * "am" and "is", not one spanning "am] and [is".
     */
    private static final String ANS_REGEX = "\\[(.*?)\\]";
    /**
     * Key passed to Util.changedHeaderHtml together with the description HTML.
     */
    private static final String CSS = "fill";

    private Item item;
    private String description, mediaUrl, note;
    /**
     * yourResult is set by the page through getResult; isAnswered switches the next button from
     * checking to advancing; hint selects word-bank markup over text inputs; exactly is sent to
     * the page after load.
     */
    private boolean yourResult, isAnswered, hint, exactly;
    /**
     * Score for this question, from the "Point" key, 0 when absent.
     */
    private int index, point;
    private boolean isPlaying = false;

    /**
     * Metadata "Words" entries followed by every bracketed answer, shuffled together; rendered as
     * the word bank in hint mode.
     */
    private ArrayList<String> words;
    /**
     * Read from "Allow" and "Deny", empty when those keys are absent; sent with exactly to the
     * page once it has loaded.
     */
    private String allow, deny;
    private Activity activity;
    private Animation animPulse;
    private WebView fillDescription;
    private TextView fillName;
    private Button fillNextBtn;
    private ImageView fillSpeaker;

    //popup
    private FrameLayout popupLayout;
    private View maskView;
    private LinearLayout popupContent;
    private TextView popupTitle, popupDesc;
    private ImageView popupIcon, popupCloseBtn;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public FillQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FillQuestion.
     */
    public static FillQuestionFragment newInstance(Item item, int index) {
        // The Item is stored as a Serializable argument so it is restored with the fragment;
        // onCreate reads both values back.
        FillQuestionFragment fragment = new FillQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All parsing runs here, before any view exists, so description already holds the finished
        // HTML when onCreateView loads it.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();
            words = new ArrayList<>();
            int totalLen = 0;
            try {
                String metaDataValue = item.getMetaData();
                // Metadata text that begins with "null" counts as absent, so no key is read and
                // every metadata field keeps its Java default.
                if(metaDataValue.startsWith("null")) {
                    metaDataValue = null;
                }
                if(metaDataValue != null) {
                    JSONObject jMetadata = new JSONObject(metaDataValue);
                    // Each key is optional and falls back to the default shown. A value of the
                    // wrong type throws JSONException, which stops the remaining keys from being
                    // read.
                    point = jMetadata.has("Point") ? jMetadata.getInt("Point") : 0;
                    note = jMetadata.has("Note") ? jMetadata.getString("Note") : null;
                    hint = jMetadata.has("Hint") ? jMetadata.getBoolean("Hint") : false;
                    mediaUrl = jMetadata.has("MediaUrl") ? jMetadata.getString("MediaUrl") : null;
                    exactly = jMetadata.has("Exactly") ? jMetadata.getBoolean("Exactly") : false;
                    allow = jMetadata.has("Allow") ? jMetadata.getString("Allow") : "";
                    deny = jMetadata.has("Deny") ? jMetadata.getString("Deny") : "";
                    Log.e(TAG, "mediaUrl" + mediaUrl);
                    if(jMetadata.has("Words")) {
                        String strWords = jMetadata.getString("Words");
                        // "Words" is pipe-separated, so "cat|dog" yields two entries; the pipe is
                        // escaped because split takes a regex.
                        String[] lstWords = strWords.split("\\|");
                        words.addAll(Arrays.asList(lstWords));
                    }
                }
            } catch (JSONException e) {
                // JSON errors are only logged; fields assigned before the failure keep their
                // values.
                e.printStackTrace();
            }
            description = item.getDescription();
            if(description != null) {
                String strShufftledWords = "";
                // Bracketed answers are added after the metadata words, so the bank holds both
                // extra words and the correct answers; getTagValues splits "[a|b]" into "a" and
                // "b".
                words.addAll(getTagValues(description, ANS_REGEX));
                // Shuffling keeps the bank order from revealing the order of the blanks.
                Collections.shuffle(words);
                for (String word : words) {
                    Log.e(TAG, word + " dai " + word.length());
                    // Each word becomes a span that carries its text both as content and in the
                    // android-data-fill attribute.
                    strShufftledWords += "<span class=\"android-word\" android-data-fill=\"" + word + "\">" + word + "</span>";
                    totalLen += word.length();
                }
                Log.e(TAG, strShufftledWords);
                String clazz = "";
                if(hint){
                    // Integer average word length picks the blank size: "a" and "I" give 2/2 = 1,
                    // so android-small; "cat" and "dog" give 6/2 = 3, so android-big. Only
                    // computed in hint mode.
                    int aveLen = totalLen/words.size();
                    if(aveLen > 1) {
                        clazz = " android-big";
                    } else {
                        clazz = " android-small";
                    }
                }
                if(hint){
                    // Each bracket becomes an empty span holding the expected answer in
                    // android-data-fill through $1; contenteditable is !hint, which is always
                    // "false" in this branch. For "[a|b]" the attribute holds the whole "a|b".
                    description = description.replaceAll(ANS_REGEX, "<span class=\"android-data-fill" + clazz + "\"  contenteditable=\"" + !hint + "\" android-data-fill=\"$1\"></span>");
                } else {
                    // Text-input mode; clazz is still "" here because it is only set when hint is
                    // true.
                    description = description.replaceAll(ANS_REGEX, "<input class=\"android-data-edit" + clazz + "\" type=\"text\" android-data-fill=\"$1\"/>");
                }
                // The word bank is appended as a centered paragraph only in hint mode.
                description = hint ? description + "<p style=\"text-align: center;\">" + strShufftledWords + "</p>" : description;
                Log.e(TAG, description);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fill_question, container, false);
        fillDescription = (WebView) view.findViewById(R.id.fillDescription);
        fillName = (TextView) view.findViewById(R.id.fillName);
        fillNextBtn = (Button) view.findViewById(R.id.fillNextBtn);
        fillSpeaker = (ImageView) view.findViewById(R.id.fillSpeaker);

        // One listener pair is shared by autoplay and the speaker button, so either way of
        // starting playback is reset the same way.
        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();

        // Audio controls appear only when mediaUrl is non-empty and not the literal text "null";
        // otherwise the speaker is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Autoplay starts 500 ms after the view is built; the check inside skips it when the
            // fragment has lost its activity or the activity is finishing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            fillSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles playback. isPlaying is flipped before the call so the completion and
                    // error listeners see the new state.
                    if (!isPlaying) {
                        isPlaying = true;
                        toggleVolumeAnimation(true);
                        Util.playAudio(mediaUrl, getActivity(), myCompleteListener, myOnError);
                    } else {
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                        Util.stopAudio();
                    }
                }
            });
        } else {
            Log.e(TAG, "ẩn");
            fillSpeaker.setVisibility(View.GONE);
        }

        Util.readImageUrl(description);
        if(description != null) {
            // JavaScript must be on for both the bridge and the javascript: URLs loaded later.
            fillDescription.getSettings().setJavaScriptEnabled(true);
            fillDescription.getSettings().setDomStorageEnabled(true);
            fillDescription.getSettings().setSupportZoom(false);
            // Exposes JavaScriptInterface to page scripts as JSInterface. Bridge methods are
            // invoked off the UI thread, which is why each one posts its view work through
            // runOnUiThread.
            fillDescription.addJavascriptInterface(new JavaScriptInterface(activity), "JSInterface");
            fillDescription.getSettings().setDefaultTextEncodingName("utf-8");
            // Uses cached resources when available and the network only otherwise.
            fillDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            fillDescription.getSettings().setAppCacheEnabled(true);
            fillDescription.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
            fillDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            fillDescription.getSettings().setUseWideViewPort(true);
            fillDescription.getSettings().setLoadWithOverviewMode(true);
            String htmlData = Util.changedHeaderHtml(description, CSS);
            fillDescription.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs only after the page has finished loading, so the page's scripts exist
                    // when the call arrives. Sends one comma-joined string: exactly true, allow
                    // "x", deny "" gives "true,x,", escaped for a single-quoted literal.
                    view.loadUrl("javascript:setExactlyAllowDeny('" + escapeJs(exactly + "," + allow + "," + deny) + "')");
                }
            });
            // The asset base URL lets relative references in the HTML resolve against the app's
            // assets folder.
            fillDescription.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
            Log.e(TAG, "htmlData: " + htmlData);
        } else {
            fillDescription.setVisibility(View.GONE);
        }

        // The popup views must be bound here, before the page can trigger showPopup.
        addPopupLayout(view);

        fillName.setText(item.getName());
        fillNextBtn.setOnClickListener(new myOnClickListener(index));
        // The next button starts disabled and dimmed to alpha 64 of 255 until the page reports the
        // blanks as complete.
        fillNextBtn.getBackground().setAlpha(64);
        fillNextBtn.setEnabled(false);

        return view;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first; escaping quotes first would let the second replace double
        // the backslash just added. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Binds the popup views, loads the note as HTML and hides the whole popup; the note text stays
     * hidden until showPopup decides to show it.
     */
    public void addPopupLayout(View view) {
        popupLayout = (FrameLayout)view.findViewById(R.id.popupLayout);
        maskView = view.findViewById(R.id.maskView);
        popupContent = (LinearLayout)view.findViewById(R.id.popupContent);
        popupTitle = (TextView)view.findViewById(R.id.popupTitle);
        popupDesc = (TextView)view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView)view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView)view.findViewById(R.id.popupCloseBtn);

        if(note != null) {
            System.out.println("note CONVERSATION " + note);
            // API 24 and later take the flags overload of fromHtml; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
            } else {
                popupDesc.setText(Html.fromHtml(note));
            }
        }

        // Closing only hides the popup and mask; it does not advance to the next question.
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Forwards to the host only while attached, since mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The isEnabled guard makes repeated reports from the page cheap: restyling happens only on an
     * actual state change, to accent tint at full opacity.
     */
    public void showNextButton(){
        if(!fillNextBtn.isEnabled()) {
            fillNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            fillNextBtn.getBackground().setAlpha(255);
            fillNextBtn.setEnabled(true);
        }
    }

    /**
     * Mirror of showNextButton: black tint at alpha 64, disabled, and only when currently enabled.
     */
    public void hideNextButton(){
        if(fillNextBtn.isEnabled()) {
            fillNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            fillNextBtn.getBackground().setAlpha(64);
            fillNextBtn.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing before this question attaches. Hosts that do not implement
        // the listener interface fail fast with a RuntimeException.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Next-button handler holding the question index for goNextFragment.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;
        public myOnClickListener(int index){
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Second click: the button is disabled at once so repeated taps cannot queue extra
            // moves, then after Util.DELAY_TO_NEXT_FRAG the activity advances past this index,
            // unless the fragment has been detached.
            if(isAnswered) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity)getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            } else {
                ((VocabularyActivity)getActivity()).hideSoftKeyboard();
                // First click: hides the keyboard, disables the button, marks the question
                // answered so the next click advances, and removes focus from the page before
                // asking it to disableAll.
                hideNextButton();
                fillNextBtn.setText("Đang kiểm tra");
                isAnswered = true;
                fillDescription.clearFocus();
                fillDescription.setFocusable(false);
                fillDescription.setFocusableInTouchMode(false);
                fillDescription.loadUrl("javascript:disableAll()");
                // Three 250 ms steps add one dot to the label each, so checkYourAnswerInJS runs
                // 750 ms after the click; the result returns through getResult.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillNextBtn.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillNextBtn.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillNextBtn.setText("   Đang kiểm tra...");
                                        checkYourAnswerInJS();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
            }
        }
    }

    /**
     * Collects group 1 of every match, splitting pipe-separated values: "[a|b] x [c]" yields a, b,
     * c. The regex must define a capture group.
     */
    private ArrayList<String> getTagValues(final String str, String regex) {
        final ArrayList<String> tagValues = new ArrayList<>();
        final Matcher matcher = Pattern.compile(regex).matcher(str);
        while (matcher.find()) {
            if(matcher.group(1).indexOf("|") > -1) {
                String[] values = matcher.group(1).split("\\|");
                for (String value: values) {
                    tagValues.add(value);
                }
            } else tagValues.add(matcher.group(1));
        }
        return tagValues;
    }

    /**
     * Calls the check function matching the markup built in onCreate: spans in hint mode, inputs
     * otherwise.
     */
    private void checkYourAnswerInJS() {
        if(hint) {
            fillDescription.loadUrl("javascript:checkFill()");
        } else {
            fillDescription.loadUrl("javascript:checkEdit()");
        }
    }

    /**
     * Plays the result sound, adds point to the total and to the score only when correct, shows
     * the popup styled for the result, and slides it in; once the slide ends the button is
     * re-enabled as continue.
     */
    private void showPopup() {
        try {
            // A sound failure is only logged, so scoring and the popup still happen.
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        VocabularyActivity vocabularyActivity = (VocabularyActivity) activity;
        // activity was captured in onCreate and may be null, in which case scoring is skipped.
        if(vocabularyActivity != null) {
            vocabularyActivity.addTotalPoint(point);
            vocabularyActivity.addPoint(yourResult ? point : 0);
            vocabularyActivity.isLastFragment(index);
        }
        maskView.bringToFront();
        popupLayout.bringToFront();
        // The note is shown only for a wrong answer that has a note.
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Util.getCorrectMessages() : Util.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Util.getCorrectIcon()) : activity.getResources().getDrawable(Util.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Slides horizontally from one screen width to 0, so on a 1080 px wide display the popup
        // moves from x = 1080 to its place over 200 ms.
        animation = new TranslateAnimation(width , 0 , 0 ,  0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 500 ms after the slide, the button is enabled with the continue label;
                // isAnswered is already true, so the next click advances.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextButton();
                        fillNextBtn.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        // Applies the start offset before the animation runs and does not keep the end state.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Log.e(TAG, "showPopup yourResult " + width);
    }
    /**
     * Recreated on every showPopup call.
     */
    private TranslateAnimation animation;

    /**
     * Bridge object whose annotated methods are callable from page scripts.
     */
    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void getResult(final boolean result) {
            // Stored on the bridge thread before posting; showPopup reads it 250 ms later on the
            // UI thread.
            yourResult = result;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopup();
                        }
                    });
                }
            }, 250);
        }

        @JavascriptInterface
        public void isFilled(final boolean filled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(filled){
                                showNextButton();
                            } else {
                                hideNextButton();
                            }
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void showText(final String text) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG + "TEXT = ", text);
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void isEdited(final boolean edited) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(edited){
                                showNextButton();
                            } else {
                                hideNextButton();
                            }
                        }
                    });
                }
            }, 50);
        }
    }
    /**
     * Converts dp to pixels with the display density; 16 dp at density 2.0 gives 32 px, and the
     * cast truncates any fraction.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Damped oscillation 1 - e^(-t/amplitude)·cos(frequency·t): 0 at t = 0, and with amplitude 1
     * and frequency 10 about 1.309 at t = 1, so it overshoots before settling. The field defaults
     * are replaced by the constructor.
     */
    private class MyBounceInterpolator implements Interpolator {
        double mAmplitude = 1;
        double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Resets the speaker when playback ends; the isPlaying check avoids a second reverse animation
     * after a manual stop.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Returning false reports the error as unhandled, so MediaPlayer also calls the completion
     * listener; by then isPlaying is false, so no second animation runs.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            return false;
        }
    }

    /**
     * Rotates forward when starting and in reverse when stopping, then after 250 ms swaps the icon
     * to pause while active and play otherwise. Both animations are loaded on every call.
     */
    public void toggleVolumeAnimation(final boolean active) {
        Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animation2 = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        fillSpeaker.startAnimation(!active ? animation2 : animation1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fillSpeaker.setImageResource(!active ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }
}
