/*
 * Binds a list of sections to grid cells, each showing a name, an image and a progress bar filled
 * from the section's status. Tapping a cell stores that cell's view in currentView and then calls
 * gotoSection on the activity, which is cast to MainActivity. updateProgress later refreshes only
 * that stored view's bar from Globals.getProgressOfLesson, so it has no effect until at least one
 * cell has been tapped. Both progress paths leave the bar at zero while the profile or token user
 * id is -99 or no user courses are loaded.
 */
package com.nornelin.english;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.Util;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Section> arrayList;
    /**
     * Static, so it is shared by every adapter instance and replaced whenever a new adapter is
     * constructed.
     */
    private static LayoutInflater inflater = null;
    private Resources resources;
    /**
     * Set only by a click, and read by updateProgress to find the cell whose progress bar it
     * redraws.
     */
    private View currentView;
    private boolean isAuth;

    public SectionAdapter(Activity activity, ArrayList<Section> arrayList, Resources resources, boolean isAuth) {
        this.activity = activity;
        this.arrayList = arrayList;
        this.resources = resources;
        this.isAuth = isAuth;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        if (this.arrayList.size() <= 0) {
            return 0;
        }
        return this.arrayList.size();
    }

    public Object getItem(int i) {
        // Returns the position itself, not the Section at that position.
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        int completed;
        ViewHolder viewHolder;
        // Recycled cells reuse the ViewHolder stored in their tag, so the findViewById lookups run
        // only when a cell is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.section_gridview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.sectionName = (TextView) view.findViewById(R.id.sectionName);
            viewHolder.sectionImage = (ImageView) view.findViewById(R.id.sectionImage);
            viewHolder.sectionLock = (ImageView) view.findViewById(R.id.section_lock_icon);
            viewHolder.sectionProgressBar = (ProgressBar) view.findViewById(R.id.section_progress_bar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        if (this.arrayList.size() > 0) {
            Section section = this.arrayList.get(i);
            TextView textView = viewHolder.sectionName;
            // Keeps only the text after the first dash, for example "Unit 3 - Greetings" shows
            // "Greetings". A null name shows as empty.
            String name = section.getName() == null ? "" : section.getName().contains("-") ? section.getName().split("-")[1].trim() : section.getName();
            textView.setText(name);

            Util.loadImageFree(activity, viewHolder.sectionImage, section.ImageUrl, R.drawable.gray_circle_image_bg);

            String txtMetaData = section.getMetaData();
            if (txtMetaData != null && !Objects.equals(txtMetaData, "null")) {
                try {
                    JSONObject objMetaData = new JSONObject(txtMetaData);
                    if (objMetaData.has("IsSubscription")) {
                        objMetaData.getBoolean("IsSubscription");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Shows zero progress while the profile or token user id is -99 or no user courses are
            // loaded. Otherwise the section's Status is taken as the completed count.
            if (Globals.profile.getUserId() == -99 || Globals.token.getUserId() == -99
                    || Globals.getGlobalUserCourses() == null || Globals.getGlobalUserCourses().size() <= 0) {
                completed = 0;
            } else {
                completed = section.Status;
            }
            // The percentage uses integer division, for example Status 3 of count 12 gives 300 /
            // 12 = 25. A count of zero gives 0, which avoids dividing by zero.
            viewHolder.sectionProgressBar.setProgress(section.getCount() > 0 ? (completed * 100) / section.getCount() : 0);
            viewHolder.sectionProgressBar.setVisibility(View.VISIBLE);
            // Each bind attaches a new listener holding this position, so a recycled view always
            // navigates to the item it currently shows.
            view.setOnClickListener(new OnClickListener(i));
            viewHolder.sectionLock.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Replaces the list reference without copying it, then redraws the grid.
     */
    public void changeModelList(ArrayList<Section> arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private ImageView sectionImage, sectionLock;
        private TextView sectionName;
        private ProgressBar sectionProgressBar;
    }

    void updateProgress(int sectionPosition) {
        if (Globals.profile.getUserId() == -99 || Globals.token.getUserId() == -99) {
            return;
        }
        // Positions past the end of the list are ignored. A negative position would still reach
        // get and throw.
        if (sectionPosition < this.arrayList.size()) {
            Section section = this.arrayList.get(sectionPosition);
            if (!(currentView == null || section == null)) {
                ViewHolder viewHolder = (ViewHolder) currentView.getTag();
                int progressOfLesson = 0;
                if (!(Globals.getGlobalUserCourses() == null || Globals.getGlobalUserCourses().size() <= 0)) {
                    progressOfLesson = Globals.getProgressOfLesson(section.SectionId);
                    Log.e("updateProgressSection", progressOfLesson + "");
                }
                // Uses the same integer percentage as getView, but takes the completed count from
                // the global lesson progress rather than the section's Status.
                viewHolder.sectionProgressBar.setProgress(section.getCount() > 0 ? (progressOfLesson * 100) / section.getCount() : 0);
                viewHolder.sectionProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private class OnClickListener implements View.OnClickListener {
        private int itemPosition;

        public OnClickListener(int i) {
            this.itemPosition = i;
        }

        public void onClick(View view) {
            // Stores the view before navigating so that a later updateProgress call can redraw
            // this cell.
            SectionAdapter.this.currentView = view;
            ((MainActivity) SectionAdapter.this.activity).gotoSection(this.itemPosition);
        }
    }
}
