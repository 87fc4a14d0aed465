/*
 * Runs one speaking exercise: the learner plays a clip, speaks through a speech-to-text convertor,
 * and has the recognised text compared with the question's expected text. onCreate builds the
 * score, the note and the question from the Item's metadata JSON, and onCreateView wires the
 * speaker, mic, skip and Next controls. Results arrive through the ConversionCallaback methods,
 * which set yourResult and enable Next. Next is pressed twice: first to show a scored result
 * popup, then to move to the following fragment through VocabularyActivity. The click handlers and
 * callbacks coordinate only through the isPlaying, sayAgain, isAnswered and yourResult flags.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Globals;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;
import com.nornelin.english.translation_engine.TranslatorFactory;
import com.nornelin.english.translation_engine.translators.IConvertor;
import com.nornelin.english.translation_engine.utils.ConversionCallaback;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the callback of each speech-to-text convertor it creates, so recognition
 * results and errors come back to onSuccess, onBeginningOfSpeech and onErrorOccured.
 */
public class VoiceQuestionFragment extends Fragment implements  ConversionCallaback {

    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String TAG = "VoiceQuestion";
    protected static final int RESULT_SPEECH = 1;
    private static final String CSS = "voice";
    private Item item;

    private Intent recognizerIntent;
    private SpeechRecognizer speech;
    private Activity activity;

    private TextView vqNameTextView,vqDescription,vqHint;
    private Button vqNextButton, vSkipBtn, settingBtn;
    private ImageView vqSpeaker, vqMic, vqMicBack;
    private Animation animPulse;

    private OnFragmentInteractionListener mListener;

    /**
     * Score for this question from the "Point" key, 0 when absent. It is always added to the total
     * possible and added to the earned score only when yourResult is true.
     */
    private int point;
    private int index;
    private String note;
    private VoiceQuestionFragment instance;
    private boolean hint, isAnswered;

    private Activity parentActivity;

    /**
     * yourResult holds the last recognition verdict. sayAgain set to true makes the next mic tap
     * reset instead of recording. isPlaying is true while the question clip plays.
     */
    private boolean yourResult = false, sayAgain = false, isPlaying = false;
    private VoiceQuestion voiceQuestion;

