/*
 * Shows the result of a checkpoint: the score passed in the arguments is matched against score
 * tiers from the item's JSON metadata, and the chosen tier supplies the description, the image
 * index and whether the user may continue. onCreate parses MaxPoint, IsCertificate and the Answers
 * list with Gson and sorts the tiers ascending by point, an order onCreateView relies on. The
 * buttons call back into the hosting VocabularyActivity to restart the lecture or move past this
 * index, and a certificate checkpoint reports its pass status to it.
 */
package com.nornelin.english.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.Util;
import com.nornelin.english.Item;
import com.nornelin.english.R;
import com.nornelin.english.VocabularyActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CheckPointFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CheckPointFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CheckPointFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String TAG = "CheckPointFragment";
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Carries the user's score, stored as yourPoint.
     */
    private static final String ARG_POINT = "Point";

    private Item item;
    /**
     * Score tiers, each with a minimum Point, a description and a pass Status; sorted from lowest
     * to highest threshold after onCreate.
     */
    private ArrayList<Answer> answers;
    private int index, maxPoint, isCertificate;
    /**
     * yourPoint scaled to thirds of maxPoint and rounded up; it is only printed.
     */
    private double grade;
    private int yourPoint;
    private OnFragmentInteractionListener mListener;

    public CheckPointFragment() {
        // Required empty public constructor
    }
    public static CheckPointFragment newInstance(Item item, int index, int point) {
        CheckPointFragment fragment = new CheckPointFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX,index);
        args.putInt(ARG_POINT,point);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            yourPoint=getArguments().getInt(ARG_POINT);
            // Starts empty so sorting and the view still work when parsing throws before the Gson
            // result replaces it.
            answers=new ArrayList<>();
            Gson gson=new Gson();
            String metaData=null;
            try {
                metaData=item.getMetaData();
                JSONObject jsonObject=new JSONObject(metaData);
                // Missing MaxPoint or IsCertificate default to 0, but a missing Answers key throws
                // JSONException, caught below, which leaves answers empty.
                maxPoint = jsonObject.has("MaxPoint") ? jsonObject.getInt("MaxPoint") : 0;
                isCertificate = jsonObject.has("IsCertificate") ? jsonObject.getInt("IsCertificate") : 0;
                // The TypeToken keeps the generic List<Answer> type so Gson builds Answer objects,
                // filling each field whose name matches a JSON key such as Point or Status.
                Type type=new TypeToken<List<Answer>>(){}.getType();
                answers=gson.fromJson(jsonObject.getString("Answers"),type);
                Log.e(TAG, maxPoint+"ans = "+answers.size());
                Log.e(TAG, "getMetaData = "+ jsonObject.getString("Answers"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sorts tiers from the lowest to the highest threshold, which the tier search in
            // onCreateView relies on.
            Collections.sort(answers, new Comparator<Answer>() {
                @Override
                public int compare(Answer a1, Answer a2) {
                    return a1.getPoint() - a2.getPoint();
                }
            });
            // For yourPoint 7 and maxPoint 10: 21 / 10 = 2.1, ceil gives 3.0. With maxPoint 0 the
            // float division yields Infinity, or NaN when yourPoint is also 0, rather than
            // throwing.
            grade= Math.ceil(yourPoint*3.0F/maxPoint);
            Util.printScr("grade = "+grade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_check_point, container, false);
        ImageView  checkPointImage=(ImageView)view.findViewById(R.id.checkPointImage);
        ImageView trophyImage=(ImageView)view.findViewById(R.id.trophyImage);
        TextView checkPointName =(TextView)view.findViewById(R.id.checkPointName);
        TextView checkPointDescription=(TextView)view.findViewById(R.id.checkPointDescription);
        TextView checkPointPoint=(TextView)view.findViewById(R.id.checkPointPoint);
        Button checkPointAgain=(Button)view.findViewById(R.id.checkPointAgain);
        Button checkPointNext=(Button)view.findViewById(R.id.checkPointNext);
        int imageIndex,currentIndex=0;
        // Keeps the last index whose threshold is at or below yourPoint, the highest reached given
        // the sort; with none reached it stays 0. Tiers at 0, 5 and 8 with yourPoint 6 give
        // currentIndex 1.
        for(int i=0;i<answers.size();i++){
            if(yourPoint>=answers.get(i).getPoint()){
                currentIndex=i;
            }
        }
        // The image index is 0 only for a zero score and otherwise one past the tier index: the
        // example above gives 2, and a nonzero score below every tier still gives 1.
        if(yourPoint==0){
            imageIndex=0;
        }else{
            imageIndex=currentIndex+1;
        }

        // Without tiers the answer is an empty one: no text, and not passed.
        Answer answer=answers.isEmpty()?new Answer():answers.get(currentIndex);
        Util.loadStickImage(getActivity(),checkPointImage,imageIndex);
        checkPointName.setText(item.getName());
        checkPointPoint.setText(yourPoint+" / "+maxPoint);
        checkPointDescription.setText(answer.getDescription());
        // Retrying asks the activity to reset the whole lecture.
        checkPointAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((VocabularyActivity)getActivity()).resetLecture();
            }
        });
        checkPointNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled at once so a second tap during Util.DELAY_TO_NEXT_FRAG cannot call
                // goNextFragment again; nothing happens if the fragment is detached by then.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        ((VocabularyActivity)getActivity()).goNextFragment(index);
                    }
                }, Util.DELAY_TO_NEXT_FRAG);

            }
        });
        // A tier not passed, including the empty answer, leaves next disabled, black and dimmed to
        // alpha 64, so the user can only retry.
        if(!answer.Status){
            checkPointNext.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.black));
            checkPointNext.getBackground().setAlpha(64);
            checkPointNext.setEnabled(false);
        }
        ((VocabularyActivity)getActivity()).isLastFragment(index);
        // For certificate checkpoints the chosen tier's Status is saved through the activity each
        // time the view is created.
        if(isCertificate==1){
            ((VocabularyActivity)getActivity()).SaveYourCertificate(answer.getStatus());
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops audio left from earlier screens; a host without the listener interface makes
        // attaching throw.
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
     * Fields are set only by Gson from the Answers JSON; a missing Status stays false, which
     * blocks moving on.
     */
    private class Answer{
        private String Description,ImageUrl,AudioUrl;
        private int Point;
        private boolean Status;
        public int getPoint() {
            return Point;
        }
        public boolean getStatus() {
            return Status;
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
        public void setAudioUrl(String audioUrl) {
            this.AudioUrl = audioUrl;
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
