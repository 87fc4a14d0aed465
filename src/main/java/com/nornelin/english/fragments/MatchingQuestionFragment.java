/*
 * Runs one matching exercise: the learner drags or taps shuffled answer words onto a grid of
 * picture cells, then grades the result and moves on. onCreate parses the item's JSON metadata
 * into MatchingQuestion rows and a shuffled queue of their matched words. onCreateView shows the
 * queue head in questionText and binds the grid through the inner adapter. The drag listener and
 * the image click listener share that queue and the rows: they move words between the queue front
 * and a cell, refresh the head text and enable Next once the queue is empty. The first Next press
 * grades, reports points to the host VocabularyActivity and shows a result popup; the second asks
 * the host for the next fragment.
 */
package com.nornelin.english.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's NewApi check is suppressed for the whole class, so calls such as setBackgroundTintList
 * and startDrag are not flagged against the minimum API level.
 */
@SuppressLint("NewApi")
public class MatchingQuestionFragment extends Fragment {

    private static final String TAG = "MatchingQuestion";
	private static final String ARG_ITEM = "Item";
	private static final String ARG_INDEX = "Index";
	private static final String DRAG_TAG = "drag";
    private static final String DROP_TAG = "drop";
    private static final String TARGET_TAG = "target";
    private LinearLayout choiceList;
    private LinearLayout optionList;
    LinearLayout.LayoutParams paramsRow;
    LinearLayout.LayoutParams paramsText;
    private LinearLayout.LayoutParams layoutParams;
    private GridView matchingGridView;
    MatchingQuestionGridViewAdapter gridAdapter;
	private TextView matchingName, questionText;
    private LinearLayout matchingContent;
    private Button mqNextButton;
	private View maskView;
	private FrameLayout popupLayout;
	private LinearLayout popupContent;
	private TextView popupTitle;
	private TextView popupDesc;
	private ImageView popupIcon;
	private ImageView popupCloseBtn;

    private String mediaUrl;
    private ImageView matchingSpeaker;
    /**
     * Queue of matched words still to place. Index 0 is the word shown in questionText and the one
     * that a drop or an image tap takes. Each move keeps the count of queued words plus filled
     * cells equal to answers.size().
     */
    private ArrayList<String> source = new ArrayList<String>();
    private int currentQuestion = 0;
    private int questionCount = 0;
    private int index;
    private String[] result;
	/**
	 * Outcome of checkYourAnswer from the first Next press; it drives the popup's colors, texts
	 * and sound, and the points awarded.
	 */
	private boolean yourResult;
	/**
	 * Points from the metadata's Point key, 0 when absent; added to the host's total, and to its
	 * earned score when the answer is correct.
	 */
	private int point;
	/**
	 * HTML text from the Note key; the popup shows it only after a wrong answer.
	 */
	private String note;
	private boolean hint;
    private boolean isPlaying = false;
    private String imageUrl;

    private ClipData data;
    private View.DragShadowBuilder dragShadowBuilder;
    private MyDragEventListener myDragEventListener;
    /**
     * Set on the first Next press; afterwards drops and image taps change nothing, and Next moves
     * on instead of grading.
     */
    private boolean isAnswered;
    /**
     * Host captured in onCreate, only when arguments exist; the adapter, the popup and the button
     * styling all read it.
     */
    private Activity activity;
    private int x_cord = 0;
    private int y_cord = 0;

    private Item item;
    /**
     * One row per metadata answer, in metadata order. The grid adapter holds this same list, so
     * the listeners' edits appear after reload().
     */
    private ArrayList<MatchingQuestion> answers;

    private OnFragmentInteractionListener mListener;
    public AlertDialog alertDialog;
    MyOnError myOnError;
    MyCompleteListener myCompleteListener;
    MatchingQuestionFragment questionFragment;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; data is
     * passed through newInstance instead.
     */
    public MatchingQuestionFragment() {
    }

