/*
 * Does for videos what the image page does for images. It scans the same statuses folder on
 * onResume and on swipe-to-refresh, keeps every file newest first in mPathList, and shows only the
 * .mp4 paths through an ImageAdapter with the play icon turned on. Each scan broadcasts the full
 * list locally under "refresh_statuses", and this page's receiver and any other registered page
 * replace their full lists with it. Tapping a thumbnail while the page is visible opens
 * VideoPlayActivity with the tapped path and a shared-element transition.
 */
package com.share.files.it.status.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.share.files.it.R;
import com.share.files.it.status.activity.VideoPlayActivity;
import com.share.files.it.status.adapter.ImageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoFragment extends Fragment implements ImageAdapter.OnClickListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout llPlaceHolder;
    /**
     * Full scan result, with files of every type; mVideoList is the .mp4 subset shown by the
     * adapter.
     */
    private ArrayList<String> mPathList = new ArrayList<>();
    private ImageAdapter mImageAdapter;
    /**
     * Passed to ImageAdapter by reference, so refreshImageAdapter refills it in place and then
     * notifies the adapter.
     */
    private List<String> mVideoList = new ArrayList<>();
    private boolean isShow = false;
    boolean isVisibleToUser;

    public static VideoFragment newInstance(ArrayList<String> strings) {

        Bundle args = new Bundle();
        args.putStringArrayList("path_list", strings);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Appends the "path_list" argument that newInstance stores; without arguments getArguments
        // returns null and this throws.
        mPathList.addAll(getArguments().getStringArrayList("path_list"));

        View view =
                inflater.inflate(R.layout.fragment_videoview, container, false);

        recyclerView = view.findViewById(R.id.recycleViewVideo);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(() -> getPhotoVideoStatuses());

        llPlaceHolder = view.findViewById(R.id.llPlaceHolder);
        // Placeholder visibility starts from the initial list; refreshImageAdapter, run below and
        // after each scan, sets it from the shown videos.
        if (mPathList.size() == 0) {
            llPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            llPlaceHolder.setVisibility(View.GONE);
        }

        // Must be set before the adapter is built, since ImageAdapter stores the flag at
        // construction; true gives every video row a play icon.
        isShow = true;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter has to exist before refreshImageAdapter runs, because that method notifies
        // it and updates the placeholder and spinner found above.
        mImageAdapter = new ImageAdapter(getContext(), mVideoList, this, isShow);
        recyclerView.setAdapter(mImageAdapter);
        refreshImageAdapter();
        // Paired with the unregister in onDestroyView, so broadcasts are received only while this
        // view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter("refresh_statuses"));

        return view;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            ArrayList<String> path_list = extras.getStringArrayList("path_list");
            // Replaces only the full list; the grid changes the next time refreshImageAdapter
            // runs.
            mPathList.clear();
            mPathList.addAll(path_list);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rescans the folder, so the grid matches the folder's current contents.
        getPhotoVideoStatuses();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void selectPos(int position, String transactionName, ImageView IMG) {
        // Taps are dropped unless the pager last reported this page as visible.
        if (!isVisibleToUser) {
            return;
        }
        Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
        // The path goes under the "imagePath" key, the same key the image page uses; position
        // indexes mVideoList, the list the adapter shows.
        intent.putExtra("imagePath", mVideoList.get(position));
        intent.putExtra("transactionName", transactionName);
        startActivity(intent,
                ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), IMG, transactionName).toBundle());
    }

    private void getPhotoVideoStatuses() {
        File waDirectory = new File(Environment.getExternalStorageDirectory(), "/WhatsApp/Media/.Statuses/");
        // first check if directory is available
        if (waDirectory.isDirectory()) {
            // Cleared only when the folder exists; if it is missing, the earlier list and grid
            // stay unchanged.
            mPathList.clear();
            File[] statusFiles = waDirectory.listFiles();
            // sort the file by date, latest first
            if (statusFiles != null && statusFiles.length > 0) {
                // The API 24 path sorts the array directly with a reversed comparingLong
                // comparator; both branches order the files newest first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Arrays.sort(statusFiles, Comparator.comparingLong(File::lastModified).reversed());
                } else {
                    // Arrays.asList wraps statusFiles without copying, so sorting this list view
                    // reorders the array itself, and the loop below sees the newest-first order.
                    Collections.sort(Arrays.asList(statusFiles), new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            // Sort from newest to oldest
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }
                    });
                }
            }
            // listFiles returns null on an I/O error, which leaves mPathList empty.
            if (statusFiles != null) {
                for (File file : statusFiles) {
                    mPathList.add(file.getAbsolutePath());
                }
            }
            // A copy of the full, unfiltered list is broadcast so the image page can apply its own
            // filter; this page's own receiver clears mPathList before it copies the extra.
            Intent intent = new Intent("refresh_statuses");
            intent.putStringArrayListExtra("path_list", new ArrayList<>(mPathList));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            refreshImageAdapter();
        }
    }

    void refreshImageAdapter() {
        mVideoList.clear();
        for (String s : mPathList) {
            // Example: a full list [a.jpg, b.mp4, c.MP4] gives mVideoList [b.mp4], because
            // endsWith is case-sensitive.
            if (s.endsWith(".mp4")) {
                mVideoList.add(s);
            }
        }
        mImageAdapter.notifyDataSetChanged();
        llPlaceHolder.setVisibility(mVideoList.isEmpty() ? View.VISIBLE : View.GONE);
        // Stops the swipe spinner after a pull-to-refresh; initial loads and onResume scans share
        // this method.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }
}
