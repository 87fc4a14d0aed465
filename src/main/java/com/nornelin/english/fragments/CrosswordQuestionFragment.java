/*
 * Runs a spelling quiz: the answer words are joined into one letter string, six random alphabet
 * letters are mixed in, and the result is shuffled into a pool of tappable source boxes above an
 * equal-length row of empty target boxes. onCreate parses the item's JSON metadata and builds two
 * parallel Letter lists, and onCreateView turns each Letter into a TextView. Tapping a source
 * letter copies it into the lowest empty target slot and hides it. Tapping a filled target slot
 * clears it and reveals the source view again through the id stored on the Letter. The Next button
 * first grades the answer, shows a result popup and reports points to VocabularyActivity, then on
 * a second press moves to the next fragment.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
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
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all quiz state in fields shared by the lifecycle callbacks and the inner listeners; the
 * host activity must implement OnFragmentInteractionListener, and the Next and speaker handlers
 * also cast it to VocabularyActivity.
 */
public class CrosswordQuestionFragment extends Fragment {

    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Six distractor letters are drawn from this alphabet, so it needs at least six characters for
     * the subList call in addRandomCharacter.
     */
    private static final String PATTERN = "abcdefghijklmnopqrstuvwxyz";
    private static final String TAG = "CrosswordQuestion";
    private static final String CSS = "crossword";
    private Item item;
    private int index;
    /**
     * All answer descriptions joined with their spaces removed; its length sets the number of
     * target slots and totalFill, and checkYourAnswer compares against it ignoring case.
     */
    private String answers;
    /**
     * Holds one Letter per shuffled pool character, in the same order as the views in
     * sourceFlowLayout and the index given to each SourceLetterClickListener.
     */
    private ArrayList<Letter> sourceWord;
    /**
     * Holds one Letter per answer character, each starting empty; each Letter object is also the
     * tag of its target TextView so it can be found with findViewWithTag.
     */
    private ArrayList<Letter> targetWord;
    /**
     * Counts filled target slots and stays between 0 and totalFill; source taps stop at totalFill,
     * and reaching 0 disables Next.
     */
    private int numberFill;
    private int totalFill;
    private WebView crossDescription;
    private TextView crossName;
    private Button crossNextBtn;
    private LinearLayout crossTargetLayout;
    private LinearLayout crossSourceLayout;
    private OnFragmentInteractionListener mListener;
    private Activity activity;
    private int point;
    private String mediaUrl;
    private String note;
    private FrameLayout popupLayout;
    private View maskView;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private TextView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;
    /**
     * Becomes true on the first Next press, after which letter taps are ignored and the next press
     * navigates instead of grading.
     */
    private boolean isAnswered;
    private boolean yourResult;
    private boolean hint;
    private List<String> question;
    private String description;
    CenteredFlowLayout targetFlowLayout;
    CenteredFlowLayout sourceFlowLayout;
    private ImageView crossSpeaker;
    /**
     * True while the speaker shows its pause state; set by autoplay and taps, and cleared by the
     * completion and error listeners.
     */
    private boolean isPlaying = false;
    private Animation animPulse;

    public CrosswordQuestionFragment() {
        // Required empty public constructor
    }