    /**
     * Stores the item and its position in the argument bundle, which onCreate reads back.
     */
    public static MatchingQuestionFragment newInstance(Item item, int index) {
        MatchingQuestionFragment fragment = new MatchingQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is parsed, and answers and activity stay null.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
	        activity = getActivity();
	        isAnswered = false;
            answers = new ArrayList<>();

	        Gson gson = new Gson();

	        try {
		        String metaData = item.getMetaData();
		        // A metadata string starting with "null" is treated as absent, so no answers load
		        // and the queue stays empty.
		        metaData = metaData.startsWith("null") ? null : metaData;
		        if (metaData != null) {
			        JSONObject metaDataObject = new JSONObject(metaData);
			        // Point, Note, Hint, MediaUrl and ImageUrl are optional; a missing key gives
			        // 0, null or false.
			        point = metaDataObject.has("Point") ? metaDataObject.getInt("Point") : 0;
			        note = metaDataObject.has("Note") ? metaDataObject.getString("Note") : null;
			        hint = metaDataObject.has("Hint") && metaDataObject.getBoolean("Hint");
			        mediaUrl = metaDataObject.has("MediaUrl") ? metaDataObject.getString("MediaUrl") : null;
			        imageUrl = metaDataObject.has("ImageUrl") ? metaDataObject.getString("ImageUrl") : null;

			        // Answers is required: if it is missing, getJSONArray throws, and the catch
			        // below skips the shuffle and leaves answers and source empty.
			        JSONArray array = metaDataObject.getJSONArray("Answers");

			        for (int i = 0; i < array.length(); i++) {
				        // Gson fills the fields by their JSON names; YourDescription is reset so
				        // every cell starts empty, and the row's matched word joins the queue.
				        MatchingQuestion answer = gson.fromJson(array.get(i).toString(), MatchingQuestion.class);
                        answer.setYourDescription("");
                        answers.add(answer);

                        source.add(answer.MatchedDescription);
			        }
		        }

                // Shuffling only the queue keeps the cells in metadata order while the words
                // arrive in random order.
                Collections.shuffle(source);
                questionCount = source.size();

                Log.e(TAG, "" + gson.toJson(answers));

	        } catch (JSONException e) {
		        e.printStackTrace();
	        }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matching_question, container, false);

        maskView = view.findViewById(R.id.maskView);
        matchingGridView = (GridView) view.findViewById(R.id.matchingGridView);
        matchingContent = (LinearLayout) view.findViewById(R.id.matchingContent);
        matchingName = (TextView) view.findViewById(R.id.matchingName);
        questionText = (TextView) view.findViewById(R.id.questionText);
        mqNextButton = (Button) view.findViewById(R.id.mqNextButton);
        matchingSpeaker = (ImageView) view.findViewById(R.id.matchingSpeaker);

        myDragEventListener = new MyDragEventListener();

        myCompleteListener = new MyCompleteListener();
        myOnError = new MyOnError();