    /**
     * Two-phase handler: the first tap marks the question answered and shows the result popup
     * after 250 ms, and a later tap disables the button and advances. The index is captured when
     * the listener is built in onCreateView.
     */
    private class nextButtonOnClickListener implements View.OnClickListener
    {
        int index;
        public nextButtonOnClickListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            if (!isAnswered) {
                isAnswered = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPopup();
                    }
                }, 250);

            } else {
                // Disabling the button before the delayed move stops repeated taps from queuing
                // several navigations.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable fires after a delay, by which time the fragment may already
                        // be detached, so it does nothing then.
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);

            }
        }
    }

    /**
     * Current speech-to-text session. It is released before a new one is made, before playback and
     * on detach, so at most one session is held at a time.
     */
    private IConvertor iConvertor;

    public VoiceQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Item and index go into the arguments Bundle so the framework can rebuild the fragment with
     * the same data. Item must therefore be Serializable.
     */
    public static VoiceQuestionFragment newInstance(Item item, int index) {
        VoiceQuestionFragment fragment = new VoiceQuestionFragment();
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
            activity = this.getActivity();

            isAnswered = false;

            voiceQuestion = new VoiceQuestion();
            Gson gson = new Gson();
            try {
                JSONObject jsonObject = null;
                String metaData = item.getMetaData();
                // Metadata whose text begins with "null" is treated as absent, leaving point 0,
                // note null, hint false and an empty question.
                if (metaData.startsWith("null")) {
                    metaData = null;
                }
                if (metaData != null) {
                    jsonObject = new JSONObject(metaData);
                    // Missing keys fall back to 0 for Point, null for Note and false for Hint.
                    // These are set before Answers is read, so they survive a failure there.
                    this.point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    this.note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    this.hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");

                    // getJSONArray throws JSONException when "Answers" is missing or not an array.
                    // The catch below then leaves the empty question in place.
                    JSONArray arrAnswers = jsonObject.getJSONArray("Answers");
                    if (arrAnswers.length() > 0) {
                        // Only the first answer is used. Gson fills the public fields whose names
                        // match its AudioUrl, ImageUrl and Description keys.
                        voiceQuestion = gson.fromJson(arrAnswers.get(0).toString(), VoiceQuestion.class);
                       // Gson returns null when the first element serialises to JSON null. The
                       // question is then the empty one, or rebuilt from the element if it is an
                       // object, with "" for each missing key.
                       if(voiceQuestion == null){
                            //Trường hợp câu hỏi null thì tạo lại
                            Log.e(TAG, "câu hỏi null nên tạo lại");
                            voiceQuestion = new VoiceQuestion();
                            JSONObject muteQuestion = arrAnswers.optJSONObject(0);
                            if(muteQuestion != null){
                                VoiceQuestion question = new VoiceQuestion();
                                question.setAudioUrl(muteQuestion.has("AudioUrl") ? muteQuestion.getString("AudioUrl") : "");
                                question.setImageUrl(muteQuestion.has("ImageUrl") ? muteQuestion.getString("ImageUrl") : "");
                                question.setDescription(muteQuestion.has("Description") ? muteQuestion.getString("Description") : "");
                                voiceQuestion = question;

                                //Trường hợp khởi tạo rỗng không xử lý được cũng ko sao
                                if(Objects.equals(question.getAudioUrl(), "") && Objects.equals(question.getDescription(), "")){
                                    Log.e(TAG, "câu hỏi vẫn null thì chịu rồi");
                                }
                            }
                        }
                    } else {
                        // With an empty Answers array the question keeps null fields, so the
                        // description shows nothing and any spoken text is compared against an
                        // empty string.
                        Globals.report(new Exception("Không thể lấy được câu hỏi phần Voice " + Globals.token.getUserId() + Globals.profile.getName()));
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only printed. Whatever values were assigned before the
                // failing call stay in effect.
                e.printStackTrace();
            }

            parentActivity = getActivity();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voice_question, container, false);

        vqNameTextView = (TextView) rootView.findViewById(R.id.vqNameTextView);
        vqDescription = (TextView)rootView.findViewById(R.id.vqDescription);
        vqHint = (TextView)rootView.findViewById(R.id.vqHint);
        vqSpeaker = (ImageView)rootView.findViewById(R.id.vqSpeaker);
        vqMic = (ImageView)rootView.findViewById(R.id.vqMic);
        vqMicBack = (ImageView)rootView.findViewById(R.id.vqMicBack);
        vqNextButton = (Button)rootView.findViewById(R.id.vqNextButton);
        vSkipBtn =  rootView.findViewById(R.id.vSkipBtn);
        settingBtn =  rootView.findViewById(R.id.settingBtn);

        // Skip scores like the popup path: it adds point to the total, and adds point to the
        // earned score only if a correct recognition already happened. It does nothing once the
        // question is answered.
        vSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAnswered) {
                    view.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            ((VocabularyActivity) getActivity()).addTotalPoint(point);
                            ((VocabularyActivity) getActivity()).addPoint(yourResult ? point : 0);
                            ((VocabularyActivity) getActivity()).isLastFragment(index);
                            ((VocabularyActivity) getActivity()).goNextFragment(index);

                        }
                    }, Util.DELAY_TO_NEXT_FRAG);
                }
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goAppInfo();
            }
        });
        // Hidden until onErrorOccured reports missing recording permission.
        settingBtn.setVisibility(View.GONE);

        // special animation
        animPulse = AnimationUtils.loadAnimation(activity, R.anim.pulse);

        vqNameTextView.setText(item.getName());
        vqDescription.setText(voiceQuestion.Description);
        vqNextButton.setOnClickListener(new nextButtonOnClickListener(index));
        // Next starts dimmed (alpha 64 of 255) and disabled. Only showNextBtn, called from
        // onSuccess, enables it.
        vqNextButton.getBackground().setAlpha(64);
        vqNextButton.setEnabled(false);

        // One pair of media listeners is shared by every playback started from the speaker.
        MyCompleteListener onComplete = new MyCompleteListener();
        MyOnError onError = new MyOnError();

        vqSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first tap starts playback and a second tap stops it. An active recording
                // session is released first, so playback and recording never overlap.
                if (!isPlaying) {
                    isPlaying = true;

                    if(iConvertor != null){
                        iConvertor.release();
                    }

                    toggleVolumeAnimation(true);

                    Util.playAudio(voiceQuestion.getAudioUrl(), activity, onComplete, onError);

                    vqMicBack.clearAnimation();

                    // A recording had been started, so its prompt or result text is cleared.
                    // Resetting sayAgain makes the next mic tap record again.
                    if(sayAgain){
                        vqHint.setTypeface(Typeface.DEFAULT);
                        vqHint.setText("");
                    }
                    sayAgain = false;

                } else {
                    // Stopping playback sets sayAgain, so the next mic tap takes the reset branch
                    // rather than starting a recording.
                    sayAgain = true;
                    isPlaying = false;

                    toggleVolumeAnimation(false);

                    Util.stopAudio();

                }
            }
        });

        vqMic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the popup has been triggered the mic is inert, so the verdict that was
                // scored cannot change.
                if(!isAnswered) {
                    if (settingBtn.getVisibility() == View.VISIBLE) {
                        settingBtn.setVisibility(View.GONE);
                    }
                    Log.e(TAG, "sayAgain" + sayAgain);
                    // sayAgain alternates the mic between two actions. When false, a tap starts
                    // recording and sets it true. When true, a tap cancels, clears the verdict
                    // display and disables Next. onSuccess and onErrorOccured set it back to
                    // false, so a retry records again.
                    if (sayAgain) {
                        vqMicBack.clearAnimation();
                        hideNextBtn();
                        vqHint.setText("");
                        vqHint.setTypeface(Typeface.DEFAULT);
                        sayAgain = false;

                        if(iConvertor != null){
                            iConvertor.release();
                        }
                    } else {
                        vqMic.setImageResource(R.drawable.microphone);
                        vqMicBack.startAnimation(animPulse);
                        vqHint.setText(R.string.speech_prompt);
                        vqHint.setTypeface(Typeface.DEFAULT);
                        vqHint.setTextColor(activity.getResources().getColor(R.color.text_black_87));
                        recordVoice();
                        sayAgain = true;
                    }
                }
            }
        });

        addPopupLayout(rootView);

        return rootView;
    }

    /**
     * Always builds a fresh convertor from the factory with this fragment as callback and starts
     * it with a prompt string. If creation fails the exception is printed and no result arrives,
     * while the pulse animation keeps running until the next mic tap.
     */
    public void recordVoice()
    {
        try {
            if(iConvertor != null){
                iConvertor.release();
            }
            iConvertor = TranslatorFactory.getInstance().getTranslator(TranslatorFactory.TRANSLATOR_TYPE.SPEECH_TO_TEXT, this);
            iConvertor.initialize("Mời bạn nói", activity);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // popup layout
    private View maskView;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private TextView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;

    /**
     * Must run after inflation. It binds the popup views, renders the note as HTML and starts with
     * mask, popup and description all hidden.
     */
    public void addPopupLayout(View rootView) {
        maskView = rootView.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) rootView.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) rootView.findViewById(R.id.popupContent);
        popupTitle = (TextView) rootView.findViewById(R.id.popupTitle);
        popupDesc = (TextView) rootView.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) rootView.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) rootView.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            System.out.println("note CONVERSATION " + note);
            // The flag form of fromHtml exists only from API 24, so older devices use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                popupDesc.setText(Html.fromHtml(note, android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                popupDesc.setText(Html.fromHtml(note));
            }
        }

        // Closing only hides the overlay. The question stays answered, and Next then advances.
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

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The isEnabled guard keeps repeated calls from resetting the tint. Enabled means full opacity
     * (alpha 255) with the accent tint.
     */
    public void showNextBtn() {
        if (!vqNextButton.isEnabled()) {
            vqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            vqNextButton.getBackground().setAlpha(255);
            vqNextButton.setEnabled(true);
        }
    }

    /**
     * The inverse of showNextBtn: back to alpha 64 and the black tint. It is guarded the same way.
     */
    public void hideNextBtn() {
        if (vqNextButton.isEnabled()) {
            vqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            vqNextButton.getBackground().setAlpha(64);
            vqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stops any clip still playing from a previous screen before this one is used.
        Util.stopAudio();

        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Plays the right or wrong sound, records the score, then overlays the popup styled by
     * yourResult. The note appears only for a wrong answer that has a note.
     */
    private void showPopup() {
        try {
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Uses the activity captured in onCreate. When it is null the score is not recorded, but
        // the popup is still shown.
        VocabularyActivity vActivity = (VocabularyActivity) activity;
        if (vActivity != null) {
            vActivity.addTotalPoint(point);
            vActivity.addPoint(yourResult ? point : 0);
            vActivity.isLastFragment(index);
        }

        // Mask and popup are raised above the question views so they cover them. Icon and close
        // button are raised again afterwards so they sit on top of the popup content.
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

        DisplayMetrics dimension = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dimension);
        int height = dimension.heightPixels;
        int width = dimension.widthPixels;

        // Slides the popup in from the right edge. For example, on a screen 1080 px wide it starts
        // 1080 px to the right and reaches its place in 200 ms.
        animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        // The label changes, but the button stays enabled, so the next tap takes the advancing
        // branch of the listener.
        vqNextButton.setText(R.string.cont);
        Util.printScr("showPopup yourResult " + width);
    }

    @Override
    public void onSuccess(String text) {
        if (text != null) {
            vqHint.setText(text.trim());

            // Both strings are normalised by removing characters that are neither word characters
            // nor whitespace, then removing spaces. Java's default \w is ASCII only, so accented
            // letters are stripped too. For example, the expected "Hello, world!" becomes
            // "helloworld", and a spoken "hello world" matches it. Case is left to
            // equalsIgnoreCase.
            String selectedString = voiceQuestion != null && voiceQuestion.Description != null ? voiceQuestion.Description.toLowerCase().replaceAll("[^\\w\\s]","").replaceAll(" ", "") : "";

            String spokenString = text.replaceAll("[^\\w\\s]","").replaceAll(" ", "");
            vqHint.setTypeface(Typeface.DEFAULT_BOLD);

            // With no Description, selectedString is empty and only an utterance with nothing left
            // after normalising counts as correct.
            if (selectedString.equalsIgnoreCase(spokenString))
            {
                yourResult = true;
                vqMic.setImageResource(R.drawable.correct);
                vqHint.setTextColor(activity.getResources().getColor(R.color.trueVoice));
            } else {
                yourResult = false;
                vqMic.setImageResource(R.drawable.incorrect);
                vqHint.setTextColor(activity.getResources().getColor(R.color.falseVoice));
            }

            // A verdict enables Next. Clearing sayAgain lets the learner record again and replace
            // the verdict until Next is tapped.
            showNextBtn();
            sayAgain = false;
            vqMicBack.clearAnimation();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        vqHint.setText(R.string.record_voice);
    }

    @Override
    public void onErrorOccured(String error) {
        // Compared after trim and ignoring case. Only this message reveals the settings shortcut,
        // which fades in. Any other error shows the generic no-voice text.
        if(error.trim().equalsIgnoreCase("Insufficient permissions")){
            Globals.report(new Exception(Globals.getGlobalUser().getUserId() + " : " + error + " : " +  Globals.profile.getName()));
            vqHint.setText("Chưa cấp quyền ghi âm");
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            settingBtn.startAnimation(fadeIn);
            settingBtn.setVisibility(View.VISIBLE);
        }
        else {
            vqHint.setText(R.string.no_voice);
        }
        // Every error stops the pulse and clears sayAgain, so the next mic tap starts a new
        // recording.
        vqMicBack.clearAnimation();
        sayAgain = false;
    }

    @Override
    public void onCompletion() {

    }

    /**
     * Runs the forward rotation when starting and the reverse when stopping. The icon swaps after
     * 250 ms: pause while playing, play when stopped.
     */
    public void toggleVolumeAnimation(boolean isPlay) {
        // rotate animation
        final Animation animation = AnimationUtils.loadAnimation (activity, R.anim.rotate);
        final Animation animation2 = AnimationUtils.loadAnimation (activity, R.anim.rotate_reverse);
        vqSpeaker.startAnimation(!isPlay ? animation2 : animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                vqSpeaker.setImageResource(!isPlay ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    /**
     * Opens this package's App Info page so the recording permission can be granted. It falls back
     * to the general app list when no activity handles the details screen.
     */
    public void goAppInfo() {
        final String appName = "com.nornelin.english";
        try {
            // Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + appName));
            startActivity(intent);

        } catch ( ActivityNotFoundException e ) {
            // Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the recognition session so it stops delivering callbacks after the fragment
        // leaves its activity.
        if(iConvertor != null){
            iConvertor.release();
        }
    }

    /**
     * The isPlaying check skips the icon flip when the user already stopped playback by hand,
     * which would otherwise toggle it twice.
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

    private class MyOnError implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false lets MediaPlayer also call the completion listener. isPlaying is
            // already false by then, so the icon is not flipped a second time.
            return false;
        }
    }

    /**
     * Holds the popup slide-in animation that showPopup creates.
     */
    private TranslateAnimation animation;

    /**
     * Public field names match the JSON keys so Gson can fill them directly. An empty instance has
     * all three fields null.
     */
    private class VoiceQuestion{
        public String AudioUrl;
        public String ImageUrl;
        public String Description;

        public VoiceQuestion()
        {

        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public void setImageUrl(String imageUrl) {
            ImageUrl = imageUrl;
        }

        public void setAudioUrl(String audioUrl) {
            AudioUrl = audioUrl;
        }
    }

}
