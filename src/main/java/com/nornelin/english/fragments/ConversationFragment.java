/*
 * Runs a fill-in-the-blank dialogue exercise. It parses an item's JSON metadata into rows of
 * speech, turns each bracketed word into a blank, shuffles those words into a tappable choice
 * list, and lays each row out as a left or right bubble. Tapping a choice fills the selected blank
 * and moves the selection on, and tapping a filled blank gives its word back. Row audio plays one
 * row at a time or chained across all rows, with shared flags and row indices keeping the bubble
 * highlights and the play icon in step. The first press of Next checks every blank, shows a result
 * popup and reports points to the hosting VocabularyActivity, and a second press moves to the next
 * fragment.
 */
package com.nornelin.english.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate builds its state only when arguments are present, so instances should come from
 * newInstance. The host context must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class ConversationFragment extends Fragment {
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private Item item;
    private int index;
    private OnFragmentInteractionListener mListener;

    private Activity activity;

    private LinearLayout conversationList;
    private FlexboxLayout choiceList;
    private Button cNextButton;
    private TextView conversationName;

    private ArrayList<Conversation> conversations;
    private static final String TAG = "Conversation";
    /**
     * Number of blanks that currently hold a word. A choice tap raises it, clearing a blank lowers
     * it, and it is compared with FILLABLE_NUMBER to decide when Next appears.
     */
    private int fillCount = 0;
    /**
     * HTML text shown in the popup, and only after a wrong answer. Null when the metadata has no
     * "Note".
     */
    private String note;
    /**
     * Points for this item. showPopup adds them to the total every time, and to the earned score
     * only when the answer is right.
     */
    private int point;
    private boolean hint;
    /**
     * Set on the first Next press. From then on, blank, choice and row taps are ignored and a
     * further Next press navigates instead of checking.
     */
    private boolean isAnswered;

    /**
     * Type tags for ConversationText parts. FILL_TAG marks a part that contains square brackets,
     * and STATIC_TAG marks plain text.
     */
    static final String FILL_TAG = "fillWord";
    static final String STATIC_TAG = "staticWord";

    /**
     * Lazily captures the text inside each pair of square brackets. Being lazy, "[a] and [b]"
     * yields "a" and "b" instead of one span from the first bracket to the last.
     */
    private static final String REGEX_WORD = "\\[(.*?)\\]";
    /**
     * Bracketed words from every row in reading order. onCreateView shuffles them in place and
     * builds one choice chip per entry.
     */
    private ArrayList<String> yourConversations;
    /**
     * Static, so each onCreate overwrites the single class-wide value with its own count of
     * bracketed words.
     */
    public static int FILLABLE_NUMBER = 0;
    /**
     * Fillable parts in display order. A part's position here is the textIndex given to its click
     * listener and the value that currentFillIndex walks through.
     */
    private ArrayList<ConversationText> fillList;

    /**
     * Row whose bubble is highlighted for audio, and the one highlighted before it. -1 means no
     * row has played yet.
     */
    private int currentRow = -1;
    private int previousRow = -1;
    /**
     * Row of the selected blank and of the one selected before it. resetTintText uses the previous
     * row to find the old blank's view.
     */
    private int currentFillRow = -1;
    private int previousFillRow = -1;
    /**
     * Position in fillList where moveToNextFill starts searching, and the blank that the next chip
     * tap is expected to fill.
     */
    private int currentFillIndex;

    /**
     * Blank that a tapped chip goes into. ChoiceAreaOnClickListener matches it by identity, not by
     * text.
     */
    private ConversationText currentFillSelect = null;
    private ConversationText previousFillSelect = null;
    private boolean yourResult;
    /**
     * Lets only the first fillable part get the selected background while the rows are being
     * built.
     */
    private boolean isFirstFill = false;
    private ScrollView converScrollView;
    private View maskView;
    /**
     * Two playback modes. isPlayAll chains every row and isPlayOne plays a single tapped row; the
     * play button and row taps keep at most one of them true.
     */
    private boolean isPlayAll = false;
    private boolean isPlayOne = false;

    private static final int PLAY_STATE = 123;
    private static final int PAUSE_STATE = 321;

    private FloatingActionButton playConversation;
    private TranslateAnimation animation;
    private MyBounceInterpolator interpolator;
    private Animation bubbleAnim;
    private Animation rotateAnim;
    private Animation rotateAnimRe;

    /**
     * Pixel sizes read from resources in onCreate, before onCreateView uses them for margins.
     */
    private static int TEXT_SIZE;
    private static int VALUE_8dp;
    private static int VALUE_16dp;
    private static int VALUE_4dp;
    /**
     * Passed to rotatePlayAll. Clockwise rotates the button and switches it to the pause icon;
     * anticlockwise switches it back to the play icon.
     */
    private final boolean CLOCKWISE = true;
    private final boolean ANTICLOCKWISE = false;

    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private TextView popupDesc;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;
    public AlertDialog alertDialog;
    private boolean isR = false;

    private boolean isTranslation = false;

    public ConversationFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the Serializable item and its position in the activity's sequence into the arguments
     * bundle. onCreate reads them back, including after the fragment is recreated.
     */
    public static ConversationFragment newInstance(Item item, int index) {
        ConversationFragment fragment = new ConversationFragment();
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
            conversations = new ArrayList<>();
            yourConversations = new ArrayList<>();
            fillList = new ArrayList<>();

            Gson gson = new Gson();

            try
            {
                JSONArray conversationsJson;
                // A metadata string that starts with "null" is treated as absent. The lists then
                // stay empty, point stays 0, and the screen has no rows or blanks.
                String jsonData = item.getMetaData();

                jsonData = jsonData.startsWith("null") ? null : jsonData;

                if(jsonData!= null)
                {
                    JSONObject jsonObject = new JSONObject(jsonData);

                    // "Point", "Note" and "Hint" are optional and fall back to 0, null and false.
                    // "Answers" is required: if it is missing, getJSONArray throws and the catch
                    // below leaves no rows.
                    point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;

                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;

                    hint = jsonObject.has("Hint") ? jsonObject.getBoolean("Hint") : false;

                    conversationsJson = jsonObject.getJSONArray("Answers");

                    for (int i=0; i < conversationsJson.length(); i++)
                    {
                        // Gson fills the public fields Description, Name, ImageUrl, AudioUrl,
                        // Translation and Status from the matching keys of each answer object.
                        Conversation c = gson.fromJson(conversationsJson.get(i).toString(), Conversation.class);

                        // Must be set before splitConversationToTexts, because each
                        // ConversationText copies the row index when it is created.
                        c.rowIndex = i;

                        c.splitConversationToTexts();

                        // For a Description of "I [am] a [student]", this adds "am" and "student"
                        // to the choice words.
                        yourConversations.addAll(c.getOptionList());

                        conversations.add(c);
                    }
                }

            } catch (JSONException e) {
                // If an element fails to parse partway through, the rows added before it are kept
                // and the rest are dropped.
                e.printStackTrace();
            }

            TEXT_SIZE = getResources().getDimensionPixelSize(R.dimen.value_16sp);

            VALUE_8dp = getResources().getDimensionPixelSize(R.dimen.value_8dp);

            VALUE_4dp = getResources().getDimensionPixelSize(R.dimen.value_4dp);

            VALUE_16dp = getResources().getDimensionPixelSize(R.dimen.value_16dp);

            // Counts the bracketed words, which equals the number of choice chips. fillCount
            // reaching this value is what reveals Next.
            FILLABLE_NUMBER = yourConversations.size();

        }
    }

    /**
     * Builds the shuffled choice chips first, then one bubble view per row. Each row view is added
     * straight to conversationList, so its child index equals the row index, and playback,
     * checking and resetTintText rely on that through getChildAt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_conversation, container, false);
        conversationList = root.findViewById(R.id.conversationList);
        choiceList = root.findViewById(R.id.choiceList);
        conversationName = root.findViewById(R.id.conversationName);
        cNextButton = root.findViewById(R.id.cNextButton);
        converScrollView = root.findViewById(R.id.converScrollView);
        playConversation = root.findViewById(R.id.playConversation);
        maskView = root.findViewById(R.id.maskView);

        FlexboxLayout.LayoutParams lp1 = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(VALUE_8dp, VALUE_8dp, VALUE_8dp, 0);

        FlexboxLayout.LayoutParams lp2 = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, VALUE_4dp, 0, VALUE_4dp);

        // Shuffles in place so the order of the chips does not give away the order of the blanks.
        Collections.shuffle(yourConversations);

        for(int index = 0; index < yourConversations.size(); index++)
        {
            String choiceText = yourConversations.get(index);

            TextView fillTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_fill_text, null);

            fillTextView.setText(choiceText);

            // Each chip carries its word in its listener. Its generated id is later stored as the
            // blank's sourceId, so clearing that blank can find the chip and show it again.
            fillTextView.setOnClickListener(new ChoiceAreaOnClickListener(choiceText));

            fillTextView.setId(View.generateViewId());

            fillTextView.setTag(fillTextView.getId());

            choiceList.addView(fillTextView);
        }

        conversationName.setText(item.getName());

        for(int i = 0; i < conversations.size(); i++)
        {
            Conversation c = conversations.get(i);

            boolean status = c.isStatus();

            // A true Status picks the right-side layout and false the left. The same rule chooses
            // between the bubble_left and bubble_right drawables wherever a row is highlighted.
            View convertView = activity.getLayoutInflater().inflate(status? R.layout.conversation_right:R.layout.conversation_left, null);

            TextView conversationName = convertView.findViewById(R.id.charName);

            CircleImageView charImage = convertView.findViewById(R.id.charImage);

            FlexboxLayout conversationText = convertView.findViewById(R.id.charConversation);

            Util.loadImage(activity, charImage, c.getImageUrl(), R.drawable.ic_user);

            conversationName.setText(c.getName());

            for(int j = 0; j < c.conversationTexts.size(); j++)
            {
                ConversationText c_text = c.conversationTexts.get(j);

                if(!c_text.systemText.equals(""))
                {
                    // A part containing both brackets becomes a blank. It starts out showing
                    // yourText, which is empty, with a minimum width so it can still be tapped.
                    if(c_text.systemText.contains("[") && c_text.systemText.contains("]"))
                    {
                        fillList.add(c_text);

                        TextView fillTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_fillable_text, null);

                        fillTextView.setTextColor(activity.getResources().getColor(R.color.white));

                        fillTextView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.value_56dp));

                        // The blank was just appended, so fillList.size() - 1 is its position in
                        // fillList; the third blank built gets 2.
                        fillTextView.setOnClickListener(new ConversationAreaOnClickListener(c_text, i, fillList.size() - 1));

                        fillTextView.setText(c_text.yourText);

                        fillTextView.setId(View.generateViewId());

                        // currentId lets moveToNextFill and resetTintText find the view by id. The
                        // tag lets CheckConversationTexts and the chip listener find it by its
                        // ConversationText object.
                        c_text.currentId = fillTextView.getId();

                        fillTextView.setTag(c_text);

                        fillTextView.setBackgroundResource(R.drawable.conversation_fillable_unselect);

                        // The first blank starts out selected
                        if(!isFirstFill)
                        {
                            isFirstFill = true;
                            currentFillRow = i;
                            fillTextView.setBackgroundResource(R.drawable.conversation_fillable_select);
                        }

                        conversationText.addView(fillTextView);
                    }
                    else
                    {
                        // Splits static text on single spaces, one TextView per word, so
                        // FlexboxLayout can wrap between words. "How are you" gives three views,
                        // and a double space gives an empty view between two words.
                        String[] staticTextArray = c_text.systemText.split(" ");

                        for(int k = 0; k < staticTextArray.length; k++)
                        {
                            TextView staticTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.conversation_static_text, null);

                            staticTextView.setText(staticTextArray[k]);

                            staticTextView.setId(View.generateViewId());

                            staticTextView.setTag(staticTextArray[k]);

                            conversationText.addView(staticTextView);
                        }
                    }
                }

            }

            // Tapping anywhere on a row plays that row's audio alone.
            convertView.setOnClickListener(new ConversationClickListener(i));

            conversationList.addView(convertView);
        }

        // A dialogue without a [bracketed] blank has no blank to select.
        currentFillSelect = fillList.isEmpty() ? null : fillList.get(0);
        // Index 0 matches the first blank, which was selected above.
        currentFillIndex = 0;

        bubbleAnim = AnimationUtils.loadAnimation(activity, R.anim.bounce);
        rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        rotateAnimRe = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        // Decay 0.1 and frequency 5 give a fast-settling wobble. At t = 0.1 the curve is 1 - e^-1
        // * cos(0.5) ≈ 1 - 0.368 * 0.878 ≈ 0.677.
        interpolator = new MyBounceInterpolator(0.1, 5);

        bubbleAnim.setInterpolator(interpolator);

        playConversation.bringToFront();

        // If one row is playing, stops it. Otherwise, when nothing is playing and rows exist,
        // starts play-all from row 0. In every remaining case, stops play-all and restores the
        // play icon.
        playConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isPlayOne)
                {
                    stopConversationAudio();
                    rotatePlayAll(ANTICLOCKWISE, true);
                    isPlayOne = false;
                }
                else
                {
                    if(!isPlayAll && !conversations.isEmpty())
                    {
                        rotatePlayAll(CLOCKWISE, true);

                        isPlayAll = true;

                        playAllConversationAudio(0);
                    }
                    else
                    {
                        stopConversationAudio();
                        rotatePlayAll(ANTICLOCKWISE, true);
                        isPlayAll = false;
                    }
                }

            }
        });

        // Carries this fragment's index so the activity knows which fragment to move on from.
        cNextButton.setOnClickListener(new ConversationNextButton(index));

        // With no blank to fill, the dialogue is complete and Next shows at once.
        cNextButton.setVisibility(fillList.isEmpty() ? View.VISIBLE : View.GONE);

        addPopupLayout(root);

        return root;
    }

    /**
     * Binds the popup views and renders the note as HTML. API 24 and later use the flags overload;
     * earlier versions use the single-argument form. The popup and the note stay hidden until
     * showPopup.
     */
    public void addPopupLayout(View root)
    {
        popupLayout = (FrameLayout) root.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) root.findViewById(R.id.popupContent);
        popupTitle = (TextView) root.findViewById(R.id.popupTitle);
        popupDesc = (TextView) root.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) root.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) root.findViewById(R.id.popupCloseBtn);

        if(note!=null)
        {
            System.out.println("note CONVERSATION " + note);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                popupDesc.setText(Html.fromHtml(note, Html.FROM_HTML_MODE_LEGACY));
            }
            else
            {
                popupDesc.setText(Html.fromHtml(note));
            }
        }

        // Closing hides the popup and the mask behind it, which exposes the exercise again.
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);

                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
    }


    /**
     * Searches fillList from currentFillIndex for the first unfilled blank, wrapping to 0 past the
     * end. With three blanks, blank 2 filled, blank 0 empty and currentFillIndex 2, it steps to 3,
     * wraps to 0 and selects blank 0. Its only caller runs it while fillCount is below
     * FILLABLE_NUMBER.
     */
    public void moveToNextFill()
    {
        if(currentFillIndex < fillList.size())
        {
            if(!fillList.get(currentFillIndex).isFilled)
            {
                currentFillSelect = fillList.get(currentFillIndex);
                currentFillRow = currentFillSelect.rowIndex;

                TextView nextTextView = (TextView) conversationList.findViewById(currentFillSelect.currentId);

                // Rough scroll target: row * (scroll height / blank count + blank height * (row -
                // 1) / 2), in integer arithmetic. With a 1200 px scroll view, 4 blanks, a 40 px
                // blank and row 2, this gives 2 * (300 + 20) = 640; row 0 always scrolls to the
                // top.
                converScrollView.smoothScrollTo(0,currentFillRow * (converScrollView.getHeight()/fillList.size() + nextTextView.getHeight() * (currentFillRow - 1)/2));

                // The blank filled just before this call has already been given the filled
                // background by the chip listener, so only the new one changes here.
                nextTextView.setBackgroundResource(R.drawable.conversation_fillable_select);

            }
            else
            {
                currentFillIndex++;
                moveToNextFill();
            }
        }
        else
        {
            currentFillIndex = 0;
            moveToNextFill();
        }
    }

    /**
     * Acts only while the button is disabled, so repeated calls are harmless. It restores the
     * accent tint at full alpha (255) and re-enables the button.
     */
    public void showNextBtn() {
        if (!cNextButton.isEnabled()) {

            cNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));

            cNextButton.getBackground().setAlpha(255);

            cNextButton.setEnabled(true);

        }
    }


    /**
     * Acts only while the button is enabled. It shows the button but dims it to alpha 64 of 255
     * and disables it, so the checking label is visible while presses are ignored.
     */
    public void hideNextBtn() {
        if (cNextButton.isEnabled()) {

            cNextButton.setVisibility(View.VISIBLE);

            cNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));

            cNextButton.getBackground().setAlpha(64);

            cNextButton.setEnabled(false);
        }
    }

    /**
     * Plays row i, then starts the next row from the completion callback until the last row ends.
     * The bubble drawable follows the row's side, its Status.
     */
    public void playAllConversationAudio(final int i)
    {
        previousRow = currentRow;

        // Puts the previously highlighted row's bubble back to its normal drawable before the new
        // row is highlighted.
        if(previousRow > -1)
        {
            conversationList.getChildAt(previousRow).findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(previousRow).isStatus()? R.drawable.bubble_left: R.drawable.bubble_right);
        }

        currentRow = i;
        // Same estimate as in moveToNextFill, with fillList.size() (at least 1) as divisor. For
        // example, 1200 px, 4 blanks, a 100 px row and row 2 give 2 * (300 + 50) = 700.
        converScrollView.smoothScrollTo(0,currentRow * (converScrollView.getHeight()/Math.max(fillList.size(), 1) + conversationList.getChildAt(currentRow).getHeight()/2));

        conversationList.getChildAt(i).findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(i).isStatus()? R.drawable.bubble_left_active: R.drawable.bubble_right_active);

        // The completion listener restores this row's bubble, then either chains on or ends the
        // run. Playback errors go to MyOnError.
        Util.playAudio(conversations.get(i).getAudioUrl(), activity, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                conversationList.getChildAt(i).findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(i).isStatus()? R.drawable.bubble_left: R.drawable.bubble_right);

                // Chain playback to the next row until the last one finishes, or until play-all
                // was stopped (a later sound on the shared player still calls this listener)
                if(isPlayAll && i+1 < conversations.size())
                {
                    playAllConversationAudio(i+1);
                }
                else
                {
                    // Reached after the last row, or once play-all has been turned off. The button
                    // turns back to the play icon.
                    rotatePlayAll(ANTICLOCKWISE, true);
                    isPlayAll = false;
                }
            }
        }, new MyOnError());
    }

    /**
     * Resets both playback modes and the icon when a sound fails. By MediaPlayer's contract,
     * returning false means the error is not handled, so the player goes on to call its completion
     * listener if one is set.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            stopConversationAudio();
            rotatePlayAll(ANTICLOCKWISE, true);
            isPlayAll = false;
            isPlayOne = false;

            return false;
        }
    }

    public void stopConversationAudio()
    {
        // Stopping audio here does not fire the completion listeners, so this method restores the
        // highlighted bubble itself.
        Util.stopAudio();

        // getChildAt returns null for -1 or any index out of range, so the reset is skipped when
        // no row has played.
        if(conversationList.getChildAt(currentRow) != null)
        {
            conversationList.getChildAt(currentRow).findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(currentRow).isStatus()? R.drawable.bubble_left: R.drawable.bubble_right);
        }
    }

    /**
     * Starts the rotation at once and swaps the icon 200 ms later, so the change lands partway
     * through the spin. Clockwise ends on pause and anticlockwise on play; with isChange false,
     * only the rotation runs.
     */
    public void rotatePlayAll(final boolean clockwise, boolean isChange)
    {
        playConversation.startAnimation( clockwise ? rotateAnim : rotateAnimRe );

        if(isChange)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playConversation.setImageDrawable(clockwise? activity.getResources().getDrawable(R.drawable.ic_media_pause) : activity.getResources().getDrawable(R.drawable.ic_media_play));
                }
            }, 200);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stops any audio left over from another screen before this fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
     * Hides the choices, then compares each fillable part's trimmed answer with its system text
     * stripped of brackets and trimmed. Every blank is tinted right or wrong. The result is true
     * only when all blanks match, and true when there are none. For example, "[am]" becomes "am",
     * which the answer "am" matches.
     */
    public boolean CheckConversationTexts() {
        boolean check_value = true;

        choiceList.setVisibility(View.GONE);

        for (int i = 0; i < conversations.size(); i++) {
            Conversation c = conversations.get(i);

            // Relies on conversationList child i being row i, as built in onCreateView.
            LinearLayout lineConversation = (LinearLayout) conversationList.getChildAt(i);

            FlexboxLayout conversationText = lineConversation.findViewById(R.id.charConversation);

            for (int j = 0; j < c.conversationTexts.size(); j++) {
                ConversationText c_text = c.conversationTexts.get(j);

                if (c_text.type.equals(FILL_TAG)) {
                    String checkValue = c_text.systemText;

                    checkValue = checkValue.replaceAll("\\[", "");
                    checkValue = checkValue.replaceAll("\\]", "");

                    checkValue = checkValue.trim();

                    TextView checkingTextView = (TextView) conversationText.findViewWithTag(c_text);

                    if (c_text.yourText.trim().equals(checkValue) && c_text.yourText.trim().length() == checkValue.length()) {

                        changeTint(checkingTextView, true);

                    } else {
                        check_value = false;

                        changeTint(checkingTextView, false);

                    }
                }
            }


        }

        return check_value;
    }

    /**
     * Final right or wrong background, with white text so it stays readable on either.
     */
    public void changeTint(TextView view, boolean check) {
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(check? R.drawable.conversation_fillable_true: R.drawable.conversation_fillable_false);

    }

    /**
     * Filled background while answering. False returns a blank to the plain unselected look.
     */
    public void changeTintFill(TextView view, boolean check) {
        view.setBackgroundResource(check? R.drawable.conversation_fillable_filled: R.drawable.conversation_fillable_unselect);
    }

    /**
     * Returns capture group 1 of every match in order. "[a] b [c]" gives ["a", "c"], and an empty
     * "[]" gives an empty string.
     */
    private List<String> getTagValues(final String str, String REGEX) {
        final List<String> tagValues = new ArrayList<String>();
        final Matcher matcher = Pattern.compile(REGEX).matcher(str);

        while (matcher.find()) {
            Log.e(TAG, "macher :" + matcher.groupCount());
            tagValues.add(matcher.group(1));
        }
        return tagValues;
    }

    /**
     * One line of dialogue deserialized by Gson. Description holds the sentence with bracketed
     * answers, and Status picks the bubble side.
     */
    public class Conversation {
        public String Description;
        public String Name;
        public String ImageUrl;
        public String AudioUrl;
        public String Translation;
        public boolean Status;

        public ArrayList<ConversationText> conversationTexts;

        public int rowIndex;

        /**
         * Wraps each bracketed part in '|' and splits on it. "I [am] a [student]." becomes "I
         * |[am]| a |[student]|." and then the parts "I ", "[am]", " a ", "[student]" and ".",
         * typed static, fill, static, fill, static. A leading blank yields an empty first part,
         * which the loop drops.
         */
        public void splitConversationToTexts()
        {
            conversationTexts = new ArrayList<ConversationText>();

            String temp = getDescription();

            String[] originTextArray;

            // Surround each [bracketed] blank with '|' so splitting yields static and fillable parts
            if (temp.contains("[") && temp.contains("]"))
            {
                temp = temp.replaceAll("\\[", "\\|[");
                temp = temp.replaceAll("\\]", "\\]|");

                originTextArray = temp.split("\\|");
            }
            else
            {
                originTextArray = new String[]{temp};
            }

            for (String et : originTextArray)
            {
                if (!et.equals(""))
                {

                    String type = (et.contains("[") && et.contains("]")) ? FILL_TAG : STATIC_TAG;
                    conversationTexts.add(new ConversationText(et, type, rowIndex));
                }

            }
        }

        public String getDescription() {
            return Description;
        }

        public String getName() {
            return Name;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }


        public String getTranslation() {
            return Translation;
        }

        public boolean isStatus() {
            return Status;
        }

        /**
         * Removes each bracketed word's text and then the brackets themselves, leaving only the
         * static words. "I [am] here" becomes "I  here", with the two spaces kept.
         */
        public String getStaticText() {
            String checkValue = Description.trim();


            List<String> correctList = getTagValues(checkValue, REGEX_WORD);

            for (int i = 0; i < correctList.size(); i++) {
                Log.e(TAG + "LIST", correctList.get(i) + "");
                checkValue = checkValue.replace(correctList.get(i).toString(), "");
            }

            checkValue = checkValue.replaceAll("\\[", "");
            checkValue = checkValue.replaceAll("\\]", "");

            return checkValue;
        }

        public String getTotalText() {
            String checkValue = Description.trim();

            checkValue = checkValue.replaceAll("\\[", "");
            checkValue = checkValue.replaceAll("\\]", "");

            return checkValue;
        }

        /**
         * Same regex walk as getTagValues, over this row's Description. onCreate collects these
         * words as the choice chips.
         */
        public List<String> getOptionList() {
            String text = Description;
            final List<String> tagValues = new ArrayList<String>();
            final Matcher matcher = Pattern.compile(REGEX_WORD).matcher(text);

            while (matcher.find()) {
                Log.e(TAG, "macher :" + matcher.groupCount());
                tagValues.add(matcher.group(1));
            }

            return tagValues;
        }

        /**
         * Same '|' split as splitConversationToTexts, without the bracket check and without
         * dropping empty parts. "[Hi] there" gives "", "[Hi]" and " there".
         */
        public String[] getPartsOfConversation()
        {
            String[] partsOfConversation;

            String temp = getDescription();

            temp = temp.replaceAll("\\[", "\\|[");
            temp = temp.replaceAll("\\]", "\\]|");

            partsOfConversation = temp.split("\\|");

            System.out.println(partsOfConversation.length);


            return partsOfConversation;
        }
    }

    /**
     * Handles a tap on a blank. conversationIndex is the blank's row, and textIndex is its
     * position in fillList.
     */
    public class ConversationAreaOnClickListener implements View.OnClickListener {

        ConversationText c;
        int conversationIndex;
        int textIndex;

        public ConversationAreaOnClickListener(ConversationText c, int conversationIndex, int textIndex) {
            this.c = c;
            this.conversationIndex = conversationIndex;
            this.textIndex = textIndex;

        }

        @Override
        public void onClick(View view) {
            if (!isAnswered) {
                // Tapping a filled blank clears it and returns the word to the choice list
                if (c.sourceId > 0)
                {
                    TextView selectFill = (TextView) view;
                    String selectFillText = selectFill.getText() + "";

                    if (!selectFillText.equals(""))
                    {
                        // Lowers the count so a later fill can bring it back up to FILLABLE_NUMBER
                        // and reveal Next again.
                        fillCount--;
                        selectFill.setText("");

                        view.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.value_64dp));

                        // Shows again the chip that was hidden when its word went into this blank.
                        choiceList.findViewById(c.sourceId).setVisibility(View.VISIBLE);

                        c.sourceId = 0;
                        c.yourText = "";
                        c.isFilled = false;

                        // Next hides again because at least one blank is now empty.
                        if(cNextButton.getVisibility() == View.VISIBLE)
                        {
                            cNextButton.setVisibility(View.GONE);
                        }
                    }
                }

                view.setBackgroundResource(R.drawable.conversation_fillable_select);

                // Moves the search start to the tapped blank, so the next fill goes here or
                // continues forward from here.
                currentFillIndex = textIndex;

                // resetTintText makes this blank the selection and clears the old blank's
                // highlight if that blank is empty. It is skipped when the tapped blank is already
                // selected, so the blank does not become its own previous blank.
                if(c!=currentFillSelect)
                {
                    resetTintText(conversationIndex, c);
                }

            }

        }

    }


    /**
     * Handles a tap on a choice chip. It finds the empty blank that is currently selected, writes
     * the word into it, then either reveals Next or moves the selection on.
     */
    public class ChoiceAreaOnClickListener implements View.OnClickListener {

        String choiceText;

        public ChoiceAreaOnClickListener(String choiceText) {
            this.choiceText = choiceText;
        }

        @Override
        public void onClick(View view) {

            if (!isAnswered && currentFillIndex != -1) {

                int sourceId = view.getId();

                outer:
                for (Conversation c : conversations)
                {
                    for (ConversationText ct : c.conversationTexts)
                    {
                        // Only empty fillable parts are candidates, and the selected one is
                        // recognised by object identity.
                        if (ct.type.equals(FILL_TAG) && ct.yourText.equals(""))
                        {
                            if(ct == currentFillSelect)
                            {
                                fillCount++;
                                // Moves the search start past this blank, so moveToNextFill begins
                                // at the following one.
                                currentFillIndex++;

                                TextView fillComponent = (TextView) conversationList.findViewWithTag(ct);

                                fillComponent.setText(choiceText);

                                // Drops the placeholder minimum width so the blank shrinks to fit
                                // the word.
                                fillComponent.setMinimumWidth(0);
                                ct.yourText = choiceText;

                                // Links the blank to its chip so a later tap on the blank can show
                                // the chip again.
                                ct.sourceId = sourceId;
                                ct.isFilled = true;

                                changeTintFill(fillComponent, true);

                                if (fillCount >= FILLABLE_NUMBER)
                                {
                                    // The 50 ms post lets the blank's new text and background be
                                    // applied before Next appears.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cNextButton.setVisibility(View.VISIBLE);
                                            showNextBtn();
                                        }
                                    }, 50);
                                }
                                else
                                {
                                    moveToNextFill();
                                }

                                // Leaves both loops once a blank is filled, so one tap fills at
                                // most one blank.
                                break outer;
                            }
                        }
                    }
                }
                view.setVisibility(View.GONE);
            }

        }

    }

    /**
     * One static or fillable piece of a row. systemText keeps the brackets, yourText is the chosen
     * word or "", sourceId is the supplying chip's id or 0, and currentId is the blank's view id.
     */
    public class ConversationText
    {
        public String systemText;
        public String yourText;
        public String type = STATIC_TAG;
        public int sourceId = 0;
        public int currentId;
        public boolean isFilled;
        public int rowIndex;

        public ConversationText(String systemText, String type, int rowIndex) {
            this.systemText = systemText;
            this.yourText = "";
            this.type = type;
            this.rowIndex = rowIndex;
        }
    }

    /**
     * Plays the right or wrong sound, reports the points and the index to the host, and slides in
     * a popup styled for the result. The host must be a VocabularyActivity for the cast.
     */
    private void showPopup()
    {
        maskView.setVisibility(View.VISIBLE);

        try {
            Util.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }


        VocabularyActivity parentActivity = ((VocabularyActivity) activity);
        if (parentActivity != null)
        {
            // The total always grows by point, while the earned score grows only on a right
            // answer. With point 10, a right answer adds 10 and 10, and a wrong one adds 10 and 0.
            parentActivity.addTotalPoint(point);
            parentActivity.addPoint(yourResult? point:0);

            parentActivity.isLastFragment(index);
        }

        maskView.bringToFront();
        popupLayout.bringToFront();

        // The explanation appears only after a wrong answer and only when a note exists.
        popupDesc.setVisibility(!yourResult && note != null? View.VISIBLE:View.GONE);

        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(yourResult? R.drawable.popup_true_bg: R.drawable.popup_false_bg);

        popupTitle.setText(yourResult? Util.getCorrectMessages(): Util.getWrongMessages());
        popupTitle.setTextColor(yourResult? activity.getResources().getColor(R.color.colorPrimary): activity.getResources().getColor(R.color.wrongColor));

        popupIcon.setBackground(yourResult? activity.getResources().getDrawable(Util.getCorrectIcon()): activity.getResources().getDrawable(Util.getWrongIcon()));

        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width  = metrics.widthPixels;

        // Slide the popup in from the right edge of the screen
        animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Half a second after the slide ends, Next is re-enabled with its continue label.
            // Because isAnswered is now true, pressing it navigates.
            @Override
            public void onAnimationEnd(Animation animation) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        cNextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // A 200 ms slide. fillAfter false lets the popup rest in its laid-out place when the
        // animation ends.
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);

        Util.printScr("showPopup yourResult " + width);
    }

    /**
     * Records the old selection, makes selectNext the current one, and puts the old blank back to
     * the unselected background if it is still empty. index is the row of the new blank and
     * becomes currentFillRow.
     */
    public void resetTintText(int index, ConversationText selectNext)
    {
        previousFillRow = currentFillRow;
        previousFillSelect = currentFillSelect;

        currentFillSelect = selectNext;

        currentFillRow = index;

        if(previousFillSelect != null && previousFillRow > -1)
        {
            FlexboxLayout conversationText = ((LinearLayout) conversationList.getChildAt(previousFillRow)).findViewById(R.id.charConversation);

            Util.printScr(currentFillSelect.currentId + " -- " + previousFillSelect.currentId);

            // Looks the old blank up by its view id inside its own row's FlexboxLayout.
            TextView fillUnselect = conversationText.findViewById(previousFillSelect.currentId);

            // A filled blank keeps its filled background; only an empty one loses the selected
            // highlight.
            if(Objects.equals(fillUnselect.getText() + "", ""))
            {
                changeTintFill(fillUnselect, false);
            }
        }


    }

    /**
     * Two-phase Next. The first press checks the answers and shows the popup; a later press, once
     * isAnswered is set, asks the activity to show the next fragment.
     */
    public class ConversationNextButton implements View.OnClickListener{
        int index;
        public ConversationNextButton(int index)
        {
            this.index = index;
        }

        @Override
        public void onClick(View view)
        {
            if (isAnswered)
            {
                // Disabling the button prevents a second tap from scheduling another navigation
                // during the delay.
                view.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity) getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);
            }
            else
            {
                // Set before the timed steps, so every tap on a blank, chip or row is ignored
                // while checking runs.
                isAnswered = true;

                // Stops any playing row before checking so the result sound does not overlap it.
                if (isPlayOne || isPlayAll)
                {
                    isPlayAll = false;
                    isPlayOne = false;

                    stopConversationAudio();

                    rotatePlayAll(ANTICLOCKWISE, true);

                }

                // The label changes three times, after 300, 300 and 400 ms, adding a dot each
                // time. The check and the popup run after about one second in total.
                cNextButton.setText("Đang kiểm tra");

                hideNextBtn();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cNextButton.setText(" Đang kiểm tra.");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cNextButton.setText("  Đang kiểm tra..");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stored so showPopup can choose the sound, the points and
                                        // the styling.
                                        yourResult = CheckConversationTexts();

                                        cNextButton.setText("   Đang kiểm tra...");

                                        showPopup();
                                    }
                                }, 400);
                            }
                        }, 300);

                    }
                }, 300);
            }

        }
    }



    /**
     * Contract the host activity must meet. onButtonPressed forwards to it while the fragment is
     * attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Plays one row's audio when the row is tapped. Turning play-all off stops an active chain
     * when its current sound completes.
     */
    public class ConversationClickListener implements View.OnClickListener
    {
        Conversation c;
        int position;

        public ConversationClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if(!isAnswered)
            {
                // Switches to the pause icon only when nothing was playing; otherwise the icon
                // already shows pause.
                if(!isPlayAll && !isPlayOne)
                {
                    rotatePlayAll(CLOCKWISE, true);
                }

                isPlayAll = false;
                isPlayOne = true;


                // Row views were added directly to conversationList, so the parent is that list
                // and getChildAt(previousRow) finds the previous bubble.
                LinearLayout parent = (LinearLayout) v.getParent();


                previousRow = currentRow;

                currentRow = position;

                if(previousRow > -1)
                {
                    parent.getChildAt(previousRow).findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(previousRow).isStatus()? R.drawable.bubble_left: R.drawable.bubble_right);
                }

                v.findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(position).isStatus()? R.drawable.bubble_left_active: R.drawable.bubble_right_active);



                Util.playAudio(conversations.get(position).getAudioUrl(), activity, new MyCallBack(v, position), new MyOnError());
            }

        }

        /**
         * Runs when the single row finishes. It returns the icon to play, clears isPlayOne and
         * restores the row's bubble.
         */
        private class MyCallBack implements MediaPlayer.OnCompletionListener
        {
            View v;
            int p;
            public MyCallBack(View v, int p)
            {
                this.v = v;
                this.p = p;
            }
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                rotatePlayAll(ANTICLOCKWISE, true);
                isPlayOne = false;
                v.findViewById(R.id.conversationBubble).setBackgroundResource(!conversations.get(p).isStatus()? R.drawable.bubble_left: R.drawable.bubble_right);
            }
        }
    }

    /**
     * Eases with f(t) = 1 - e^(-t / amplitude) * cos(frequency * t). It starts at 0 and oscillates
     * around 1 with shrinking swings; with amplitude 0.1, the term at t = 1 is about e^-10, so the
     * curve ends almost exactly at 1.
     */
    class MyBounceInterpolator implements Interpolator {
        /**
         * Defaults that the only constructor always overwrites.
         */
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

}
