/*
 * Shows one multiple-choice question from an Item and grades the answer the user picks. onCreate
 * parses the item's metadata JSON into a point value, an optional note, optional media and image
 * URLs and the answer list. onCreateView then builds the title, the HTML description, the speaker
 * button and the answer list. Tapping a row stores yourAnswer and selectedPosition and enables the
 * button. The first button press grades the answer and calls showPopup, which reports points to
 * VocabularyActivity. Once isAnswered is set, rows ignore taps and the next press moves to the
 * next fragment.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoicesQuestionFragment extends Fragment {
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String CSS = "choice";
    private static final String TAG = "ChoicesQuestionFragment";
    /**
     * Index of the highlighted row, or -1 when none is selected; the adapter compares every row's
     * position against it when binding.
     */
    public int selectedPosition = -1;
    /**
     * Stays null until a row is tapped; grading treats null as a wrong answer.
     */
    public ChoicesQuestion yourAnswer;
    private Item item;
    private int index;
    private String description;
    private OnFragmentInteractionListener mListener;
    public Activity activity;
    public AlertDialog alertDialog;
    /**
     * Separates the two phases: while false, rows accept taps and the button grades; once true,
     * rows ignore taps and the button navigates.
     */
    private boolean isAnswered;
    public ChoicesQuestionAdapter choicesQuestionAdapter;
    public ArrayList<ChoicesQuestion> choicesQuestionArrayList;
    private ListView questionList;
    private TextView cqNameTextView;
    private WebView cqDescription;
    private Button cqNextButton;
    private ImageView choiceSpeaker;
    private boolean yourResult;
    private DisplayMetrics displaymetrics;
    private TranslateAnimation animation;
    private FrameLayout popupLayout;
    private TextView popupTitle;
    private ImageView popupCloseBtn;
    private TextView popupDesc;
    private ImageView popupIcon;
    private LinearLayout popupContent;
    private String note;
    private View maskView;
    private String mediaUrl;
    private String imageUrl;
    /**
     * Shared by the delayed autoplay, the speaker click handler and both media listeners, so the
     * speaker icon follows the real playback state.
     */
    private boolean isPlaying = false;
    /**
     * Comes from the metadata key "Point", or 0 when absent. It is added to the total on every
     * grading but to the earned score only when the answer is correct.
     */
    private int point;

    public ChoicesQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * onCreate reads the item and index back from these arguments. Without arguments it leaves
     * every field, including activity and the answer list, unset.
     */
    public static ChoicesQuestionFragment newInstance(Item item, int index) {
        ChoicesQuestionFragment fragment = new ChoicesQuestionFragment();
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
            displaymetrics = new DisplayMetrics();
            // The screen size is kept for the list divider height and for the popup's slide-in
            // distance.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            choicesQuestionArrayList = new ArrayList<>();
            Gson gson = new Gson();
            String metaData;
            try {
                metaData = item.getMetaData();
                // Metadata beginning with the text "null" counts as absent, leaving the answer
                // list empty and the point value 0.
                if (metaData.startsWith("null")) metaData = null;
                if (metaData != null){
                    JSONObject obj = new JSONObject(metaData);
                    // Optional keys fall back to 0 or null. "Answers" is required: if it is
                    // missing, getJSONArray throws, and the fields set above keep their values.
                    point = obj.has("Point")? obj.getInt("Point"): 0;
                    note = obj.has("Note") ? obj.getString("Note") : null;
                    mediaUrl = obj.has("MediaUrl") ? obj.getString("MediaUrl") : null;
                    imageUrl = obj.has("ImageUrl") ? obj.getString("ImageUrl") : null;
                    JSONArray array = obj.getJSONArray("Answers");
                    for (int i = 0; i < array.length(); i++) {
                        // Each answer object is turned back into text and parsed by Gson, so its
                        // keys must match the field names Status, Description, ImageUrl and
                        // AudioUrl exactly.
                        ChoicesQuestion choicesQuestion = gson.fromJson(array.get(i).toString(), ChoicesQuestion.class);
                        Log.e(TAG, "choicesQuestion = " + choicesQuestion.Description);
                        choicesQuestionArrayList.add(choicesQuestion);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON only prints a stack trace; the fragment carries on with whatever
                // was parsed before the failure.
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choices_question, container, false);
        questionList = (ListView) view.findViewById(R.id.questionList);
        cqNameTextView = (TextView) view.findViewById(R.id.cqNameTextView);
        cqNextButton = (Button) view.findViewById(R.id.cqNextButton);
        cqDescription = (WebView) view.findViewById(R.id.cqDescription);
        choiceSpeaker = (ImageView) view.findViewById(R.id.choiceSpeaker);
        // For example, a height of 1920 px gives 120, which is over 90, so the divider is 24 px;
        // 1280 px gives 80, so it is 16 px.
        int dividerHeights = (displaymetrics.heightPixels / 16) > 90 ? 24 : 16;
        questionList.setDividerHeight(dividerHeights);
        cqNameTextView.setText(item.getName());
        description = item.getDescription();
        Log.e(TAG, "desc" + description);
        if (description != null) {
            cqDescription.getSettings().setJavaScriptEnabled(true);
            cqDescription.getSettings().setSupportZoom(false);
            cqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            cqDescription.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            cqDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            cqDescription.getSettings().setUseWideViewPort(true);
            cqDescription.getSettings().setLoadWithOverviewMode(true);
            String htmlDesc = Util.changedHeaderHtml(description, CSS);
            // The assets base URL makes relative references in the HTML resolve against the app's
            // assets folder.
            cqDescription.loadDataWithBaseURL("file:///android_asset/", htmlDesc, "text/html", "UTF-8", null);
        } else {
            cqDescription.setVisibility(View.GONE);
        }

        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();
        // Audio is offered only for a non-empty URL that isn't the literal text "null"; otherwise
        // the speaker is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Autoplay fires 500 ms later, when the fragment may already be gone, so it
                    // stops if there is no live activity.
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            choiceSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speaker toggles playback. The completion and error listeners reset
                    // isPlaying when the audio ends on its own.
                    if(!isPlaying){
                        isPlaying = true;
                        toggleVolumeAnimation(true);
                        Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    }else{
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                        Util.stopAudio();
                    }
                }
            });
        } else {
            choiceSpeaker.setVisibility(View.GONE);
        }

        addPopupLayout(view);
        choicesQuestionAdapter = new ChoicesQuestionAdapter(activity, choicesQuestionArrayList);
        questionList.setAdapter(choicesQuestionAdapter);
        cqNextButton.setOnClickListener(new myOnClickListener(index));
        // The button starts dimmed to alpha 64 and disabled; showNextBtn enables it once a choice
        // exists.
        cqNextButton.getBackground().setAlpha(64);
        cqNextButton.setEnabled(false);
        // Without answers there is no choice to make, so the user may check and go on at once.
        if (choicesQuestionArrayList.isEmpty()) showNextBtn();

        return view;
    }

    /**
     * Binds the popup views and fills the note as HTML, using legacy mode on Android N and later.
     * It hides everything so that only showPopup reveals the popup. It relies on note already
     * being parsed in onCreate.
     */
    public void addPopupLayout(View view) {
        popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
        maskView = (View) view.findViewById(R.id.maskView);
        popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
        popupTitle = (TextView) view.findViewById(R.id.popupTitle);
        popupDesc = (TextView) view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);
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
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        // The note text starts hidden; showPopup shows it only for a wrong answer.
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
     * Acts only when the button is disabled, so repeated row taps don't reapply the tint. It
     * switches to the accent tint at full opacity.
     */
    public void showNextBtn() {
        if (!cqNextButton.isEnabled()) {
            cqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            cqNextButton.getBackground().setAlpha(255);
            cqNextButton.setEnabled(true);
        }
    }

    /**
     * Mirror of showNextBtn: a black tint at alpha 64, disabled, applied only when the button is
     * currently enabled.
     */
    public void hideNextBtn() {
        if (cqNextButton.isEnabled()) {
            cqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            cqNextButton.getBackground().setAlpha(64);
            cqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Util.stopAudio runs before this fragment plays anything. The host must implement
        // OnFragmentInteractionListener or attaching fails.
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
     * For example, 8 dp at a density of 2.0 gives 16 px; the result is truncated to an int.
     */
    public int convertDpToPx(int dp) {
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Plays the result sound and reports points to the host, which this cast assumes is a
     * VocabularyActivity. It then reveals the popup styled for a right or wrong answer and slides
     * it in from the right edge.
     */
    private void showPopup() throws IOException {
        Util.playAudioAssets(activity, yourResult);
        //addPoint
        VocabularyActivity vocabularyActivity = (VocabularyActivity) activity;
        if (vocabularyActivity != null) {
            vocabularyActivity.addTotalPoint(point);
            vocabularyActivity.addPoint(yourResult ? point : 0);
            // The host is told which index was answered after both point updates.
            vocabularyActivity.isLastFragment(index);
        }
        // Order matters: the mask goes above the question, then the popup above the mask, then the
        // icon and close button on top.
        maskView.bringToFront();
        popupLayout.bringToFront();
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Util.getCorrectMessages() : Util.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Util.getCorrectIcon()) : activity.getResources().getDrawable(Util.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();
        // Slides horizontally from the full screen width to 0; for example, on a 1080 px wide
        // screen the popup travels 1080 px in 200 ms.
        animation = new TranslateAnimation(
                displaymetrics.widthPixels, 0.0f,
                0.0f, 0.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button comes back 500 ms after the slide ends, labelled with R.string.cont.
                // Since isAnswered is already true, pressing it navigates.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showNextBtn();
                        cqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }
        });

        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Util.printScr("showPopup yourResult " + displaymetrics.widthPixels);
    }

    /**
     * Rotates forward when playback starts and in reverse when it stops. After 250 ms it swaps in
     * the pause icon while playing, or the play icon when stopped.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotation2 = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        choiceSpeaker.startAnimation(toggleVolume ? rotation : rotation2);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                choiceSpeaker.setImageResource(toggleVolume ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * Backs the answer list with the same ArrayList the fragment parsed, so a change to either is
     * seen by both.
     */
    public class ChoicesQuestionAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        public ChoicesQuestion choicesQuestion;
        private ArrayList<ChoicesQuestion> arrayList;

        public ChoicesQuestionAdapter(Activity activity, ArrayList arrayList) {
            this.activity = activity;
            this.arrayList = arrayList;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            // An empty list still reports one row. getView leaves that row as inflated and without
            // a click listener, so it can't be selected.
            if (arrayList.size() <= 0)
                return 1;
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the answer object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below sets padding, visibility, typeface, colour
            // and background explicitly. Values from another answer would otherwise remain.
            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.choices_question_list_layout, null);

            TextView itemName = (TextView) vi.findViewById(R.id.cqItemName);
            ImageView cqImageView = (ImageView) vi.findViewById(R.id.cqImageView);
            if (arrayList.size() > 0) {
                choicesQuestion = arrayList.get(position);
                if (!"".equals(choicesQuestion.getImageUrl())) {
                    // A recycled row may come from a choice without an image.
                    itemName.setPadding(0, 0, 0, 0);
                    cqImageView.setVisibility(View.VISIBLE);
                    Util.loadImage(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg);
                } else {
                    // Without an image, 8 dp of vertical padding keeps the text row from
                    // collapsing.
                    itemName.setPadding(0, convertDpToPx(8), 0, convertDpToPx(8));
                    cqImageView.setVisibility(View.GONE);
                }
                if (choicesQuestion.getDescription() != null) {
                    itemName.setText(getTagValues(choicesQuestion.getDescription()));
                    itemName.setVisibility(View.VISIBLE);
                    // The selected row shows white bold text on the choice_select background; all
                    // others show regular text in text_black_54.
                    itemName.setTypeface(position == selectedPosition ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    itemName.setTextColor(getResources().getColor(position == selectedPosition ? R.color.white : R.color.text_black_54));

                } else {
                    itemName.setVisibility(View.GONE);
                }

                vi.setBackgroundResource(position == selectedPosition ? R.drawable.choice_select : R.drawable.choice_not_select);
                // A fresh listener is bound on every getView call, capturing this row's answer and
                // position.
                vi.setOnClickListener(new ChoicesOnClickListener(arrayList.get(position), position));
            }

            return vi;
        }

        private class ChoicesOnClickListener implements View.OnClickListener {
            private ChoicesQuestion choicesQuestion;
            private int pos;

            public ChoicesOnClickListener(ChoicesQuestion cq, int position) {
                choicesQuestion = cq;
                pos = position;
            }

            /**
             * Taps are ignored after grading. Before that, a tap replaces any earlier choice and
             * plays that answer's audio. notifyDataSetChanged redraws every row so the old
             * highlight clears.
             */
            public void onClick(View v) {
                if (!isAnswered) {
                    yourAnswer = choicesQuestion;
                    Util.playAudio(choicesQuestion.getAudioUrl(), activity, null, new MyOnError());
                    selectedPosition = pos;
                    notifyDataSetChanged();
                    showNextBtn();
                }
            }
        }

        /**
         * Returns the inner text of the first <p>…</p> pair, for example "cat" from
         * "<p>cat</p><p>dog</p>". It returns the whole string when nothing matches, such as an
         * empty paragraph or text spanning a line break, since . doesn't match newlines.
         */
        private String getTagValues(String str) {
            List<String> tagValues = new ArrayList<>();
            Pattern pattern = Pattern.compile("<p>(.+?)</p>");
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                tagValues.add(matcher.group(1));
            }
            return tagValues.size() > 0 ? tagValues.get(0) : str;
        }
    }

    /**
     * Gson target for one answer. Status is a nullable Boolean, and only an explicit true counts
     * as correct.
     */
    private class ChoicesQuestion {
        public Boolean Status;
        public String Description;
        public String ImageUrl;
        public String AudioUrl;

        public ChoicesQuestion() {
        }

        public String getDescription() {
            return Description;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }
    }

    /**
     * Drives the two-phase button: the first press grades, and each later press goes to the next
     * fragment.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(final int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            if (!isAnswered) {
                yourResult = false;
                // For example, an answer with Status null, or no answer picked from an empty list,
                // grades as wrong.
                if (yourAnswer != null && yourAnswer.Status != null && yourAnswer.Status) {
                    yourResult = true;
                }

                // Three 250 ms steps add one dot each, so showPopup runs about 750 ms after the
                // press.
                cqNextButton.setText("Đang kiểm tra");
                hideNextBtn();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        cqNextButton.setText(" Đang kiểm tra.");

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                cqNextButton.setText("  Đang kiểm tra..");

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        cqNextButton.setText("   Đang kiểm tra...");

                                        try {
                                            showPopup();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, 250);

                            }
                        }, 250);

                    }
                }, 250);

                // Set immediately rather than when the popup appears, so row taps stop during the
                // checking animation.
                isAnswered = true;
            } else {
                // The button disables itself so repeated presses can't queue several navigations.
                // The delayed step skips navigation if the fragment has been detached by then.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        VocabularyActivity vocabularyActivity = (VocabularyActivity) getActivity();
                        if (vocabularyActivity == null) return;
                        vocabularyActivity.goNextFragment(index);

                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            }

        }
    }
    /**
     * The host implements this; onButtonPressed forwards a Uri to it when attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The check keeps the icon from toggling again when the user has already stopped
            // playback.
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false marks the error as unhandled, so MediaPlayer also calls the
            // completion listener; both check isPlaying, so the icon flips only once.
            return false;
        }
    }
}
