/*
 * Runs one lecture as a sequence of screens, one fragment per lecture item, and reports back to
 * the caller whether the last item was reached. onCreate loads the lecture, bookmarks and sibling
 * lecture ids and prepares a delayed reveal; processFinish posts that reveal, which fades in the
 * content and calls goNextFragment to show item 0. Fragments drive progress by calling
 * goNextFragment with their own index, addPoint and isLastFragment, and currentIndex and userPoint
 * are shared across these calls. On the last item, a chain of Volley requests runs in order:
 * SaveCourse, GetUserCourses, SaveParentProgress, then GetUserCoursesAfterAll, each step starting
 * only after a non-empty response from the one before. The action-bar star keeps the parallel
 * bookmarks and bookmarkIds lists and the server in step for flashcard items.
 */
package com.nornelin.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.MyJSON;
import com.nornelin.TTSManager;
import com.nornelin.Util;
import com.nornelin.english.fragments.ArticleFragment;
import com.nornelin.english.fragments.CheckPointFragment;
import com.nornelin.english.fragments.CheckboxesQuestionFragment;
import com.nornelin.english.fragments.ChoicesQuestionFragment;
import com.nornelin.english.fragments.ConversationFragment;
import com.nornelin.english.fragments.CrosswordQuestionFragment;
import com.nornelin.english.fragments.FillQuestionFragment;
import com.nornelin.english.fragments.FlashCardFragment;
import com.nornelin.english.fragments.MatchingQuestionFragment;
import com.nornelin.english.fragments.VideoFragment;
import com.nornelin.english.fragments.VoiceQuestionFragment;
import com.nornelin.english.fragments.WordChoiceQuestionFragment;
import com.nornelin.english.fragments.WordOrderQuestionFragment;
import com.nornelin.english.interfaces.TTSInterface;
import com.nornelin.english.my_objects.Token;
import com.nornelin.english.my_objects.NorneLinProfile;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VocabularyActivity extends AppCompatActivity
        implements ArticleFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        VoiceQuestionFragment.OnFragmentInteractionListener,
        CrosswordQuestionFragment.OnFragmentInteractionListener,
        ChoicesQuestionFragment.OnFragmentInteractionListener,
        WordChoiceQuestionFragment.OnFragmentInteractionListener,
        FillQuestionFragment.OnFragmentInteractionListener,
        MatchingQuestionFragment.OnFragmentInteractionListener,
        CheckboxesQuestionFragment.OnFragmentInteractionListener,
        WordOrderQuestionFragment.OnFragmentInteractionListener,
        ConversationFragment.OnFragmentInteractionListener,
        CheckPointFragment.OnFragmentInteractionListener,
        VideoFragment.OnFragmentInteractionListener,
        TTSInterface {


    /**
     * Log tag shared by every Log call in this class.
     */
    private static String TAG = "VocabularyActivity";
    /**
     * Number of items in the lecture, fixed once in onCreate; the progress bar gives each item 100
     * units.
     */
    private int NUMBER_OF_PAGES;
    private DrawerLayout drawerLayout;
    private ProgressBar loadingProgressBar, lectureProgressBar;
    private ArrayList<Item> itemArrayList = new ArrayList<>();
    /**
     * Score gathered through addPoint, handed to CheckPointFragment when it is created and sent as
     * the lecture's Point value by SaveCourse; only resetLecture clears it.
     */
    private int userPoint = 0;
    /**
     * Index of the item on screen; -1 means nothing shown yet, so goNextFragment(currentIndex)
     * shows item 0. It equals NUMBER_OF_PAGES once the lecture has run past its last item.
     */
    private int currentIndex = -1;
    private int totalPoint = 0;
    private long tokenDate = 0;
    /**
     * True when the current flashcard's section id is in bookmarkIds; set only by
     * toggleOverFlowMenu and read by the bookmark dialog and SaveBookmark.
     */
    private boolean isBooked;
    private TTSManager ttsManager;
    /**
     * Kept in step with bookmarkIds: entry i of bookmarkIds is the section id of bookmarks entry i
     * as a string, and both are added and removed together.
     */
    private ArrayList<Item> bookmarks;
    private ArrayList<String> bookmarkIds;
    /**
     * Section ids of every lecture in the current section, used by GetUserCourses to count how
     * many siblings have a score.
     */
    private ArrayList<Integer> lectureIds;
    /**
     * Null until onCreateOptionsMenu runs, and showOverFlowMenu returns early while it is null.
     */
    private Menu optionMenu;
    private MenuItem bookmarkBtn;
    private Item currentItem;
    private Lecture lecture;
    /**
     * Short lock on the bookmark button: set on a tap and cleared 2000 ms later, so repeated taps
     * in that window open no further dialogs.
     */
    private boolean isBooking = false;
    /**
     * Number of sibling lectures with a score above 0, filled by GetUserCourses and posted by
     * SaveParentProgress.
     */
    private int parentProgress = 0;
    private Section currentSection;
    private int lectureCount = 0;
    /**
     * Runs delayRunnable once; the runnable sets this to null after running so onDestroy skips
     * cancelling it.
     */
    private Handler delayHandler = new Handler();
    private Runnable delayRunnable;
    /**
     * Set by isLastFragment on the final item and returned to the caller as the "finishLecture"
     * extra.
     */
    private boolean isFinished = false;
    /**
     * Reference to this activity, used as the Context inside the anonymous Volley listeners.
     */
    private VocabularyActivity vocabularyActivity;
    /**
     * Single Volley queue used by every server request in this class.
     */
    private RequestQueue queue;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_vocabulary);
        vocabularyActivity = VocabularyActivity.this;
        ttsManager = new TTSManager();
        ttsManager.init(this, this);
        queue = Volley.newRequestQueue(this);
        //----------------------------- LẤY CÁC THÔNG TIN--------------------------------------- //
        Intent intent = getIntent();
        // The lecture comes from the intent extra and falls back to the global one; one of them
        // must be non-null, because getName is called on it a few lines below.
        lecture = (Lecture) intent.getSerializableExtra("Lecture");
        if (lecture == null) {
            lecture = Globals.getGlobalLecture();
        }
        String imageUrl = intent.getStringExtra("SectionImage");
        // Takes the text after the first dash, trimmed: "Unit 1 - Food" gives "Food", and "A-B-C"
        // gives only "B". The "SectionName" extra must be present.
        String subName = intent.getStringExtra("SectionName").contains("-") ?
                intent.getStringExtra("SectionName").split("-")[1].trim() :
                intent.getStringExtra("SectionName");
        // The title keeps only the part after the first colon, so "Lesson 2: Greetings" becomes
        // "Greetings". A name with no colon is used whole.
        String currentLectureName = lecture.getName().contains(":") ?
                lecture.getName().split(":")[1].trim() : lecture.getName();
        setTitle(currentLectureName);
        // Prefers the section being learned now and falls back to the global section; if both are
        // null, lectureIds stays empty.
        currentSection = Globals.getCurrentSectionLearning();
        if (currentSection == null){
            currentSection = Globals.getGlobalSection();
        }
        bookmarks = Globals.getBookmarks();
        bookmarkIds = new ArrayList<>();
        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
        } else {
            // Builds bookmarkIds in the same order as bookmarks, so an index found in one also
            // points into the other.
            for (int i = 0; i < bookmarks.size(); i++) {
                bookmarkIds.add("" + bookmarks.get(i).getSectionId());
            }
        }
        ArrayList<Lecture> lectures = currentSection != null ?
                currentSection.getChildren() : new ArrayList<Lecture>();
        lectureIds = new ArrayList<>();

        for (Lecture l : lectures) {
            lectureIds.add(l.getSectionId());
        }
        //---------------------------------------------------------------------------------- //
        try {
            // getSupportActionBar can return null; the resulting exception is caught and logged,
            // so the activity still opens without an Up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        itemArrayList = lecture.getChildren();
        NUMBER_OF_PAGES = itemArrayList.size();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        lectureProgressBar = (ProgressBar) findViewById(R.id.lecture_progress);
        loadingProgressBar = (ProgressBar) findViewById(R.id.voca_loading_progress);
        // Each item is worth 100 units: a lecture of 8 items gets a maximum of 800, and after the
        // third item is shown the bar reads 300.
        lectureProgressBar.setMax(NUMBER_OF_PAGES * 100);
        // Doubles the drawn height of the bar without changing its layout size.
        lectureProgressBar.setScaleY(2f);
        Log.e(TAG, lectureProgressBar.getMax() + " NUMBER_OF_PAGES" + NUMBER_OF_PAGES);
        //----------------------------- KIEM TRA TOKEN --------------------------------------- //
        if (Globals.profile == null) {
            String eng_profile = MyJSON.getData(this, "english_profile.json");
            NorneLinProfile profile = gson.fromJson(eng_profile,
                    NorneLinProfile.class);
            if (profile != null) {
                Globals.profile = profile;
                Globals.token = gson.fromJson(MyJSON.getData(this, "my_english_token.json"), Token.class);
                if (Globals.token == null || Globals.tokenIsExpired()) {
                    Globals.resetUser();
                    goFirstActivity();
                }
            }
        }
        //---------------------------------------------------------------------------------- //
        delayRunnable = new Runnable() {
            @Override
            public void run() {
                drawerLayout.setVisibility(View.VISIBLE);
                lectureProgressBar.setVisibility(View.VISIBLE);
                final Animation fadeIn = AnimationUtils.loadAnimation(VocabularyActivity.this, R.anim.fade_in);
                final Animation fadeOut = AnimationUtils.loadAnimation(VocabularyActivity.this, R.anim.fade_out);
                drawerLayout.startAnimation(fadeIn);
                loadingProgressBar.startAnimation(fadeOut);
                loadingProgressBar.setVisibility(View.GONE);
                // The runnable has already run, so clearing the handler tells onDestroy that there
                // is nothing left to cancel.
                delayHandler = null;
                // currentIndex is still -1 here, so this shows item 0.
                goNextFragment(currentIndex);
                showInternetWarning();
            }
        };
    }

    /**
     * Shows an offline notice only when Globals.checkInternet() returns false. Its single action
     * button does nothing but dismiss it. Any failure while reaching into the snackbar's views is
     * caught and logged.
     */
    public void showInternetWarning() {
        if (!Globals.checkInternet() && vocabularyActivity != null) {
            try{
                final Snackbar snackbar =
                        Snackbar.make(drawerLayout, "Lưu ý: Quá trình học sẽ không được lưu lại do mất kết nối mạng.", Snackbar.LENGTH_LONG);
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
                Button actionButton = (Button) snackbarLayout.findViewById(R.id.snackbar_action);
                textView.setVisibility(View.VISIBLE);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // Replaces the LENGTH_LONG given to make, so the notice stays until the action
                // button is tapped.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbarLayout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
                actionButton.setText("Vào học!");
                actionButton.setAllCaps(false);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setTextColor(getResources().getColor(R.color.white));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    //--------------------Truyền dữ liệu PARENT ACTIVITY vs CHILD FRAGMENT----------------------//
    public void addTotalPoint(int totalPoint) {
        // Adds to a running total for the lecture; only resetLecture sets it back to 0.
        this.totalPoint += totalPoint;
    }

    /**
     * Fragments report earned points here; the sum is what CheckPointFragment receives and what
     * SaveCourse sends.
     */
    public void addPoint(int point) {
        this.userPoint += point;
    }

    /**
     * Takes the index of the item just finished and shows the next one. It animates the bar up by
     * 100 over 1000 ms, picks a fragment by item type, and swaps it into frame_layout. An unknown
     * type, or a Question with unusable metadata, calls this method again to skip that item. When
     * the next index reaches NUMBER_OF_PAGES, the activity finishes instead; an empty lecture
     * finishes on the first call.
     */
    public void goNextFragment(int index) {
        // Stops any audio from the previous item before the next one appears.
        Util.stopAudio();
        currentIndex = index + 1;
        if (currentIndex < NUMBER_OF_PAGES) {
            ProgressBarAnimation animation = new ProgressBarAnimation(
                    lectureProgressBar,
                    lectureProgressBar.getProgress(),
                    lectureProgressBar.getProgress() + 100);
            animation.setDuration(1000);
            lectureProgressBar.startAnimation(animation);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Item 0 gets the standard fade transition; later items use the custom fade in and out
            // pairs.
            if (currentIndex > 0) {
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            } else {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            currentItem = itemArrayList.get(currentIndex);
            String currentItemType = currentItem.getType();
            // The bookmark star appears only for FlashCard items, whatever the letter case; the
            // switch below matches types case-sensitively.
            showOverFlowMenu(currentItemType.equalsIgnoreCase("FlashCard"));
            Log.e(TAG, "currentItemType = " + currentItemType);
            switch (currentItemType) {
                case "Article":
                    transaction
                            .replace(R.id.frame_layout, ArticleFragment.newInstance(currentItem, this.currentIndex), "ArticleFragment");
                    break;
                case "Conversation":
                    transaction.
                            replace(R.id.frame_layout, ConversationFragment.newInstance(currentItem, currentIndex), "ConversationFragment");
                    break;
                case "FlashCard":
                    transaction.
                            replace(R.id.frame_layout, FlashCardFragment.newInstance(currentItem, this.currentIndex), "FlashCardFragment");
                    break;
                case "Question":
                    // metadata may arrive as the text "null"
                    String metadata = currentItem.getMetaData();
                    // Any text that begins with "null" is treated as missing, and the item is
                    // skipped below.
                    if (metadata.startsWith("null")) metadata = null;
                    if (metadata != null) {
                        try {
                            JSONObject metadataObj = new JSONObject(metadata);
                            // getString throws JSONException when "Type" is absent; that exception
                            // is caught below, and the item is skipped.
                            String currentItemTypeQuestion = metadataObj.getString("Type");
                            Log.e(TAG, "currentItemTypeQuestion = " + currentItemTypeQuestion);
                            // Question types are mapped in two steps, from name to code and then
                            // from code to fragment. For example, {"Type":"Fill"} gives 3 and then
                            // FillQuestionFragment, while an unlisted name leaves -1 and reaches
                            // the skip in the default case.
                            int questionType = -1;
                            switch (currentItemTypeQuestion) {
                                case "Choices":
                                    questionType = 0;
                                    break;
                                case "Checkboxes":
                                    questionType = 1;
                                    break;
                                case "Matching":
                                    questionType = 2;
                                    break;
                                case "Fill":
                                    questionType = 3;
                                    break;
                                case "WordOrder":
                                    questionType = 4;
                                    break;
                                case "WordChoice":
                                    questionType = 5;
                                    break;
                                case "Crossword":
                                    questionType = 6;
                                    break;
                                case "Voice":
                                    questionType = 7;
                                    break;
                            }
                            switch (questionType) {
                                case 0:
                                    transaction
                                            .replace(R.id.frame_layout, ChoicesQuestionFragment.newInstance(currentItem, this.currentIndex), "ChoicesQuestionFragment");
                                    break;
                                case 1:
                                    transaction
                                            .replace(R.id.frame_layout, CheckboxesQuestionFragment.newInstance(currentItem, this.currentIndex), "CheckboxesQuestionFragment");
                                    break;
                                case 2:
                                    transaction
                                            .replace(R.id.frame_layout, MatchingQuestionFragment.newInstance(currentItem, this.currentIndex), "MatchingQuestionFragment");
                                    break;
                                case 3:
                                    transaction
                                            .replace(R.id.frame_layout, FillQuestionFragment.newInstance(currentItem, this.currentIndex), "FillQuestionFragment");
                                    break;
                                case 4:
                                    transaction
                                            .replace(R.id.frame_layout, WordOrderQuestionFragment.newInstance(currentItem, this.currentIndex), "WordOrderQuestionFragment");
                                    break;
                                case 5:
                                    transaction
                                            .replace(R.id.frame_layout, WordChoiceQuestionFragment.newInstance(currentItem, this.currentIndex), "WordChoiceQuestionFragment");
                                    break;
                                case 6:
                                    transaction
                                            .replace(R.id.frame_layout, CrosswordQuestionFragment.newInstance(currentItem, this.currentIndex), "CrosswordQuestionFragment");
                                    break;
                                case 7:
                                    transaction
                                            .replace(R.id.frame_layout, VoiceQuestionFragment.newInstance(currentItem, this.currentIndex), "VoiceQuestionFragment");
                                    break;
                                default:
                                    Log.e(TAG, "BREAK IN QUESTION");
                                    goNextFragment(currentIndex);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "BREAK -> JSONException");
                            goNextFragment(currentIndex);
                            // This break leaves the "Question" case of the outer switch, not only
                            // the catch block.
                            break;
                        }
                    } else {
                        Log.e(TAG, "BREAK getMetaData Null");
                        goNextFragment(currentIndex);
                        break;
                    }
                    break;
                case "CheckPoint":
                    transaction.
                            replace(R.id.frame_layout, CheckPointFragment.newInstance(currentItem, this.currentIndex, userPoint), "CheckPointFragment");
                    break;
                case "Video":
                    transaction.
                            replace(R.id.frame_layout, VideoFragment.newInstance(currentItem, this.currentIndex), "VideoFragment");
                    break;
                default:
                    Log.e(TAG, "BREAK");
                    goNextFragment(currentIndex);
                    break;
            }
            // Commits synchronously and does not throw if state has already been saved, so the new
            // fragment is attached before this method returns.
            transaction.commitNowAllowingStateLoss();

        } else {
            //Finished
            handleFinishActivity();
        }
    }

    /**
     * Fragments call this with their own index, and only the last index counts. For a signed-in
     * user, where neither the token nor the profile user id is -99, it starts the save chain.
     * isFinished is set whether or not the user is signed in.
     */
    public void isLastFragment(int current) {
        //Final page
        if (current == NUMBER_OF_PAGES - 1) {
            if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
                saveYourAchivement(currentItem);
            } else {
                Log.e(TAG, "Chua dang nhap");
            }
            isFinished = true;
        }
    }

    /**
     * A null token does nothing; an expired token resets the user and returns to FirstActivity;
     * otherwise the score save chain starts with SaveCourse.
     */
    public void saveYourAchivement(Item currentItem) {
        if (Globals.token != null) {
            if (!Globals.tokenIsExpired()) {
                SaveCourse(currentItem);
            } else {
                Globals.resetUser();
                goFirstActivity();
            }
        }
    }

    /**
     * Finishes this activity after starting FirstActivity, so Back does not return to the lecture.
     */
    public void goFirstActivity() {
        Intent intent = new Intent(VocabularyActivity.this, FirstActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        //You can leave this empty
    }

    /**
     * Clears scores, the index and the bar before calling goNextFragment, because that call reads
     * currentIndex and the bar's current progress to show item 0 and animate from 0 to 100.
     */
    public void resetLecture() {
        userPoint = 0;
        totalPoint = 0;
        currentIndex = -1;
        currentItem = null;
        lectureProgressBar.setProgress(0);
        goNextFragment(currentIndex);
        isFinished = false;
    }

    //    -------------------------------------- TTS INTERFACE ----------------------------------- //
    public void speakOut(String content) {
        // Queues the text for speech; onPause and onDestroy stop the TTS manager.
        ttsManager.addQueue(content);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus; the exception is caught, so the
            // call then does nothing.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    ------------------------------------ OVERRIDE ------------------------------------ //
    @Override
    protected void onDestroy() {
        // Stops and shuts down speech, cancels a reveal that has not yet run, and stops audio
        // before the activity goes away.
        ttsManager.stop();
        ttsManager.shutDown();
        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayRunnable);
        }
        Util.stopAudio();
        super.onDestroy();
        Util.printScr("onDestroy");
    }

    @Override
    protected void onPause() {
        // Silences speech and audio whenever the activity leaves the foreground.
        ttsManager.stop();
        Util.stopAudio();
        super.onPause();
        Util.printScr("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.printScr("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.printScr("onStart");
    }


//-------------------------------------- MENU OPTIONS-------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_vocabulary_menu, menu);
        // Keeps the menu and the star item for later updates; the star starts hidden until a
        // flashcard is shown.
        optionMenu = menu;
        bookmarkBtn = optionMenu.findItem(R.id.action_bookmark);
        showOverFlowMenu(false);
        return true;
    }

    /**
     * For a signed-in user, shows the star only for flashcards and refreshes its state; it returns
     * early if the menu has not been created yet. For other users, the star is hidden.
     */
    public void showOverFlowMenu(boolean forFlashCard) {
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            if (optionMenu == null) {
                Log.e(TAG, " showOverFlowMenu");
                return;
            }
            bookmarkBtn.setVisible(forFlashCard);
            toggleOverFlowMenu(forFlashCard);
        } else {
            bookmarkBtn.setVisible(false);
        }
    }

    /**
     * Recomputes isBooked from bookmarkIds for the current flashcard and sets the title and icon
     * to match. If section 42 is in the ids, the title becomes un_book_mark with the filled star;
     * otherwise it becomes book_mark with the outline star.
     */
    public void toggleOverFlowMenu(boolean forFlashCard) {
        if (forFlashCard) {
            if (bookmarks != null) {
                isBooked = bookmarkIds.contains("" + currentItem.getSectionId());
                bookmarkBtn.setTitle(isBooked ? R.string.un_book_mark : R.string.book_mark);
                bookmarkBtn.setIcon(isBooked ? R.drawable.ic_star_48dp : R.drawable.ic_star_border_48dp);
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refreshes the stored menu reference every time the menu is prepared.
        optionMenu = menu;
        return super.onPrepareOptionsMenu(optionMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // A tap during the 2000 ms lock is ignored. Otherwise a confirmation dialog opens, but
            // only if a token exists; the lock is set either way.
            case R.id.action_bookmark:
                if (!isBooking) {
                    if (Globals.token != null) {
                        final String title = getResources().getString(isBooked ? R.string.un_book_mark : R.string.book_mark);
                        new android.app.AlertDialog.Builder(VocabularyActivity.this)
                                .setTitle("Xác nhận : " + title)
                                .setMessage("Bạn có chắc chắn?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server call runs only with a valid token; an expired
                                        // token resets the user, but the local bookmark lists
                                        // below are still updated.
                                        if (!Globals.tokenIsExpired()) {
                                            SaveBookmark();
                                        } else {
                                            Globals.resetUser();
                                        }
                                        // isBooked still holds the state from before the tap here,
                                        // so true means remove and false means add.
                                        if (isBooked) {
                                            // The position comes from bookmarkIds and is used on
                                            // bookmarks, which relies on the two lists being
                                            // parallel; the range check guards against a mismatch.
                                            int index = bookmarkIds.indexOf("" + currentItem.getSectionId());
                                            if (index > -1 && index < bookmarks.size()) {
                                                bookmarks.remove(index);
                                                bookmarkIds.remove("" + currentItem.getSectionId());
                                            }
                                        } else {
                                            bookmarks.add(currentItem);
                                            bookmarkIds.add("" + currentItem.getSectionId());
                                        }
                                        Globals.setBookmarks(bookmarks);
                                        // Recomputes isBooked from the updated ids, so the title
                                        // and icon flip to the new state.
                                        toggleOverFlowMenu(true);
                                    }
                                })
                                .setNegativeButton("BỎ QUA", null).show();

                    }
                    isBooking = true;
                    // Releases the tap lock after 2000 ms on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isBooking = false;
                        }
                    }, 2000);
                }
                return true;
            case android.R.id.home:
                //Back button pressed
                showExitDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the fragment tagged "VoiceQuestionFragment", the same
        // tag that goNextFragment uses for Voice questions.
        VoiceQuestionFragment voiceQuestionFragment = (VoiceQuestionFragment) getSupportFragmentManager().findFragmentByTag("VoiceQuestionFragment");
        voiceQuestionFragment.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Video Fullscreen handling
     * */
    public void exitFull() {
        // Undoes goFull: clears full screen, forces portrait, and shows the action bar and system
        // bars again. A null action bar is caught and logged.
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().show();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getLocalizedMessage());
        }
    }

    public void goFull() {
        // Video full screen: sets the full-screen window flag, forces landscape and hides the
        // action bar and status bar; VideoFragment drives this pair.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().hide();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getLocalizedMessage());
        }
    }

    public void showExitDialog() {
        // Asks before leaving; confirming returns the current isFinished value through
        // handleFinishActivity.
        new AlertDialog.Builder(VocabularyActivity.this)
                .setTitle("Bạn có chắc không?")
                .setMessage("Tất cả quá trình học trong bài này sẽ bị mất.")
                .setPositiveButton("THOÁT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleFinishActivity();
                    }
                })
                .setNegativeButton("HỌC TIẾP", null).show();
    }

    @Override
    public void onBackPressed() {
        // On a video item in full screen, Back only leaves full screen; otherwise it asks for
        // confirmation while an item is on screen and finishes at once after the lecture has run
        // past its end.
        if (currentItem != null && currentItem.getType().equals("Video")) {
            VideoFragment videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag("VideoFragment");
            Log.e(TAG, "videoFrag " + videoFragment);
            if (videoFragment != null && videoFragment.isVisible() && videoFragment.isFullScreen()) {
                videoFragment.exitFullScreen();
            } else {
                if (currentIndex <= NUMBER_OF_PAGES - 1) {
                    showExitDialog();
                } else {
                    handleFinishActivity();
                }
            }
        } else {
            if (currentIndex <= NUMBER_OF_PAGES - 1) {
                showExitDialog();
            } else {
                handleFinishActivity();
            }
        }
    }

    @Override
    public void processFinish() {
        // Reveals the lecture 2000 ms after this callback, through delayRunnable.
        delayHandler.postDelayed(delayRunnable, 2000);
    }

    public void handleFinishActivity() {
        // The result code is always RESULT_OK; callers tell completion apart only by the
        // "finishLecture" extra.
        Intent intent = new Intent();
        intent.putExtra("finishLecture", isFinished);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Moves a progress bar from one value to another by linear interpolation, frame by frame. For
     * example, from 200 to 300 at interpolatedTime 0.5 sets 250.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;

            progressBar.setProgress((int) value);
        }

    }

    /**
     * First step of the save chain: posts the lecture score, with key set to the item's parent id,
     * value set to userPoint and type set to "Point". A non-empty response starts GetUserCourses;
     * an error shows a toast and ends the chain.
     */
    public void SaveCourse(final Item currentItem) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("courseId", String.valueOf(currentItem.getCourseId()));
        postData.put("key", String.valueOf(currentItem.getParentId()));
        postData.put("value", String.valueOf(userPoint));
        postData.put("type", "Point");
        postData.put("token", Globals.token.getTokenId());
        postData.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSE_API, postData);
        GZipRequest stringRequest = new GZipRequest(Request.Method.POST,
                url, postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        if (response != null && !response.isEmpty()) {
                            GetUserCourses(currentItem);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, vocabularyActivity);
            }
        }) {

            // Returns an empty map, so Volley itself adds no form parameters; the data travels
            // only through the url from Util.encodeUrl and the map handed to GZipRequest.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // Turns off Volley's response cache so each save reaches the server.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Second step: fetches the user's course records, caches a non-empty reply in a per-course
     * file, and falls back to that file when the reply is empty. It then updates the CDN and
     * profile, counts the scored sibling lectures into parentProgress, and calls
     * SaveParentProgress.
     */
    public void GetUserCourses(final Item currentItem) {
        HashMap<String, String> data = new HashMap<>();
        data.put("token", Globals.token.getTokenId());
        data.put("courseId", String.valueOf(lecture.getCourseId()));
        data.put("type", "");
        data.put("appId", "YOUR_APP_ID");
        String urlUserCourses = Util.encodeUrl(Util.USERCOURSES_API, data);
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, urlUserCourses, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.e(TAG, result);
                        if (result != null && !result.isEmpty()) {
                            MyJSON.saveData(vocabularyActivity, result, "english_user_courses" + Globals.getCourseId() + ".json");
                        } else {
                            result = MyJSON.getData(vocabularyActivity, "english_user_courses" + Globals.getCourseId() + ".json");
                        }
                        if (result != null && !result.equals("")) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                // getString throws JSONException when "User" is missing; it is
                                // caught and printed, and the progress count below still runs.
                                User user = new Gson().fromJson(jObj.getString("User"), User.class);
                                Globals.setCDN(user.getCDN());
                                if (user.isAuthenticated()) {
                                    Globals.getProfile(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With neither a fresh nor a cached reply, the failure is reported
                            // through Globals.report before the count continues.
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        }
                        // Counts sibling lectures whose Point is above 0. For example, 5 siblings
                        // with 3 scored give parentProgress 3. The loop stops once every sibling
                        // has been matched. With no siblings, it stops after the first entry.
                        parentProgress = 0;
                        lectureCount = 0;
                        ArrayList<UserCourse> userCourses = Globals.getGlobalUserCourses();
                        for (int i = 0; i < userCourses.size(); i++) {
                            // Only entries of type "Point" whose key is one of this section's
                            // lecture ids are counted.
                            if (lectureIds.contains(userCourses.get(i).getKeyValue()) && "Point".equals(userCourses.get(i).getType())) {
                                if (userCourses.get(i).getDataValue() > 0) {
                                    parentProgress++;
                                }
                                lectureCount++;
                            }
                            if (lectureCount == lectureIds.size()) {
                                break;
                            }
                        }
                        SaveParentProgress(currentItem);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, vocabularyActivity);
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Third step: posts parentProgress under the lecture's parent id with type "Progress"; a
     * non-empty response starts GetUserCoursesAfterAll.
     */
    public void SaveParentProgress(final Item currentItem) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("courseId", String.valueOf(currentItem.getCourseId()));
        postData.put("key", String.valueOf(lecture.getParentId()));
        postData.put("value", String.valueOf(parentProgress));
        postData.put("type", "Progress");
        postData.put("token", Globals.token.getTokenId());
        postData.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSE_API, postData);
        GZipRequest stringRequest = new GZipRequest(Request.Method.POST,
                url, postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        if (response != null && !response.isEmpty()) {
                            GetUserCoursesAfterAll();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, vocabularyActivity);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Last step: repeats the same fetch, cache and profile update as GetUserCourses, but does no
     * counting and starts no further request.
     */
    public void GetUserCoursesAfterAll() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("courseId", String.valueOf(lecture.getCourseId()));
        data.put("token", Globals.token.getTokenId());
        data.put("type", "");
        data.put("appId", "YOUR_APP_ID");
        String urlUserCourses = Util.encodeUrl(Util.USERCOURSES_API, data);
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, urlUserCourses, data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.e(TAG, result);
                        if (result != null && !result.isEmpty()) {
                            MyJSON.saveData(vocabularyActivity, result, "english_user_courses" + Globals.getCourseId() + ".json");
                        } else {
                            result = MyJSON.getData(vocabularyActivity, "english_user_courses" + Globals.getCourseId() + ".json");
                        }
                        if (result != null && !result.equals("")) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                User user = new Gson().fromJson(jObj.getString("User"), User.class);
                                Globals.setCDN(user.getCDN());
                                if (user.isAuthenticated()) {
                                    Globals.getProfile(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, vocabularyActivity);
            }
        });
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Runs only for a signed-in user when showFB is true and the global course is a subscription.
     * It posts the item's section id under its parent id with type "Certificate". On success it
     * reruns GetUserCourses, and that run posts parent progress again.
     */
    public void SaveYourCertificate(boolean showFB) {
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99) {
            // The request data is taken from the item at call time; the response callback reads
            // the field again, so it uses whatever item is current when the reply arrives.
            final Item currentItem = this.currentItem;
            if (showFB && Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("courseId", String.valueOf(currentItem.getCourseId()));
                postData.put("key", String.valueOf(currentItem.getParentId()));
                postData.put("value", String.valueOf(currentItem.getSectionId()));
                postData.put("type", "Certificate");
                postData.put("token", Globals.token.getTokenId());
                postData.put("appId", "YOUR_APP_ID");
                String url = Util.encodeUrl(Util.USERCOURSE_API, postData);
                GZipRequest stringRequest = new GZipRequest(Request.Method.POST,
                        url, postData,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, response);
                                if (response != null && !response.isEmpty()) {
                                    GetUserCourses(VocabularyActivity.this.currentItem);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.toastVolleyMessage(error, vocabularyActivity);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        return params;
                    }
                };
                stringRequest.setShouldCache(false);
                queue.add(stringRequest);
            }

        } else {
            Log.e(TAG, "Chua dang nhap");
        }
    }

    public void SaveBookmark() {
        // Must run while isBooked still holds the state from before the tap: a bookmarked item
        // sends 0 to remove it, any other item sends 1 to add it.
        final int bookmarkVal = isBooked ? 0 : 1;
        HashMap<String, String> postData = new HashMap<>();
        postData.put("courseId", String.valueOf(currentItem.getCourseId()));
        // Favourites are keyed by the item's own section id, while the score and certificate saves
        // use its parent id.
        postData.put("key", String.valueOf(currentItem.getSectionId()));
        postData.put("value", String.valueOf(bookmarkVal));
        postData.put("type", "Favourite");
        postData.put("token", Globals.token.getTokenId());
        postData.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.USERCOURSE_API, postData);
        GZipRequest stringRequest = new GZipRequest(Request.Method.POST,
                url, postData,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is only logged; the local lists are updated by the dialog
                        // handler whatever this request returns.
                        Log.e(TAG, response);
                        if (response != null) {
                            if (!response.isEmpty()) {

                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.toastVolleyMessage(error, vocabularyActivity);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // Like the other posts, this request is sent uncached through the shared queue.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }
}
