package com.nornelin.english;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BookmarkActivity's grid of bookmarked flashcards: each cell shows the card's name and image. A
 * tap on a cell opens the card in the activity's pager; a tap on its name speaks the word, a tap on
 * its star removes the bookmark.
 * The list is the activity's own, so a removal there shows after notifyDataSetChanged.
 */
public class FlashCardBookmarkAdapter extends BaseAdapter {

    private final BookmarkActivity activity;
    private final ArrayList<Item> flashcards;
    private final LayoutInflater inflater;

    public FlashCardBookmarkAdapter(BookmarkActivity activity, ArrayList<Item> flashcards, Resources resources) {
        this.activity = activity;
        this.flashcards = flashcards;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return flashcards.size();
    }

    @Override
    public Object getItem(int position) {
        return flashcards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.flashcard_bookmark_item, parent, false);
        }
        final Item flashcard = flashcards.get(position);
        String imageUrl = "";
        try {
            imageUrl = new JSONObject(flashcard.getMetaData()).optString("ImageUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView name = (TextView) view.findViewById(R.id.flashcard_bookmark_name);
        name.setText(flashcard.getName());
        Util.loadImageFree(activity, (ImageView) view.findViewById(R.id.flashcard_bookmark_image), imageUrl, R.drawable.gray_image_bg);
        // The listeners are set on every call, as a recycled cell holds another position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeState();
                activity.viewFlashCard(position);
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.speakOut(flashcard.getName());
            }
        });
        view.findViewById(R.id.flashcard_bookmark_star).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleUnBookmark(position);
            }
        });
        return view;
    }
}
