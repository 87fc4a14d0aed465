package com.nornelin.english;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.Util;
import com.nornelin.english.interfaces.CardAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The lecture cards of SectionActivity's carousel, one LectureCardFragment per lecture.
 */
public class LectureFragmentPagerAdapter extends FragmentPagerAdapter implements CardAdapter {

    private final ArrayList<LectureCardFragment> fragments = new ArrayList<>();
    private final float baseElevation;

    /**
     * The cards reach the activity through getActivity(), which also holds after a re-creation.
     */
    public LectureFragmentPagerAdapter(FragmentManager fm, float baseElevation, ArrayList<Lecture> lectures, SectionActivity activity) {
        super(fm);
        this.baseElevation = baseElevation;
        for (int i = 0; i < lectures.size(); i++) {
            fragments.add(LectureCardFragment.newInstance(lectures.get(i), i));
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * After a re-creation the FragmentManager hands back its restored card instead of getItem's.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LectureCardFragment fragment = (LectureCardFragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public float getBaseElevation() {
        return baseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return fragments.get(position).cardView;
    }

    /**
     * Marks the lecture at position as done; called once the user has finished it.
     */
    public void updateLectureProgress(int position) {
        fragments.get(position).setDone();
    }

    /**
     * One card: the lecture's image, name and whether it is done, either marked so by
     * updateLectureProgress or found as a "Point" record of the user under the lecture's id. A tap
     * opens the lecture, unless it needs a subscription the user lacks: then the buy dialog opens.
     */
    public static class LectureCardFragment extends Fragment implements View.OnClickListener {

        private static final String LECTURE = "Lecture", POSITION = "Position", DONE = "Done";
        private CardView cardView;
        private TextView doneText;

        static LectureCardFragment newInstance(Lecture lecture, int position) {
            LectureCardFragment fragment = new LectureCardFragment();
            Bundle args = new Bundle();
            args.putSerializable(LECTURE, lecture);
            args.putInt(POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Lecture lecture = getLecture();
            View view = inflater.inflate(R.layout.lecture_card_item, container, false);
            cardView = (CardView) view.findViewById(R.id.lecture_card);
            doneText = (TextView) view.findViewById(R.id.lecture_card_done);
            ((TextView) view.findViewById(R.id.lecture_card_name)).setText(lecture.getName());
            Util.loadImageFree(getActivity(), (ImageView) view.findViewById(R.id.lecture_card_image), lecture.getImageUrl(), R.drawable.gray_image_bg);
            if (getArguments().getBoolean(DONE) || hasPoint(lecture)) {
                setDone();
            }
            cardView.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            SectionActivity activity = (SectionActivity) getActivity();
            Lecture lecture = getLecture();
            boolean subscribed = Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription() || Globals.isSubByGooglePlay();
            if (!subscribed && Globals.checkSectionIsSubscription(new ArrayList<>(Collections.singletonList(lecture)))) {
                new CustomDialogClass(activity).show();
            } else {
                activity.gotoLecture(lecture, getArguments().getInt(POSITION));
            }
        }

        void setDone() {
            getArguments().putBoolean(DONE, true);
            if (doneText != null) {
                doneText.setVisibility(View.VISIBLE);
            }
        }

        private Lecture getLecture() {
            return (Lecture) getArguments().getSerializable(LECTURE);
        }

        private static boolean hasPoint(Lecture lecture) {
            for (UserCourse userCourse : Globals.getGlobalUserCourses()) {
                if ("Point".equals(userCourse.getType()) && userCourse.getKeyValue() == lecture.getSectionId()) {
                    return true;
                }
            }
            return false;
        }
    }
}