    public static CrosswordQuestionFragment newInstance(Item item, int index) {
        CrosswordQuestionFragment fragment = new CrosswordQuestionFragment();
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
            isAnswered = false;
            sourceWord = new ArrayList<>();
            targetWord = new ArrayList<>();
            answers = "";
            description = item.getDescription();
            String metaData;
            try {
                metaData = item.getMetaData();
                // Metadata starting with "null" counts as absent, so the letter lists stay empty
                // and no letter boxes are drawn.
                if (metaData.startsWith("null")) metaData = null;
                if (metaData != null) {
                    JSONObject jsonObject = new JSONObject(metaData);
                    // Optional keys fall back to Point 0, null Note and MediaUrl, and Hint false;
                    // "Answers" is required, and if it is missing getJSONArray throws, the catch
                    // below logs it, and the letter lists stay empty.
                    point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                    hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");
                    JSONArray listAnswer = jsonObject.getJSONArray("Answers");
                    for (int i = 0; i < listAnswer.length(); i++) {
                        JSONObject object = listAnswer.getJSONObject(i);
                        // The local name shadows the field, which is why the list fields below use
                        // this. For answers "New York" and "cat" this loop builds "NewYorkcat",
                        // ten letters.
                        String sourceWord = object.getString("Description").trim();
                        sourceWord = sourceWord.replaceAll(" ", "");
                        answers += sourceWord;
                    }

                    totalFill = answers.length();
                    numberFill = 0;
                    // The pool holds answers.length() + 6 single-character strings, so
                    // "NewYorkcat" yields 16 shuffled entries.
                    question = addRandomCharacter(answers);
                    for (int i = 0; i < question.size(); i++) {
                        this.sourceWord.add(new Letter(question.get(i), false, false));
                    }

                    for (int i = 0; i < answers.length(); i++) {
                        this.targetWord.add(new Letter("", false, false));
                    }

                    Util.printScr(question.toString() + "--" + this.sourceWord.size() + "--" + this.targetWord.size());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crossword_question, container, false);
        crossName = view.findViewById(R.id.crossName);
        crossDescription = view.findViewById(R.id.crossDescription);
        crossNextBtn = view.findViewById(R.id.crossNextBtn);
        crossTargetLayout = view.findViewById(R.id.crossTargetLayout);
        crossSourceLayout = view.findViewById(R.id.crossSourceLayout);
        crossSpeaker = view.findViewById(R.id.crossSpeaker);

        crossName.setText(item.getName());
        if (description != null) {
            crossDescription.getSettings().setJavaScriptEnabled(true);
            crossDescription.getSettings().setSupportZoom(false);
            crossDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            crossDescription.getSettings().setDefaultTextEncodingName("utf-8");
            crossDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            crossDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            crossDescription.getSettings().setAppCacheEnabled(true);
            crossDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            crossDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            crossDescription.getSettings().setSupportZoom(false);
            crossDescription.getSettings().setUseWideViewPort(true);
            crossDescription.getSettings().setLoadWithOverviewMode(true);

            // The description is wrapped by Util.changedHeaderHtml with the crossword style name,
            // and the asset base URL lets relative references in that HTML load from the app's
            // assets.
            String header = Util.changedHeaderHtml(description, CSS);
            crossDescription.loadDataWithBaseURL("file:///android_asset/", header, "text/html", "UTF-8", null);
        } else {
            crossDescription.setVisibility(View.GONE);
        }

        MyCompleteListener myCompleteListener = new MyCompleteListener();
        MyOnError myOnError = new MyOnError();

        // Audio is enabled only for a non-empty URL that is not the literal text "null"; otherwise
        // the speaker icon is removed.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Playback starts 500 ms after the view is built, and run returns early when the
            // activity is gone or finishing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            // A tap while idle starts playback and the pause icon; a tap while playing stops it
            // through Util.stopAudio. The listeners reset isPlaying when playback ends, so a later
            // tap plays from the start again.
            crossSpeaker.setOnClickListener(new View.OnClickListener() {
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
            crossSpeaker.setVisibility(View.GONE);
        }

        CenteredFlowLayout.LayoutParams layoutParams = new CenteredFlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        targetFlowLayout = new CenteredFlowLayout(getActivity());
        sourceFlowLayout = new CenteredFlowLayout(getActivity());

        // Builds one blank target box per answer letter; its tag is the Letter itself, which is
        // how SourceLetterClickListener finds the box to write into, and i fixes which Letter the
        // box clears.
        for (int i = 0; i < targetWord.size(); i++) {
            TextView textView = (TextView) activity.getLayoutInflater().inflate(
                    R.layout.cross_text_layout, null);
            textView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.cross_text_block));
            textView.setLayoutParams(layoutParams);
            textView.setText("");

            textView.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.web_color));
            textView.setTextColor(activity.getResources().getColor(R.color.white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setAllCaps(true);
            textView.setLines(1);
            textView.setOnClickListener(new TargetLetterClickListener(i));
            textView.setTag(targetWord.get(i));

            targetFlowLayout.addView(textView, new CenteredFlowLayout.LayoutParams(1, 1));
        }
        crossTargetLayout.addView(targetFlowLayout);

        // Builds one source box per pool letter; the generated view id is also stored as the tag,
        // and that tag's string is copied into the target Letter's sourceId so
        // TargetLetterClickListener can find this box again with findViewById.
        for (int i = 0; i < sourceWord.size(); i++) {
            TextView textView = (TextView) activity.getLayoutInflater().inflate(
                    R.layout.cross_text_layout, null);
            textView.setLayoutParams(layoutParams);
            textView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.cross_text_block));
            textView.setText(sourceWord.get(i).getCharacter());
            textView.setAllCaps(true);
            textView.setLines(1);
            textView.setId(View.generateViewId());
            textView.setTag(textView.getId());
            textView.setOnClickListener(new SourceLetterClickListener(i));
            sourceFlowLayout.addView(textView, new CenteredFlowLayout.LayoutParams(convertDpToPx(1), convertDpToPx(1)));
        }
        crossSourceLayout.addView(sourceFlowLayout);

        addPopupLayout(view);

        // Next starts disabled and faded (alpha 64 of 255) until the first letter is placed.
        crossNextBtn.setOnClickListener(new NextBtnOnClickListener(index));
        crossNextBtn.getBackground().setAlpha(64);
        crossNextBtn.setEnabled(false);
        return view;
    }

    /**
     * Splits the alphabet into 26 one-letter strings, shuffles them and keeps the first six, for
     * example "qzbkal"; it then appends data, splits the whole string back into single characters
     * and shuffles again. The result has data.length() + 6 entries, a decoy may repeat a letter of
     * the answer, and the list from Arrays.asList is fixed-size, so it can be shuffled but not
     * grown.
     */
    public List<String> addRandomCharacter(String data) {

        // "(?!^)" splits between characters with no leading empty element on any Java version.
        List<String> listOfPattern = Arrays.asList(PATTERN.trim().split("(?!^)"));

        System.out.println("fake size" + listOfPattern.size());

        Collections.shuffle(listOfPattern);
        // subList(0, 6) needs at least six alphabet entries.
        listOfPattern = listOfPattern.subList(0, 6);

        StringBuilder strBuilder = new StringBuilder();
        for (String element : listOfPattern) {
            strBuilder.append(element);
        }

        listOfPattern = Arrays.asList(strBuilder.append(data).toString().trim().split("(?!^)"));
        Collections.shuffle(listOfPattern);

        return listOfPattern;
    }

    /**
     * Called when a letter is placed and after the result popup slides in; it gives the button the
     * accent tint, full opacity and enables it.
     */
    public void showNextBtn() {
        crossNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
        crossNextBtn.getBackground().setAlpha(255);
        crossNextBtn.setEnabled(true);
    }

    /**
     * Called when the last filled slot is cleared and while grading; it restores the faded,
     * disabled look Next starts with.
     */
    public void hideNextBtn() {
        crossNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
        crossNextBtn.getBackground().setAlpha(64);
        crossNextBtn.setEnabled(false);
    }

    /**
     * Joins the target characters in slot order; an empty slot adds "", so a partial answer is too
     * short to match. For answers "cat", slots C, A, T give "CAT", which matches; slots C, empty,
     * T give "CT", which does not.
     */
    public boolean checkYourAnswer() {
        StringBuilder myAnswer = new StringBuilder();
        for (Letter value : targetWord) myAnswer.append(value.getCharacter());
        return answers.equalsIgnoreCase(myAnswer.toString());
    }

    /**
     * Plays the result sound from assets (an IOException is only logged), brings the mask and
     * popup to the front, and picks the background, message, colour and icon from yourResult. The
     * note is shown only for a wrong answer that has one.
     */
    private void showPopup() {
        try {
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        maskView.bringToFront();
        popupLayout.bringToFront();
        popupDesc.setVisibility(yourResult || note == null ? View.GONE : View.VISIBLE);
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

        // Starts the popup one full screen width to the right and slides it to its place in 200
        // ms; 500 ms after the slide ends, Next is re-enabled with the continue label, ready for
        // the navigating press.
        Animation animSlide = new TranslateAnimation(width, 0, 0, 0);
        animSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        crossNextBtn.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animSlide.setDuration(200);
        animSlide.setFillAfter(false);
        animSlide.setFillBefore(true);

        popupLayout.startAnimation(animSlide);
        Util.printScr("showPopup yourResult " + width);
    }

    /**
     * Plays the rotate or reverse-rotate animation and swaps the speaker to the pause or play
     * image 250 ms later.
     */
    public void toggleVolumeAnimation(boolean isPlay) {
        Animation pulse = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation pulse_reverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        crossSpeaker.startAnimation(isPlay ? pulse : pulse_reverse);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                crossSpeaker.setImageResource(isPlay ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }


    public class SourceLetterClickListener implements View.OnClickListener {
        int index;

        public SourceLetterClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored after grading, or when every slot is already filled and no empty
            // slot remains.
            if (isAnswered || numberFill >= totalFill) return;
            Letter letter = sourceWord.get(index);
            // Put the letter into the first empty target slot
            for (int i = 0; i < targetWord.size(); i++) {
                if (!targetWord.get(i).isFilled) {
                    numberFill++;
                    if (numberFill > 0) showNextBtn();
                    Letter targetLetter = targetWord.get(i);
                    // The target box is found by its Letter tag, the source box's id tag is
                    // recorded so the letter can be returned later, and the source box is made
                    // INVISIBLE rather than GONE so the other boxes in the pool keep their places.
                    TextView textView = targetFlowLayout.findViewWithTag(targetLetter);
                    textView.setText(letter.getCharacter());
                    targetLetter.setCharacter(letter.getCharacter());
                    targetLetter.isFilled = true;
                    targetLetter.setSourceId(v.getTag().toString());
                    v.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    }

    public class TargetLetterClickListener implements View.OnClickListener {
        int index;

        public TargetLetterClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored after grading or when nothing is filled, and a tap on an empty slot
            // changes nothing. A cleared slot becomes the lowest empty one if it comes first, so
            // the next source tap refills it.
            if (isAnswered || numberFill <= 0) return;
            Letter letter = targetWord.get(index);
            if (letter.isFilled) {
                numberFill--;
                if (numberFill == 0) hideNextBtn();
                // sourceId is written whenever a slot is filled, so a filled Letter always holds
                // the id of the source box it came from.
                View view = sourceFlowLayout.findViewById(Integer.parseInt(letter.getSourceId()));
                view.setVisibility(View.VISIBLE);
                letter.setCharacter("");
                letter.isFilled = false;
                letter.setSourceId("");
                ((TextView) v).setText("");
            }

        }
    }

    /**
     * Must run before showPopup, since it binds every popup view from the fragment layout. The
     * note is parsed as HTML with legacy mode on Android N and later and the one-argument form
     * before that. The close button only hides the popup and mask and does not touch the answer
     * state, and everything starts hidden.
     */
    public void addPopupLayout(View view) {
        popupLayout = view.findViewById(R.id.popupLayout);
        maskView = view.findViewById(R.id.maskView);
        popupContent = view.findViewById(R.id.popupContent);
        popupTitle = view.findViewById(R.id.popupTitle);
        popupDesc = view.findViewById(R.id.popupDesc);
        popupIcon = view.findViewById(R.id.popupIcon);
        popupCloseBtn = view.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            System.out.println("note CONVERSATION " + note);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
            } else {
                popupDesc.setText(Html.fromHtml(note));
            }
        }
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Describes one box. Pool letters keep their character; a target Letter gets a character and
     * sourceId when filled, and both go back to "" when cleared, with isFilled marking that the
     * slot is taken.
     */
    public class Letter {
        String character;
        String sourceId;
        boolean isSelected;
        boolean isFilled;

        public Letter(String character, boolean isSelected, boolean isFilled) {
            this.character = character;
            this.isSelected = isSelected;
            this.isFilled = isFilled;
        }

        public String getCharacter() {
            return character;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public boolean isFilled() {
            return isFilled;
        }

        public void setFilled(boolean filled) {
            isFilled = filled;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from an earlier screen, then requires the host to
        // implement the listener interface and throws otherwise.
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
        // Dropping the listener here means onButtonPressed does nothing while the fragment is
        // detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Handles Next in two phases keyed on isAnswered; index is this question's position, which is
     * passed to the activity to move on from.
     */
    private class NextBtnOnClickListener implements View.OnClickListener {
        int index;

        public NextBtnOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The second press disables the button against repeat taps, waits
            // Util.DELAY_TO_NEXT_FRAG, and then asks VocabularyActivity to go past index unless
            // the fragment has been detached.
            if (isAnswered) {
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            } else {
                // The first press grades at once and hides Next. Three chained 250 ms steps then
                // grow the checking label by one dot each, and the popup appears about 750 ms
                // after the tap.
                yourResult = checkYourAnswer();
                crossNextBtn.setText("Đang kiểm tra");
                hideNextBtn();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        crossNextBtn.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                crossNextBtn.setText("  Đang kiểm tra..");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        crossNextBtn.setText("   Đang kiểm tra...");

                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // These lines run right away, before the delayed steps, so letter taps are blocked
                // during the checking animation. The question's Point always goes into the total,
                // and the earned score gets it only for a correct answer: with Point 10 a wrong
                // answer adds 10 to the total and 0 to the score.
                isAnswered = true;
                VocabularyActivity vocabActivity = (VocabularyActivity) activity;
                if (vocabActivity != null) {
                    vocabActivity.addTotalPoint(point);
                    vocabActivity.addPoint(yourResult ? point : 0);
                    vocabActivity.isLastFragment(index);
                }
            }
        }
    }

    /**
     * Resets the speaker to its play state if it was playing. Returning false means MediaPlayer
     * also calls the completion listener, whose isPlaying check then does nothing.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            return false;
        }
    }

    /**
     * Resets the speaker when a track ends so the next tap starts playback again.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Multiplies dp by the screen density and truncates: 1 dp at density 2.75 gives 2.75, which
     * becomes 2 px.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
