/*
 * Shows one multiple-select question. onCreate reads the item's JSON metadata into a point value,
 * a note, an audio URL and a list of answers, and onCreateView builds the title, an HTML
 * description, an optional speaker button and a list of those answers. The fragment and its
 * adapter share one answer list, so the boxes a user ticks in the list are the ones the Next
 * button grades. Before grading, Next is enabled only while at least one answer is ticked. Its
 * first press grades the answers, reports points to the host VocabularyActivity and shows a result
 * popup after a short text animation; its second press asks the activity for the next fragment.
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

/**
 * {@link CheckboxesQuestionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CheckboxesQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class    CheckboxesQuestionFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_ITEM = "Item";
    /**
     * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
     * strings.
     */
    private static final String ARG_INDEX = "Index";

    /**
     * Stays null when the fragment has no arguments, so onCreateView, which reads it, depends on
     * newInstance having been used.
     */
    private Item item;
    private int index;
    private static final String TAG = "CheckboxesQuestion";
    private OnFragmentInteractionListener mListener;
    private boolean hint;
    private String description;
    private String note;
    private String mediaUrl;
    /**
     * Set when Next is pressed the first time. After that, answer taps are ignored and the next
     * press moves on instead of grading again.
     */
    boolean isAnswered ;
    /**
     * Taken from the metadata "Point" key, and 0 when that key is absent. It is added to the
     * activity's total whatever the result, and to its score only when the answer is right.
     */
    private int point;
    private TranslateAnimation animation;

    private Button cbqNextButton;
    private WebView cbqDescription;
    private TextView cbqNameTextView;
    private ListView cbQuestionList;
    /**
     * The adapter stores this same list object, so Checked flags it toggles are what
     * myOnClickListener later grades.
     */
    private ArrayList<CheckboxesQuestion> checkboxesQuestionArrayList;
    private View maskView;
    private static final String CSS = "checkbox";
    private Activity activity;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private TextView popupDesc;
    private ImageView popupIcon;
    private ImageView checkboxSpeaker;
    private ImageView popupCloseBtn;
    /**
     * The outcome of grading. It picks the sound, colours, title, icon and whether the note shows
     * in showPopup.
     */
    private boolean yourResult;
    private DisplayMetrics displaymetrics;
    /**
     * True while audio is assumed to be playing. The speaker click, the completion listener and
     * the error listener all flip it, and each keeps the icon animation in step with it.
     */
    private boolean isPlaying = false;
    public AlertDialog alertDialog;

    /**
     * Required empty public constructor
     */
    public CheckboxesQuestionFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CheckboxesQuestionFragment.
     */
    public static CheckboxesQuestionFragment newInstance(Item item, int index) {
        // The Item travels as a Serializable in the arguments, so it is rebuilt from the Bundle in
        // onCreate.
        CheckboxesQuestionFragment fragment = new CheckboxesQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every parsed field stays at its default when there are no arguments.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();
            isAnswered = false;

            displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            checkboxesQuestionArrayList = new ArrayList<>();
            Gson gson = new Gson();

            try {
                String metaData = item.getMetaData();
                // Metadata that begins with the text "null" is treated as absent. The answer list
                // then stays empty and point stays 0.
                if (metaData.startsWith("null")) metaData = null;
                if (metaData != null) {
                    JSONObject jObject = new JSONObject(metaData);
                    // Optional keys fall back to defaults. "Answers" has no fallback: if it is
                    // missing, getJSONArray throws a JSONException, which is caught below, and the
                    // answer list stays empty while the fields already read keep their values.
                    point = jObject.has("Point") ? jObject.getInt("Point") : 0;
                    note = jObject.has("Note") ? jObject.getString("Note") : null;
                    hint = jObject.has("Hint") ? jObject.getBoolean("Hint") : false;
                    mediaUrl = jObject.has("MediaUrl") ? jObject.getString("MediaUrl") : null;
                    JSONArray jArray = jObject.getJSONArray("Answers");
                    for (int i=0; i < jArray.length(); i++) {
                        CheckboxesQuestion cbq = gson.fromJson(jArray.get(i).toString(), CheckboxesQuestion.class);
                        // Every answer starts unticked, whatever the JSON holds. This also gives
                        // Checked a non-null value, which the == true tests and the toggle in the
                        // click listener unbox.
                        cbq.Checked = false;
                        checkboxesQuestionArrayList.add(cbq);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_checkboxes_question, container, false);
        cbqNameTextView = (TextView) view.findViewById(R.id.cbqNameTextView);
        maskView = view.findViewById(R.id.maskView);
        cbqNextButton = (Button) view.findViewById(R.id.cbqNextButton);
        cbQuestionList = (ListView) view.findViewById(R.id.cbQuestionList);
        cbqDescription = (WebView) view.findViewById(R.id.cbqDescription);
        checkboxSpeaker = (ImageView) view.findViewById(R.id.checkboxSpeaker);

        // The divider grows with screen height. For example, 1920 px gives 120, above 90, so 24;
        // 1280 px gives 80, so 16.
        int margin = displaymetrics.heightPixels / 16;
        cbQuestionList.setDividerHeight(margin > 90 ? 24 : 16);
        checkboxSpeaker.setVisibility(View.GONE);

        description = item.getDescription();
        System.out.println("cb description " + description);
        if (description != null) {
            cbqDescription.getSettings().setJavaScriptEnabled(true);
            cbqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            cbqDescription.getSettings().setSupportZoom(false);
            cbqDescription.getSettings().setUseWideViewPort(true);
            cbqDescription.getSettings().setLoadWithOverviewMode(true);

            String data = Util.changedHeaderHtml(description, CSS);
            // The asset base URL lets relative references inside the generated HTML load from the
            // app's assets folder.
            cbqDescription.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        } else {
            cbqDescription.setVisibility(View.GONE);
        }

        MyCompleteListener myCompleteListener = new MyCompleteListener();
        MyOnError myOnError = new MyOnError();

        // A null, empty or literal "null" URL (any case) counts as no audio.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // The speaker, hidden above, shows for a question with audio.
            checkboxSpeaker.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed auto-play runs half a second later, when the user may already
                    // have left; it is skipped if the activity is gone or finishing.
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            // The same button starts and stops playback. isPlaying decides which, and the
            // completion and error listeners reset it when playback ends on its own.
            checkboxSpeaker.setOnClickListener(new View.OnClickListener() {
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
            checkboxSpeaker.setVisibility(View.GONE);
        }
        // This needs note, which onCreate has already parsed, and it leaves the popup and mask
        // hidden until showPopup.
        addPopupLayout(view);

        cbqNameTextView.setText(item.getName());
        CheckboxesQuestionAdapter cqAdapter = new CheckboxesQuestionAdapter(activity, checkboxesQuestionArrayList);
        cbQuestionList.setAdapter(cqAdapter);

        // Disabled and dimmed to alpha 64 at first. The adapter enables it once an answer is
        // ticked.
        cbqNextButton.setOnClickListener(new myOnClickListener(index));
        cbqNextButton.getBackground().setAlpha(64);
        cbqNextButton.setEnabled(false);

        return view;
    }

    public void addPopupLayout(View view) {

        popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
        popupTitle = (TextView) view.findViewById(R.id.popupTitle);
        popupDesc = (TextView) view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);

        // The note is set up front but shown only in showPopup, and only for a wrong answer.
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
     * Forwards to the host only while attached; mListener is null after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The isEnabled guard makes repeated calls do nothing, so taps that keep some answer ticked do
     * not reapply the tint and alpha each time.
     */
    public void showNextBtn() {
        if (!cbqNextButton.isEnabled()) {
            cbqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            cbqNextButton.getBackground().setAlpha(255);
            cbqNextButton.setEnabled(true);
        }
    }

    /**
     * The mirror of showNextBtn: it dims to alpha 64 and disables, only if the button is currently
     * enabled.
     */
    public void hideNextBtn() {
        if (cbqNextButton.isEnabled()) {
            cbqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            cbqNextButton.getBackground().setAlpha(64);
            cbqNextButton.setEnabled(false);
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stops any audio still playing when this fragment attaches.
        Util.stopAudio();

        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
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
     * Reached about 750 ms after grading, through three chained 250 ms steps. It plays the result
     * sound; a failure to open the asset is only printed, and the popup still shows.
     */
    private void showPopup() {
        try {
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Raising the mask and then the popup puts the popup above the mask, and both above the
        // list.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note shows only for a wrong result that has a note. A right answer, or no note,
        // hides it.
        popupDesc.setVisibility(yourResult == true || note == null ? View.GONE : View.VISIBLE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult == true ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult == true ? Util.getCorrectMessages() : Util.getWrongMessages());
        popupTitle.setTextColor(yourResult == true ? activity.getResources().getColor(R.color.colorPrimary) :
                activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult == true ?
                activity.getResources().getDrawable(Util.getCorrectIcon()) :
                activity.getResources().getDrawable(Util.getWrongIcon()));

        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // slide the popup in from the right edge
        animation = new TranslateAnimation(width,0,0,0);
        // The Next button comes back, with the continue text, 500 ms after the 200 ms slide ends.
        // This is the only place it is re-enabled after grading.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        cbqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });

        animation.setDuration(200);
        animation.setFillAfter(false);
        // The start offset is applied before the animation runs. Without fillAfter, the view then
        // stays where its layout puts it.
        animation.setFillBefore(true);

        popupLayout.startAnimation(animation);

        Util.printScr("showPopup yourResult " + width);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Gson fills these public fields by name from each object in "Answers". Status marks a correct
     * answer and may be null; Checked is the user's tick.
     */
    private class CheckboxesQuestion {
        public String Description;
        public String ImageUrl;
        public String AudioUrl;
        public Boolean Status;
        public Boolean Checked;

        public String getDescription() {
            return Description;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public Boolean getChecked() {
            return Checked;
        }
        public void setChecked(Boolean checked) {
            Checked = checked;
        }
    }

    public class CheckboxesQuestionAdapter extends BaseAdapter {

        private ArrayList<CheckboxesQuestion> arrayList;
        private LayoutInflater inflater = null;
        private Activity activity;
        public CheckboxesQuestion question;

        /**
         * The raw ArrayList parameter is assigned to a typed field, so the caller must pass
         * CheckboxesQuestion items.
         */
        public CheckboxesQuestionAdapter(Activity activity, ArrayList arrayList) {
            this.activity = activity;
            this.arrayList = arrayList;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // An empty answer list still reports one row. getView then returns an inflated row
            // with no content and no click listener.
            int length = 1;
            if (arrayList.size() > 0) {
                length = arrayList.size();
            }
            return length;
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not the answer object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every style and the click listener below are set again
            // on each call rather than only when the row is created.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.choices_question_list_layout, null);
            }

            TextView cqItemName = (TextView) convertView.findViewById(R.id.cqItemName);
            ImageView cqImageView = (ImageView) convertView.findViewById(R.id.cqImageView);

            if (arrayList.size() > 0) {
                // This field keeps only the last answer bound to a row, not the one a user tapped.
                question = arrayList.get(position);
                Util.loadImage(activity, cqImageView, question.getImageUrl(), R.drawable.gray_image_bg);
                cqItemName.setText(getTagValues(question.getDescription()));
                cqItemName.setTypeface(question.Checked == true ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                cqItemName.setTextColor(getResources().getColor(question.Checked == true ? R.color.white : R.color.text_black_54));
                convertView.setBackgroundResource(question.Checked == true ? R.drawable.choice_select : R.drawable.choice_not_select);
                // A new listener is made per bind, so a recycled row always toggles the answer now
                // at its position.
                convertView.setOnClickListener(new CheckboxOnClickListener(arrayList.get(position), position));
            }

            return convertView;
        }

        /**
         * True when any answer is ticked. For example, flags false, true, false give a sum of 1,
         * so true.
         */
        public boolean checkedOne() {
            int sum = 0;
            for (CheckboxesQuestion question : arrayList) {
                sum += question.Checked == true ? 1 : 0;
            }
            return sum > 0 ? true : false;
        }

        private class CheckboxOnClickListener implements View.OnClickListener {
            private CheckboxesQuestion question;
            private int pos;

            public CheckboxOnClickListener(CheckboxesQuestion question, int pos){
                this.question = question;
                this.pos = pos;
            }

            @Override
            public void onClick(View v) {
                if (!isAnswered){
                    // Toggling is blocked once the question has been graded.
                    question.Checked = !question.Checked;
                    // Each tap plays that answer's own audio, and no completion listener is
                    // passed.
                    Util.playAudio(question.getAudioUrl(), activity, null, new MyOnError());
                    notifyDataSetChanged();
                    if (checkedOne()) {
                        showNextBtn();
                    } else {
                        hideNextBtn();
                    }
                }
            }
        }

        /**
         * Returns the text of the first <p>…</p> pair, or the whole string when there is none. For
         * example, "<p>cat</p><p>dog</p>" gives "cat". Because the pattern needs at least one
         * character and "." does not cross line breaks, "<p></p>" or a paragraph split over lines
         * returns the input unchanged.
         */
        private String getTagValues(final String str) {
            final List<String> tagValues = new ArrayList<String>();
            final Matcher matcher = Pattern.compile("<p>(.+?)</p>").matcher(str);
            while (matcher.find()) {
                tagValues.add(matcher.group(1));
            }
            return tagValues.size() > 0 ? tagValues.get(0) : str;
        }
    }

    /**
     * One instance serves both presses of Next. isAnswered decides whether a press grades or moves
     * on.
     */
    private class myOnClickListener  implements View.OnClickListener {

        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (!isAnswered){
                // The result starts right, and any mismatch below makes it wrong.
                yourResult = true;

                for (int i = 0; i < checkboxesQuestionArrayList.size(); i++) {
                    CheckboxesQuestion cbq = checkboxesQuestionArrayList.get(i);

                    Util.printScr("cbq " + cbq.Status);
                    // An answer with no Status must stay unticked, or the result is wrong.
                    if (cbq.Status == null){
                        yourResult = cbq.Checked ? false : yourResult;
                    } else if (!cbq.Status && cbq.Checked || cbq.Status && !cbq.Checked) {
                        yourResult = false;
                    }
                }

                // animated "checking..." text before showing the result popup
                cbqNextButton.setText("Đang kiểm tra");
                // The button is disabled during the check text, so it cannot be pressed again
                // before the popup is up.
                hideNextBtn();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cbqNextButton.setText(" Đang kiểm tra.");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cbqNextButton.setText("  Đang kiểm tra..");
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cbqNextButton.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set at once, not after the popup, so taps on answers are ignored during the 750
                // ms delay.
                isAnswered = true;
                VocabularyActivity vocaActivity = (VocabularyActivity) activity;

                if (vocaActivity != null) {
                    vocaActivity.addTotalPoint(point);
                    // The total always grows by point; the score grows only for a right result.
                    // With point 5, a wrong answer adds 5 to the total and 0 to the score.
                    vocaActivity.addPoint(yourResult == true ? point : 0);
                    vocaActivity.isLastFragment(index);
                }
            } else {
                // Disabling the button stops repeated presses from scheduling more than one move
                // to the next fragment.
                v.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached by the time the delay ends.
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            }
        }
    }

    /**
     * Resets the speaker only if it is still marked as playing, so a stop the user already made is
     * not undone twice.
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
     * Does the same reset as completion. It returns false, so the media player treats the error as
     * unhandled.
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
     * The parameter shadows the field of the same name and only picks the animation and icon;
     * callers set the field themselves. The icon swaps 250 ms after the rotation starts.
     */
    public void toggleVolumeAnimation(final boolean isPlaying) {
        Animation animRotate =  AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animRotateReverse =  AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        checkboxSpeaker.startAnimation(isPlaying ?  animRotate : animRotateReverse);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkboxSpeaker.setImageResource(isPlaying ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }
}
