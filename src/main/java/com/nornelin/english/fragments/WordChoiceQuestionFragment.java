/*
 * Presents one word-choice question: the item's JSON metadata is split into tappable word chips,
 * the learner toggles the chips they think are marked, and a button grades the choice and then
 * moves on. onCreateView parses the metadata and builds one flow row per answer line, plus a
 * parallel list of WordChoiceQuestion records whose positions match each chip's WordClickListener
 * index. Tapping chips flips their Checked flags and enables the button. The first button press
 * compares every Checked flag with the bracket-derived Status, shows a sliding result popup and
 * reports points to VocabularyActivity; the second press asks that activity to advance. Optional
 * audio autoplays and is toggled by the speaker icon, with isPlaying shared between the click
 * handler and the player callbacks.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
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

import com.nornelin.CenteredFlowLayout;
import com.nornelin.FlowLayout;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordChoiceQuestionFragment extends Fragment {
    private static final String TAG = "WordChoiceQuestion";
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String CSS = "wordchoice";
    private Item item;
    private String description;
    private String imageUrl;
    private String mediaUrl;
    private String note;
    /**
     * Score value from the metadata "Point" key, 0 when absent; on grading it is always added to
     * the activity's total and added to the earned points only for a correct answer.
     */
    private int point;
    /**
     * Position of this question in the activity's sequence, passed back to goNextFragment and
     * isLastFragment.
     */
    private int index;
    /**
     * Switches the fragment from answering to answered: once true, word taps are ignored and the
     * button navigates instead of grading.
     */
    private boolean isAnswered;
    private int numOfAnswer = 0;
    private TextView wordChoiceName;
    private ImageView wordChoiceSpeaker;
    private WebView wcqDescription;
    private Button wcqNextButton;
    private LinearLayout questionContent;
    /**
     * One entry per chip across all rows, in the same order as the running chip counter, so a
     * WordClickListener's position indexes straight into this list.
     */
    private ArrayList<WordChoiceQuestion> yourAnswer;
    /**
     * Raw text of each non-blank answer row, in the order the rows appear.
     */
    private ArrayList<String> systemQuestion;
    private OnFragmentInteractionListener mListener;
    private Activity activity;
    private boolean isPlaying = false;
    /**
     * Grading outcome saved by the first button press and read later by showPopup once the
     * checking animation has finished.
     */
    private boolean yourResult;
    private Animation animPulse;
    private TranslateAnimation animation;
    private View maskView;
    private FrameLayout popupLayout;
    private TextView popupTitle;
    private TextView popupDesc;
    private LinearLayout popupContent;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;

    public WordChoiceQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the item and its index into the argument bundle, so onCreate can read them back when
     * the fragment is created or recreated by the framework.
     */
    public static WordChoiceQuestionFragment newInstance(Item item, int index) {
        WordChoiceQuestionFragment fragment = new WordChoiceQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the item stays null, and onCreateView, which reads it right away,
        // depends on newInstance having been used.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            isAnswered = false;
            activity = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_word_choice_question, container, false);

        wordChoiceName = (TextView) view.findViewById(R.id.wordChoiceName);
        wcqNextButton = (Button) view.findViewById(R.id.wcqNextButton);
        questionContent = (LinearLayout) view.findViewById(R.id.questionContent);

        wcqDescription = (WebView) view.findViewById(R.id.wcqDescription);
        wordChoiceSpeaker = (ImageView) view.findViewById(R.id.wordChoiceSpeaker);

        description = item.getDescription();
        Log.e(TAG + item.getName(),"" + item);
        // Without a description the WebView is hidden instead of loading an empty page.
        if(description!=null){
            wcqDescription.getSettings().setJavaScriptEnabled(true);
            wcqDescription.getSettings().setSupportZoom(false);
            wcqDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            wcqDescription.getSettings().setDefaultTextEncodingName("utf-8");
            wcqDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wcqDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            wcqDescription.getSettings().setAppCacheEnabled(true);
            wcqDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            wcqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            wcqDescription.getSettings().setSupportZoom(false);
            wcqDescription.getSettings().setUseWideViewPort(true);
            wcqDescription.getSettings().setLoadWithOverviewMode(true);

            String html = Util.changedHeaderHtml(description, CSS);
            // The asset base URL lets relative links in the wrapped HTML resolve against the app's
            // assets folder.
            wcqDescription.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            wcqDescription.setVisibility(View.GONE);
        }

        yourAnswer = new ArrayList<>();
        systemQuestion = new ArrayList<>();
        try {
            String metaData = item.getMetaData();
            // Metadata that begins with the text "null" is treated as absent, so no rows are built
            // and point stays 0.
            if(metaData.startsWith("null"))
                metaData = null;
            if(metaData!=null){
                JSONObject json = new JSONObject(metaData);
                // "Answers" is required; if it is missing, the JSONException is caught below and
                // the optional keys further down are never read.
                JSONArray jsonArray = json.getJSONArray("Answers");
                point = json.has("Point")?json.getInt("Point"):0;
                note = json.has("Note")?json.getString("Note"):null;
                mediaUrl = json.has("MediaUrl")?json.getString("MediaUrl"):null;
                imageUrl = json.has("ImageUrl")?json.getString("ImageUrl"):null;
                FlowLayout.LayoutParams params3 = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.WRAP_CONTENT,
                        FlowLayout.LayoutParams.WRAP_CONTENT
                );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0,0,0,convertDpToPx(8));
                CenteredFlowLayout.LayoutParams params2 = new CenteredFlowLayout.LayoutParams(
                        CenteredFlowLayout.LayoutParams.WRAP_CONTENT,
                        CenteredFlowLayout.LayoutParams.WRAP_CONTENT
                );
                // i walks the answer rows while p counts chips across all rows; skipped blank rows
                // do not advance p, so p always matches the next free index in yourAnswer.
                for (int i=0, s=0, p=0, len = jsonArray.length(); i < len; i++) {
                    String rowText = jsonArray.getJSONObject(i).getString("Description");
                    boolean isSpeech = false;
                    if(jsonArray.getJSONObject(i).has("IsSpeech")) {
                        if(jsonArray.getJSONObject(i).getBoolean("IsSpeech"))
                            isSpeech = true;
                    }
                    String separator = jsonArray.getJSONObject(i).has("Separator")?jsonArray.getJSONObject(i).getString("Separator"):" ";
                    // A present but empty Separator value falls back to a single space.
                    if(separator.length()==0) separator = " ";
                    // Rows that are empty or only whitespace are skipped entirely, adding neither
                    // chips nor systemQuestion entries.
                    if(!rowText.trim().equals("") && rowText.length()>0) {
                        systemQuestion.add(rowText);
                        // Collapses whitespace runs, so with the default space separator "I  [am]
                        // happy" splits into exactly three tokens: "I", "[am]" and "happy".
                        rowText = rowText.trim().replaceAll("\\s+", " ");
                        s += (rowText+" ").length();
                        Log.e(TAG, "dòng " + i + ":" + separator);
                        // the separator is used as a regex, so a pipe must be escaped
                        if(separator.equals("|")) separator = "\\|";
                        String [] array = rowText.split(separator);
                        // More than one answer row gives left-aligned FlowLayout rows, and every
                        // row after the first gets a top border; a single row is centered instead.
                        if(len>1){
                            FlowLayout layout = new FlowLayout(getActivity());
                            layout.setLayoutParams(params);
                            layout.setClipChildren(false);
                            layout.setClipToPadding(false);
                            layout.setPadding(0, convertDpToPx(8), 0, 0);
                            if(i>0)
                                layout.setBackgroundResource(R.drawable.top_border_bg);
                            for(int ii = 0; ii < array.length; ii++) {
                                // Record and chip are added together at index p, so the listener
                                // created with p below refers to this record.
                                yourAnswer.add(new WordChoiceQuestion(array[ii], isSpeech));
                                TextView loadTxt = (TextView) this.activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                loadTxt.setLayoutParams(params3);
                                // The chip shows only the bracketed part, for example "am" for the
                                // token "[am]".
                                loadTxt.setText(getTagValues(array[ii]));
                                loadTxt.setOnClickListener(new WordClickListener(p));
                                layout.addView(loadTxt, new FlowLayout.LayoutParams(convertDpToPx(4),convertDpToPx(4)));
                                p++;
                            }
                            questionContent.addView(layout);
                        } else {
                            CenteredFlowLayout layout = new CenteredFlowLayout(getActivity());
                            layout.setLayoutParams(params);
                            layout.setClipChildren(false);
                            layout.setClipToPadding(false);
                            layout.setPadding(0, convertDpToPx(8), 0, 0);
                            for (int ii = 0; ii < array.length; ii++) {
                                yourAnswer.add(new WordChoiceQuestion(array[ii], isSpeech));
                                TextView loadTxt = (TextView) this.activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                loadTxt.setLayoutParams(params2);
                                loadTxt.setText(getTagValues(array[ii]));
                                loadTxt.setOnClickListener(new WordClickListener(p));
                                // Chips get wider spacing (16 dp instead of 4 dp in the first
                                // value) when the row has fewer than five tokens.
                                layout.addView(loadTxt, new CenteredFlowLayout.LayoutParams((array.length<5?convertDpToPx(16):convertDpToPx(4)),convertDpToPx(8)));
                                p++;
                            }
                            questionContent.addView(layout);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On malformed JSON, the rows already added stay on screen, and the fields not yet
            // parsed keep their defaults.
            e.printStackTrace();
        }

        MyCompleteListener myCompleteListener = new MyCompleteListener();
        MyOnError myOnError = new MyOnError();
        // The literal text "null" counts as no media, matching how the metadata check above treats
        // it.
        if(mediaUrl!=null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")){
            // Autoplay starts half a second after the view is built; the guard stops playback if
            // the activity has gone away or is finishing in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            },500);
            wordChoiceSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isPlaying decides whether a tap starts or stops playback; the completion and
                    // error listeners reset it, so the next tap after the audio ends plays it
                    // again.
                    if(!isPlaying){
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
            wordChoiceSpeaker.setVisibility(View.GONE);
        }


        // Must run after the metadata has been parsed, because it reads note to fill the popup
        // description.
        addPopupLayout(view);

        wordChoiceName.setText(item.getName());
        wcqNextButton.setOnClickListener(new myOnClickListener(index));
        // The button starts disabled and dimmed to alpha 64 out of 255 until at least one chip is
        // chosen.
        wcqNextButton.getBackground().setAlpha(64);
        wcqNextButton.setEnabled(false);

        return view;
    }

    /**
     * Resets the speaker icon and the playing flag when the audio ends on its own.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            toggleVolumeAnimation(false);
            isPlaying = false;
        }
    }

    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            toggleVolumeAnimation(false);
            isPlaying = false;
            // Returning false tells MediaPlayer the error was not handled, which makes it call the
            // completion listener as well; both reset the same state.
            return false;
        }
    }

    /**
     * Plays the forward rotation when playback starts and the reverse one when it stops, then
     * swaps the icon after 250 ms: the pause image while playing and the play image when stopped.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        // load the animation
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animation2 = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        wordChoiceSpeaker.startAnimation(toggleVolume ? animation : animation2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                wordChoiceSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        },250);
    }

    /**
     * Binds the popup views, loads note as HTML and hides the popup, mask and description until
     * showPopup reveals them.
     */
    public void addPopupLayout(View view){
        maskView = view.findViewById(R.id.maskView);

        popupLayout = (FrameLayout)view.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout)view.findViewById(R.id.popupContent);
        popupTitle = (TextView)view.findViewById(R.id.popupTitle);
        popupDesc = (TextView)view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);
        if (note != null) {
            System.out.println("note CONVERSATION " + note);
            // From Android N onward, fromHtml needs an explicit mode flag; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
            } else {
                popupDesc.setText(Html.fromHtml(note));
            }
        }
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

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The isEnabled check makes repeated calls harmless, so chip taps can call it each time
     * without re-tinting an already enabled button.
     */
    public void showNextBtn(){
        if (!wcqNextButton.isEnabled()) {
            wcqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            wcqNextButton.getBackground().setAlpha(255);
            wcqNextButton.setEnabled(true);
        }
    }

    /**
     * Mirror of showNextBtn: it re-tints, dims and disables only when the button is currently
     * enabled.
     */
    public void hideNextBtn(){
        if (wcqNextButton.isEnabled()) {
            wcqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            wcqNextButton.getBackground().setAlpha(64);
            wcqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any audio still playing is stopped whenever the fragment is attached.
        Util.stopAudio();
        // The host activity must implement OnFragmentInteractionListener; any other host makes
        // attachment fail with a RuntimeException.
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
     * The answer is correct only when every chip's Checked equals its Status: all bracketed words
     * chosen and no others. With tokens "I", "[am]", "happy", choosing just "am" passes, but
     * choosing "am" and "happy" fails. An empty list returns true.
     */
    public boolean checkYourAnswer(){
        boolean result = true;
        for (int j = 0; j < yourAnswer.size(); j++) {
            WordChoiceQuestion word = yourAnswer.get(j);
            if((word.Status && !word.Checked) || (!word.Status && word.Checked)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Number of chips currently selected; WordClickListener uses it to enable the button only
     * while the count is above zero.
     */
    public int choiceCount(){
        int result = 0;
        for (int j = 0; j < yourAnswer.size(); j++) {
            WordChoiceQuestion word = yourAnswer.get(j);
            if(word.Checked) {
                result++;
            }
        }
        return result;
    }

    /**
     * Drives both presses of the main button; the index it holds is the question position
     * forwarded to goNextFragment.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            if(isAnswered){
                // Disabling the button first stops repeated taps from queueing more than one
                // navigation during the delay.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                },Util.DELAY_TO_NEXT_FRAG);
            } else {
                // Grading happens at once, but the popup appears only after three 250 ms steps
                // that extend the label with dots, about 750 ms in total.
                yourResult = checkYourAnswer();
                wcqNextButton.setText("Đang kiểm tra");
                hideNextBtn();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wcqNextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wcqNextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wcqNextButton.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                },250);
                            }
                        },250);
                    }
                },250);
                // Set right away, not when the popup appears, so chip taps during the checking
                // animation are already ignored.
                isAnswered=true;
            }
        }
    }

    private void showPopup(){
        try {
            // Plays the correct or wrong sound from the assets; a failure to read it is logged and
            // the popup still shows.
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        VocabularyActivity va = (VocabularyActivity) activity;
        // Points are reported before the popup appears; isLastFragment receives this question's
        // index.
        if(va!=null){
            va.addTotalPoint(point);
            va.addPoint(yourResult?point:0);
            va.isLastFragment(index);
        }
        maskView.bringToFront();
        popupLayout.bringToFront();
        // The explanatory note is shown only for a wrong answer, and only when the metadata
        // supplied one.
        popupDesc.setVisibility(yourResult || note==null?View.GONE:View.VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult?R.drawable.popup_true_bg:R.drawable.popup_false_bg);
        popupTitle.setText(yourResult? Util.getCorrectMessages():Util.getWrongMessages());
        popupTitle.setTextColor(yourResult?activity.getResources().getColor(R.color.colorPrimary):activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground( yourResult?activity.getResources().getDrawable(Util.getCorrectIcon()):activity.getResources().getDrawable(Util.getWrongIcon()) );
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Slides the popup in from a full screen width to the right of its resting place over 200
        // ms.
        animation = new TranslateAnimation(width,0,0,0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Half a second after the slide ends, the button is re-enabled with the continue
                // label, so the next press takes the navigation branch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        wcqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Util.printScr("showPopup yourResult " + width);
    }

    /**
     * One chip's answer state: Status is the expected selection taken from square brackets,
     * Checked is the learner's toggle and IsSpeech enables text-to-speech on tap.
     */
    private class WordChoiceQuestion {
        public String Desc;
        public boolean Status;
        public boolean Checked;
        public boolean IsSpeech;

        public WordChoiceQuestion(String desc, boolean isSpeech) {
            IsSpeech = isSpeech;
            // Only a token containing both "[" and "]" counts as a correct word; a lone bracket
            // does not.
            if(desc.contains("[") && desc.contains("]")){
                Status = true;
            } else {
                Status = false;
            }
            // Desc keeps the whole token without brackets, so "x[y]z" becomes "xyz", while the
            // chip text from getTagValues is just "y".
            this.Desc = desc.replaceAll("\\[","").replaceAll("\\]","");
        }
    }

    private class WordClickListener implements View.OnClickListener {
        int pos;

        public WordClickListener(int position) {
            this.pos = position;
        }

        @Override
        public void onClick(View view) {
            // Taps after grading leave the selection untouched.
            if(!isAnswered) {
                WordChoiceQuestion wcq = yourAnswer.get(pos);
                TextView tv = (TextView) view;
                wcq.Checked = !wcq.Checked;
                if (wcq.IsSpeech){
                    ((VocabularyActivity) getActivity()).speakOut(wcq.Desc);
                }
                // Selected chips are tinted with the web color and white text; unselected ones go
                // back to white with dimmed black text.
                tv.setBackgroundTintList(ColorStateList.valueOf(wcq.Checked ? activity.getResources().getColor(R.color.web_color) : activity.getResources().getColor(R.color.white)));
                tv.setTextColor(wcq.Checked ? activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_black_54));
                if (choiceCount() > 0) {
                    showNextBtn();
                } else {
                    hideNextBtn();
                }
            }
        }
    }

    /**
     * Returns the contents of the last bracket pair when both kinds of bracket appear, for example
     * "a[b]c[d]" gives "d"; otherwise any stray bracket is removed, so "[x" gives "x".
     */
    private String getTagValues(String str) {
        if(str.contains("[") && str.contains("]")){
            final Pattern pattern = Pattern.compile("\\[(.*?)\\]");
            final Matcher matcher = pattern.matcher(str);
            while(matcher.find()){
                str = matcher.group(1);
            }
        } else {
            str = str.replaceAll("\\[","").replaceAll("\\]","");
        }
        return str;
    }

    public int convertDpToPx(int size) {
        // Converts using the screen density and truncates toward zero; at density 2.75, 8 dp gives
        // 22.0 and becomes 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }
}
