/*
 * Shows the current course's videos in a list, fills it from an intent extra, a cached JSON file
 * or a network request, and opens a player screen on tap. On create, a list passed in the intent
 * is bound directly; otherwise a CacheSectionTask reads the per-course file, and its callback
 * either shows the result or falls back to a Volley request. Pull-to-refresh goes to the network
 * after a short delay, and a non-empty response body is written back to that cache file. Every
 * path shares one videos list, which the adapter reads by reference, and the isDataLoading flag,
 * which blocks overlapping refreshes and row taps while a load runs.
 */
package com.nornelin.english;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.MyJSON;
import com.nornelin.Util;
import com.nornelin.english.async_tasks.CacheSectionTask;
import com.nornelin.english.customviews.CustomImageView;
import com.nornelin.english.interfaces.CacheResponse;
import com.nornelin.english.interfaces.OnlineResponse;
import com.nornelin.english.new_async_tasks.GZipRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLibraryActivity extends AppCompatActivity implements CacheResponse, OnlineResponse {
    private static final String TAG = "VideoLibraryAct";
    /**
     * Self reference for anonymous listeners and the adapter, where a bare "this" would be the
     * listener.
     */
    private VideoLibraryActivity activity;
    private ListView videoList;
    private TextView videosWarning;
    /**
     * Starts empty and is the same object the adapter holds, so loaders change it in place with
     * clear and addAll; the one reassignment, from the intent extra in onCreate, happens before
     * any adapter exists.
     */
    private ArrayList<Section> videos = new ArrayList<Section>();
    /**
     * True from the start of a cache or network load until its callback finishes; while true, a
     * swipe starts no new request and row taps are ignored.
     */
    private boolean isDataLoading = false;
    /**
     * Read once in onCreate; it keys both the cache file name and the courseId request parameter.
     */
    private int courseId;
    private Resources resources;
    private SwipeRefreshLayout vSwipeRefreshLayout;
    public TopToast topToast;
    private Gson gson = new Gson();
    /**
     * Created in onCreate and stopped in onDestroy; GetRemoteVideos adds its requests here.
     */
    private RequestQueue queue;

    /**
     * Sets up the screen and picks the first data source. vSwipeRefreshLayout is looked up before
     * getLocalVideos runs, since that method turns its spinner on.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library);
        setTitle(R.string.nav_video_string);
        activity = this;
        queue = Volley.newRequestQueue(this);
        // A list supplied by the caller skips loading; the cast expects the extra to be an
        // ArrayList of Section.
        if (getIntent().getSerializableExtra("videos") != null) {
            videos = (ArrayList<Section>) getIntent().getSerializableExtra("videos");
        }
        courseId = Globals.profile.getCourseId();


        topToast = new TopToast(this, Toast.LENGTH_SHORT);
        // getSupportActionBar returns null when the theme has no action bar, so this setup is
        // wrapped and a failure is only logged.
        try {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        videoList = (ListView) findViewById(R.id.video_list);
        videosWarning = (TextView) findViewById(R.id.videos_warnning_text);

        vSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_videolibrary_swipe);
        vSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, android.R.color.holo_red_light, R.color.speakerColor);
        vSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        vSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a running load starts no second request; that load's callback
                // turns the spinner off.
                if (!isDataLoading) {
                    isDataLoading = true;
                    videosWarning.setVisibility(View.INVISIBLE);
                    vSwipeRefreshLayout.setRefreshing(true);
                    showTopMessage("Cập nhật thư viện video", false);
                    // GetRemoteVideos runs 500 ms later on this thread, after the spinner and the
                    // info toast have been started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GetRemoteVideos();
                        }
                    }, 500);
                }
            }
        });

        // A missing or empty intent list sends the screen to the cache first; a non-empty one is
        // bound at once with no load.
        if (videos == null || videos.size() <= 0) {
            getLocalVideos();
        } else {
            if (videoAdapter == null) {
                videoAdapter = new VideoAdapter(this, videos);
                videoList.setAdapter(videoAdapter);
            }
        }
    }

    /**
     * Used for failures when rows are already listed, so they stay visible instead of being
     * replaced by the inline warning.
     */
    public void showTopMessage(String message, boolean isError) {
        if (isError) {
            topToast.setBackColor(R.color.red);
        } else
            topToast.setBackColor(R.color.web_color);
        topToast.show(message);
    }


    public void getRemoteVideos() {
    }

    /**
     * The file name is "my_videos_data" plus courseId plus ".json", so course 12 reads
     * my_videos_data12.json, the same name GetRemoteVideos writes. The task runs on the shared
     * thread pool, gets the internet check result, and reports through processFinishCache.
     */
    public void getLocalVideos() {
        vSwipeRefreshLayout.setRefreshing(true);
        CacheSectionTask cacheSectionTask = new CacheSectionTask(this, this, Globals.checkInternet());
        cacheSectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "my_videos_data" + courseId + ".json");
        isDataLoading = true;
    }

    /**
     * The Up arrow closes the screen, as back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Null until the first non-empty list is shown; each loader creates it at that point, and
     * later loads only notify it.
     */
    protected VideoAdapter videoAdapter;

    /**
     * Cache callback. A non-empty list replaces the rows and ends loading; null or empty falls
     * through to the network, keeping the spinner and the loading flag on until GetRemoteVideos
     * finishes.
     */
    @Override
    public void processFinishCache(ArrayList<Section> result) {
        Log.e(TAG, "VideoCache " + courseId);
        if (result != null && result.size() > 0) {
            videos.clear();
            videos.addAll(result);
            // The adapter is built on the videos list itself, so notifyDataSetChanged is enough to
            // show later contents.
            if (videoAdapter == null) {
                videoAdapter = new VideoAdapter(this, videos);
                videoList.setAdapter(videoAdapter);
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAdapter.notifyDataSetChanged();
                    }
                });
            }
            // The fade-in replays on each successful load.
            videoList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            isDataLoading = false;
            vSwipeRefreshLayout.setRefreshing(false);
        } else {
            GetRemoteVideos();
            vSwipeRefreshLayout.setRefreshing(true);
            isDataLoading = true;
        }
    }

    /**
     * Network-result callback shaped like the cache one, but with no fallback: an empty list shows
     * the no-videos warning only when nothing is listed, and null shows the load error inline on
     * an empty list or as a red toast over existing rows. Loading ends in every case.
     */
    @Override
    public void processFinishOnline(ArrayList<Section> result) {
        Log.e(TAG, "VideoCache " + courseId);
        if (result != null) {
            if (result.size() > 0) {
                videos.clear();
                videos.addAll(result);
                if (videoAdapter == null) {
                    videoAdapter = new VideoAdapter(this, videos);
                    videoList.setAdapter(videoAdapter);
                } else {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoAdapter.notifyDataSetChanged();
                        }
                    });
                }
                videoList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            } else {
                // An empty result keeps earlier rows; the warning appears only when the list is
                // still empty.
                if (videos.size() <= 0) {
                    videosWarning.setText("Khoá này chưa có video nào");
                    videosWarning.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (videos.size() <= 0) {
                videosWarning.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                videosWarning.setVisibility(View.VISIBLE);
            } else {
                showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
            }
        }
        vSwipeRefreshLayout.setRefreshing(false);
        isDataLoading = false;
    }

    /**
     * The Volley queue is stopped along with the screen so its dispatcher threads end.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    /**
     * Passes the tapped Section to VideoActivity under the "video" extra; position indexes the
     * shared videos list, which is the list the adapter rows come from.
     */
    public void openVideo(int position) {
        Intent videoActivityIntent = new Intent(this, VideoActivity.class);
        videoActivityIntent.putExtra("video", videos.get(position));
        startActivity(videoActivityIntent);
    }

    /**
     * Binds each Section to a row with its name and image; the list it is given is the activity's
     * videos list.
     */
    public class VideoAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private VideoLibraryActivity activity;
        private ArrayList<Section> arrayList;

        VideoAdapter(VideoLibraryActivity activity, ArrayList<Section> arr) {
            this.activity = activity;
            this.arrayList = arr;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Returns the list size, 0 for an empty list.
            return arrayList.size() <= 0 ? 0 : arrayList.size();
        }

        /**
         * getItem and getItemId both return the row position, not the Section.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Recycled rows reuse the ViewHolder kept in the view tag, so findViewById runs once per
         * inflated row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.video_list_item, null);
                holder = new ViewHolder();
                holder.videoName = (TextView) convertView.findViewById(R.id.video_item_name);
                holder.videoImage = (CustomImageView) convertView.findViewById(R.id.video_item_image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (arrayList.size() > 0) {
                Section mVideo = arrayList.get(position);
                // Row text drops every "VIDEO:" marker from the name and trims spaces, so "VIDEO:
                // Greetings" shows as "Greetings".
                holder.videoName.setText(mVideo.getName().replace("VIDEO:", "").trim());


                try {
                    // MetaData must be JSON object text. PosterUrl takes precedence over ImageUrl.
                    // If parsing fails, the row shows ImageUrl.
                    JSONObject metaDataJson = new JSONObject(mVideo.getMetaData());
                    String urlImage = metaDataJson.has("PosterUrl") ? metaDataJson.getString("PosterUrl") : mVideo.ImageUrl;
                    Util.loadImageFree(activity, holder.videoImage, urlImage, R.drawable.image_loading_bg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.loadImageFree(activity, holder.videoImage, mVideo.ImageUrl, R.drawable.image_loading_bg);
                }
                // A new listener per bind captures this row's position, so a recycled view opens
                // the item it now shows.
                convertView.setOnClickListener(new OnClickListener(position));
            }
            return convertView;
        }

        private class OnClickListener implements View.OnClickListener {
            private int itemPosition;

            public OnClickListener(int position) {
                itemPosition = position;
            }

            @Override
            public void onClick(View v) {
                // Taps during a load are ignored, while the callback in progress may clear and
                // refill the list.
                if (!isDataLoading) {
                    activity.openVideo(itemPosition);
                }
            }
        }

        /**
         * Row views found once per inflated row and kept on its tag.
         */
        private class ViewHolder {
            private TextView videoName;
            private CustomImageView videoImage;
        }
    }

    /**
     * Fetches the course's video sections from the sections API. The four parameters are encoded
     * into the GET URL by Util.encodeUrl and also handed to GZipRequest. Volley delivers both
     * listeners on the main thread, so they touch views directly; each path clears isDataLoading
     * and the spinner at its end.
     */
    public void GetRemoteVideos() {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", Globals.token.getTokenId());
        map.put("courseId", courseId + "");
        map.put("type", "Video");
        map.put("appId", "YOUR_APP_ID");
        String url = Util.encodeUrl(Util.SECTIONS_API, map);
        GZipRequest request = new GZipRequest(Request.Method.GET, url, map,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("VideoLibraryAct", response);
                        ArrayList<Section> remoteVideos = new ArrayList<Section>();
                        if (response != null && !response.isEmpty()) {
                            // The raw body is written to the cache file before parsing, under the
                            // name getLocalVideos reads.
                            MyJSON.saveData(activity, response, "my_videos_data" + courseId + ".json");
                            // The body must be a JSON array of Section objects; anything else is
                            // shown as a failed load.
                            try {
                                remoteVideos = gson.fromJson(response, new TypeToken<List<Section>>() {
                                }.getType());
                            } catch (JsonSyntaxException e) {
                                remoteVideos = null;
                            }
                            // A null result shows the red error toast and leaves the current rows
                            // as they are.
                            if (remoteVideos == null) {
                                showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                            } else if (remoteVideos.size() > 0) {
                                VideoLibraryActivity.this.videos.clear();
                                VideoLibraryActivity.this.videos.addAll(remoteVideos);
                                if (videoAdapter == null) {
                                    videoAdapter = new VideoAdapter(activity, VideoLibraryActivity.this.videos);
                                    videoList.setAdapter(videoAdapter);
                                } else {
                                    // Only on this path is the refresh's info toast hidden.
                                    VideoLibraryActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoAdapter.notifyDataSetChanged();
                                            topToast.hide();
                                        }
                                    });
                                }
                                videoList.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
                            } else {
                                // An empty array shows the no-videos warning even when earlier
                                // rows are still listed.
                                videosWarning.setText("Khoá này chưa có video nào");
                                videosWarning.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An empty body is handled like a failed request: inline warning on an
                            // empty list, red toast otherwise.
                            if (videos.size() <= 0) {
                                videosWarning.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                                videosWarning.setVisibility(View.VISIBLE);
                            } else {
                                showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                            }
                        }
                        isDataLoading = false;
                        vSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            // Network or server errors use the same split: inline warning when nothing is listed,
            // red toast over existing rows.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (videos.size() <= 0) {
                    videosWarning.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                    videosWarning.setVisibility(View.VISIBLE);
                } else {
                    showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                }
                isDataLoading = false;
                vSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Volley's response cache is off, so each refresh goes to the server; offline copies come
        // only from the JSON file written in onResponse.
        request.setShouldCache(false);
        queue.add(request);
    }
}