        // Audio is set up only for a non-empty URL other than the text "null"; otherwise the
        // speaker is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Autoplay waits 500 ms and then checks that the host is still alive, since the
            // fragment may be gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            matchingSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Audio is stopped on every tap. A tap while playing only stops it; a tap
                    // while stopped restarts playback from the URL.
                    Util.stopAudio();
                    if (!isPlaying) {
                        isPlaying = true;
                        toggleVolumeAnimation(true);
                        Util.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    } else {
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                    }
                }
            });
        } else {
            matchingSpeaker.setVisibility(View.GONE);
        }

        matchingName.setText(item.getName());

        // The draggable text always shows the head of the queue, and is hidden when it is empty.
        if (source.size() > 0) {
            questionText.setText(source.get(0));
        } else {
            questionText.setVisibility(View.INVISIBLE);
        }

        questionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The dragged view is passed as local state, and the text is hidden so it
                    // looks lifted; ACTION_DRAG_ENDED shows it again if no cell takes the drop.
                    // data and dragShadowBuilder are assigned below, before any touch can arrive.
                    // Returning true consumes the press, and other touch actions fall through.
                    questionText.startDrag(data, dragShadowBuilder, questionText, 0);
                    questionText.setVisibility(View.INVISIBLE);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // An empty plain-text clip is enough, because cells check only its MIME type in
        // ACTION_DRAG_STARTED.
        data = ClipData.newPlainText("", "");
        dragShadowBuilder = new View.DragShadowBuilder(questionText);

        gridAdapter = new MatchingQuestionGridViewAdapter(answers);
        matchingGridView.setAdapter(gridAdapter);

        // The listener keeps this fragment's index to report to the host when grading and when
        // moving on.
        mqNextButton.setOnClickListener(new nextButtonOnClickListener(index));

	    // Must run after onCreate has parsed note, so that the popup description receives the note
	    // text.
	    addPopupLayout(view);
        // With no word to place, every cell counts as filled and Next is enabled at once.
        if (source.size() > 0) {
            hideNextBtn();
        } else {
            showNextButton();
        }

        return view;
    }


    /**
     * Rotates the speaker forward when starting and back when stopping, then 250 ms later swaps
     * the icon to pause while playing and to play while stopped.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation reverseRotation = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        matchingSpeaker.startAnimation(toggleVolume ? rotation : reverseRotation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                matchingSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    /**
     * Disables Next and shows it with a black tint at alpha 64 of 255, about a quarter of full
     * opacity.
     */
    public void hideNextBtn() {
        mqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
        mqNextButton.getBackground().setAlpha(64);
        mqNextButton.setEnabled(false);
    }

    /**
     * Re-enables Next with the accent tint at full alpha; called when the queue empties and after
     * the popup slides in.
     */
    public void showNextButton() {
        mqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
        mqNextButton.setEnabled(true);
        mqNextButton.getBackground().setAlpha(255);
    }

    /**
     * Forwards to the host listener, and does nothing after onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Util.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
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
     * Correct only if every cell's placed word equals its MatchedDescription, so one empty or
     * wrong cell returns false. For example, cells expecting cat and dog that hold dog and cat
     * fail on the first comparison. Null rows are skipped, and an empty list counts as correct.
     */
    public boolean checkYourAnswer() {
        Gson gson = new Gson();
        Log.e(TAG, "" + gson.toJson(answers));

        for (MatchingQuestion answer : answers) {
            if (answer == null) continue;
            if (!answer.getYourDescription().equals(answer.getMatchedDescription())) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Plays the right or wrong sound from assets, raises the mask and popup above the grid, and
	 * styles them from yourResult.
	 */
	private void showPopup() {
		try {
			Util.playAudioAssets(activity, yourResult);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Resources resources = activity.getResources();
		maskView.bringToFront();
		popupLayout.bringToFront();

		// The note appears only for a wrong answer that has one.
		int incorrectVisibility = yourResult || note == null ? View.GONE : View.VISIBLE;
		popupDesc.setVisibility(incorrectVisibility);
		maskView.setVisibility(View.VISIBLE);
		popupLayout.setVisibility(View.VISIBLE);
		popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
		popupTitle.setText(yourResult ? Util.getCorrectMessages() : Util.getWrongMessages());
		popupTitle.setTextColor(yourResult ? resources.getColor(R.color.colorPrimary) : resources.getColor(R.color.wrongColor));
		popupIcon.setBackground(yourResult ? resources.getDrawable(Util.getCorrectIcon()) : resources.getDrawable(Util.getWrongIcon()));
		popupIcon.bringToFront();
		popupCloseBtn.bringToFront();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

        // Slides the popup in from one screen width to the right over 200 ms; fillBefore applies
        // the starting offset before the first frame.
        TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Next returns 500 ms after the slide ends, relabeled as continue. Because
				// isAnswered is now set, the next press moves on.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showNextButton();
						mqNextButton.setText(R.string.cont);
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
	 * Also rebinds maskView, which onCreateView has already found.
	 */
	public void addPopupLayout(View view) {
		popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
		maskView = view.findViewById(R.id.maskView);
		popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
		popupTitle = (TextView) view.findViewById(R.id.popupTitle);
		popupDesc = (TextView) view.findViewById(R.id.popupDesc);
		popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
		popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);

		if (note != null) {
			System.out.println("note CONVERSATION " + note);
			// FROM_HTML_MODE_LEGACY exists only from Android N; older releases use the
			// one-argument form.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
			} else {
				popupDesc.setText(Html.fromHtml(note));
			}
		}

		// Closing hides only the popup and the mask; Next stays as showPopup left it.
		popupCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupLayout.setVisibility(View.GONE);
				maskView.setVisibility(View.GONE);
			}
		});

		// Everything starts hidden; showPopup decides later whether the description is shown.
		popupDesc.setVisibility(View.GONE);
		popupLayout.setVisibility(View.GONE);
		maskView.setVisibility(View.GONE);
	}


	/**
	 * Rebinds every visible cell from answers; the listeners call it after each move.
	 */
	private void reload() {
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the fragment's resources, so the fragment must be attached.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Returns the text inside the last [...] pair, or the whole string when there is none. For "a
     * [b] c [d]" the loop finds b, then d, and returns d; the lazy .*? ends each match at its
     * first closing bracket.
     */
    private String getTagValues(final String str) {
        final Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        final Matcher matcher = pattern.matcher(str);
        String temp = str;
        while (matcher.find()) {
            temp = matcher.group(1);
        }
        return temp;
    }

    /**
     * The same button plays two roles, chosen by isAnswered: it grades first, then advances.
     */
    private class nextButtonOnClickListener implements View.OnClickListener {
        int index;

        public nextButtonOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(final View v) {
            if (isAnswered) {
                // Disabling the button stops a second press from queuing another navigation during
                // the delay.
                v.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            } else {
                // Grading happens at once; the dot sequence below only delays the popup by three
                // 250 ms steps, 750 ms in all.
                yourResult = checkYourAnswer();
                // Shown with one to three trailing dots and growing leading spaces while checking.
                final String message = "\u0110ang ki\u1ec3m tra";

                mqNextButton.setText(message);
                // Next stays disabled until showPopup's animation ends, so it cannot be pressed
                // during the check.
                hideNextBtn();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mqNextButton.setText(" " + message + ".");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mqNextButton.setText("  " + message + "..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mqNextButton.setText("   " + message + "...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set before the delayed steps run, so drops and taps stop changing cells
                // immediately.
                isAnswered = true;

                VocabularyActivity activity = (VocabularyActivity) MatchingQuestionFragment.this.activity;
                if (activity != null) {
                    // The total always grows by point, and the earned score grows only on success:
                    // with point 10, the total gains 10 and the score gains 10 or 0.
                    // isLastFragment then receives this fragment's index.
                    activity.addTotalPoint(point);
                    activity.addPoint(yourResult ? point : 0);
                    activity.isLastFragment(index);
                }
            }
        }
    }

    /* Define my listener for drag-and-drop. */
    protected class MyDragEventListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent dragEvent) {
            // Handles each of the expected events.
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Determines if this View can accept the dragged data.
                    if (dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        v.setBackgroundTintList(null);
                        return true;
                    } else {
                        // Returns false. During the current drag and drop operation,
                        // this View will not receive events again until
                        // ACTION_DRAG_ENDED is sent.
                        return false;
                    }
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Tints the View with the primary color.
                    v.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Ignore the event.
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Resets the color tint.
                    v.setBackgroundTintList(null);
                    return true;
                case DragEvent.ACTION_DROP:
                    if (!isAnswered) {
                        // The queue head is the word being dragged, since only questionText starts
                        // drags and it always shows the head.
                        String droppedWord = source.get(0);
                        ConstraintLayout gridItem = (ConstraintLayout) v;
                        TextView word = (TextView) gridItem.findViewById(R.id.matchingGridWord);
                        // The word view's tag holds the position bound in getView, so it names the
                        // row this cell shows.
                        int position = (int) word.getTag();

                        // remove(Object) drops the first equal entry, which is the head here.
                        source.remove(droppedWord);

                        // A previously placed word goes back to the front of the queue.
                        if (answers.get(position).getYourDescription() != null &&
                                !answers.get(position).getYourDescription().isEmpty()) {
                            // The old word is read from the cell's text, which getView set from
                            // that row's YourDescription.
                            String yourDescription = word.getText().toString();
                            source.add(0, yourDescription);
                        }

                        answers.get(position).setYourDescription(droppedWord);

                        // A swap leaves the queue size unchanged, so Next turns on only when the
                        // last queued word lands on an empty cell.
                        if (source.size() > 0) {
                            questionText.setVisibility(View.VISIBLE);
                            questionText.setText(source.get(0));
                        } else {
                            questionText.setVisibility(View.INVISIBLE);
                            showNextButton();
                        }
                        reload();
                    }
                    return true;
                // ENDED reaches every listening cell, so each one clears its own tint.
                case DragEvent.ACTION_DRAG_ENDED:
                    // Turns off any color tints.
                    v.setBackgroundTintList(null);

                    if (dragEvent.getResult()) { // Did the drop work?
                        Log.e(TAG, "The drop was handled.");
                    } else {
                        Log.e(TAG, "The drop did not work.");
                        // Returns the View to visible.
                        if (questionText.getVisibility() == View.INVISIBLE)
                            questionText.setVisibility(View.VISIBLE);
                    }
                    // Returns true; the value is ignored.
                    return true;
                default:
                    // An unknown action type was received.
                    Log.e("Drag and Drop example", "Unknown action type received.");
                    break;
            }
            // Only unknown actions reach this point.
            return false;
        }
    }

    /**
     * Shares the fragment's answers list rather than a copy, so reload() reflects the listeners'
     * edits.
     */
    private class MatchingQuestionGridViewAdapter extends BaseAdapter {

        private ArrayList<MatchingQuestion> matchingQuestions;

        public MatchingQuestionGridViewAdapter(ArrayList<MatchingQuestion> matchingQuestions) {
            this.matchingQuestions = matchingQuestions;
        }

        @Override
        public int getCount() {
            // With no answers it still reports one cell; getView then leaves that cell blank but
            // still attaches the drag listener.
            return matchingQuestions.size() > 0 ? matchingQuestions.size() : 1;
        }

        @Override
        public Object getItem(int position) {
            return matchingQuestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            MViewHolder holder;

            // The holder saves the child lookups so recycled cells skip findViewById.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.matching_gridview, null);

                holder = new MViewHolder();
                holder.matchingGridText = (TextView) view.findViewById(R.id.matchingGridText);
                holder.matchingGridWord = (TextView) view.findViewById(R.id.matchingGridWord);
                holder.matchingGridImage = (ImageView) view.findViewById(R.id.matchingGridImage);

                view.setTag(holder);
            } else {
                holder = (MViewHolder) view.getTag();
            }
            // The tag is set on every bind, so a recycled view holds the position it shows now.
            holder.matchingGridWord.setTag(position);

            if (matchingQuestions.size() > 0) {
                MatchingQuestion matchingQuestion = matchingQuestions.get(position);

                // A missing description hides the label but keeps its space (INVISIBLE), while an
                // empty placed word removes the word view (GONE).
                if (matchingQuestion.getDescription() == null || matchingQuestion.getDescription().isEmpty()) {
                    holder.matchingGridText.setVisibility(View.INVISIBLE);
                } else {
                    holder.matchingGridText.setText(matchingQuestion.getDescription());
                    holder.matchingGridText.setVisibility(View.VISIBLE);
                }

                if (matchingQuestion.getImageUrl() != null) {
                    Util.loadImage(activity, holder.matchingGridImage, matchingQuestion.getImageUrl(), R.drawable.gray_image_bg);
                }

                if (matchingQuestion.getYourDescription() == null || matchingQuestion.getYourDescription().isEmpty()) {
                    holder.matchingGridWord.setVisibility(View.GONE);
                } else {
                    holder.matchingGridWord.setText(matchingQuestion.getYourDescription());
                    holder.matchingGridWord.setVisibility(View.VISIBLE);
                }

                // A new listener on each bind ties the tap to the position shown now.
                holder.matchingGridImage.setOnClickListener(new MatchingOnClickListener(position));
            }

            // Every cell, including the blank one, accepts drops.
            view.setOnDragListener(myDragEventListener);

            return view;
        }

        /**
         * Tapping a cell's image toggles it: a filled cell returns its word to the queue front and
         * empties, and an empty cell takes the queue head. For example, with queue [cat, dog] and
         * an empty cell, the cell gets cat and the queue becomes [dog]; a second tap restores
         * [cat, dog].
         */
        private class MatchingOnClickListener implements View.OnClickListener {
            int index;

            public MatchingOnClickListener(int index) {
                this.index = index;
            }

            @Override
            public void onClick(View v) {
                if (!isAnswered) {
                    MatchingQuestion matchingQuestion = matchingQuestions.get(index);

                    // The cell's own audio plays on each tap before answering; null, empty or
                    // "null" URLs are skipped.
                    if (matchingQuestion.getAudioUrl() != null && !matchingQuestion.getAudioUrl().isEmpty() &&
                            !matchingQuestion.getAudioUrl().equalsIgnoreCase("null")) {
                        Util.stopAudio();
                        Util.playAudio(matchingQuestion.getAudioUrl(), activity, null, null);
                    }

                    if (matchingQuestion.getYourDescription() != null && !matchingQuestion.getYourDescription().isEmpty()) {
                        String yourDescription = matchingQuestion.getYourDescription();
                        source.add(0, yourDescription);
                        matchingQuestion.setYourDescription("");
                    } else {
                        // Because queued plus placed words equal the cell count, an empty cell
                        // means the queue still holds a word here.
                        String placedWord = source.get(0);
                        source.remove(0);
                        matchingQuestion.setYourDescription(placedWord);
                    }

                    if (source.size() > 0) {
                        questionText.setVisibility(View.VISIBLE);
                        questionText.setText(source.get(0));

                        // Unlike a drop, a tap can refill the queue, so Next is hidden again
                        // whenever words remain.
                        hideNextBtn();
                    } else {
                        questionText.setVisibility(View.INVISIBLE);
                        showNextButton();
                    }

                    reload();
                }
            }
        }

        private class MViewHolder {
            private TextView matchingGridText;
            private TextView matchingGridWord;
            private ImageView matchingGridImage;
        }
    }

    /**
     * Field names match the JSON keys for Gson. Description labels the cell, MatchedDescription is
     * the expected word, and YourDescription is the placed word, empty while the cell is unfilled.
     */
    private class MatchingQuestion {
        public String Description;
        public String MatchedDescription;
        public String ImageUrl;
        public String AudioUrl;
        public String YourDescription = "";
        public boolean Status = false;

        public MatchingQuestion() {
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public String getMatchedDescription() {
            return MatchedDescription;
        }

        public void setMatchedDescription(String matchedDescription) {
            this.MatchedDescription = matchedDescription;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public String getYourDescription() {
            return YourDescription;
        }

        public void setYourDescription(String yourDescription) {
            YourDescription = yourDescription;
        }
    }

    /**
     * Holds a view's tag, id and position together.
     */
    private class TextViewAtt {
        public int viewId;
        public String viewTag;
        public int viewPos;

        public TextViewAtt(String viewTag, int viewId, int viewPos) {
            this.viewId = viewId;
            this.viewTag = viewTag;
            this.viewPos = viewPos;
        }
    }

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before truncating: 3 dp at
     * density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public static int getDpUnit(int dp, Activity activity) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Resets the speaker icon and state when playback ends; the isPlaying check skips the reset if
     * the user has already stopped playback.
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
     * Makes the same reset on a playback error; returning false tells MediaPlayer the error was
     * not handled.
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
}
