/*
 * Scans the statuses folder in external storage, keeps each entry's absolute path newest first,
 * and shows the paths ending in .jpg in a two-column grid. mPathList holds the full scan and
 * mImageList the filtered subset the adapter displays; refreshImageAdapter rebuilds the subset
 * from the full list. A scan runs on each onResume and on swipe-to-refresh. Each scan broadcasts
 * the full list locally under "refresh_statuses", and every registered page, this one included,
 * replaces its mPathList with it. Tapping a thumbnail on the visible page opens ImageZoomActivity
 * with a shared-element transition.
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
import com.share.files.it.status.activity.ImageZoomActivity;
import com.share.files.it.status.adapter.ImageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageFragment extends Fragment implements ImageAdapter.OnClickListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout llPlaceHolder;
    /**
     * Full scan result, with files of every type; seeded from the "path_list" argument and
     * replaced by scans and broadcasts.
     */
    private ArrayList<String> mPathList = new ArrayList<>();
    private ImageAdapter mImageAdapter;
    /**
     * Passed to ImageAdapter by reference; refreshImageAdapter clears and refills it in place so
     * the adapter sees each change.
     */
    private List<String> mImageList = new ArrayList<>();
    private boolean IsShow = false;
    /**
     * Updated through setUserVisibleHint and false until then; selectPos ignores taps while it is
     * false.
     */
    private boolean isVisibleToUser;

    public static ImageFragment newInstance(ArrayList<String> path_list) {
        Bundle args = new Bundle();
        ImageFragment fragment = new ImageFragment();
        args.putStringArrayList("path_list", path_list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Appends the argument list; this needs arguments set as newInstance does, or getArguments
        // returns null and this throws.
        mPathList.addAll(getArguments().getStringArrayList("path_list"));

        View view = inflater.inflate(R.layout.fragment_imageview, container, false);

        recyclerView = view.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPhotoVideoStatuses();
            }
        });

        llPlaceHolder = view.findViewById(R.id.llPlaceHolder);
        // Placeholder visibility starts from the initial list; refreshImageAdapter, run below and
        // after each scan, sets it from the shown images.
        if (mPathList.size() == 0) {
            llPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            llPlaceHolder.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter has to exist before refreshImageAdapter runs, since that method notifies it
        // and also uses llPlaceHolder and mSwipeRefreshLayout, which are looked up above.
        mImageAdapter = new ImageAdapter(getContext(), mImageList, this, IsShow);
        recyclerView.setAdapter(mImageAdapter);
        refreshImageAdapter();
        // Paired with the unregister in onDestroyView, so the receiver is active only while this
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
            // rebuilds mImageList.
            mPathList.clear();
            mPathList.addAll(path_list);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getPhotoVideoStatuses();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void selectPos(int position, String transactionName, ImageView IMG) {

        // Taps are dropped unless this page was last reported visible.
        if (!isVisibleToUser) {
            return;
        }
        Intent intent = new Intent(getActivity(), ImageZoomActivity.class);
        // position indexes mImageList, the list the adapter shows, so it picks the tapped file.
        intent.putExtra("imagePath", mImageList.get(position));
        intent.putExtra("transactionName", transactionName);
        startActivity(intent,
                ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), IMG, transactionName).toBundle());

    }

    private void getPhotoVideoStatuses() {
        File waDirectory = new File(Environment.getExternalStorageDirectory(),
                "/WhatsApp/Media/.Statuses/");
        // first check if directory is available
        if (waDirectory.isDirectory()) {
            // Cleared only when the folder exists; if it is missing, the earlier list and grid
            // stay as they were.
            mPathList.clear();
            File[] statusFiles = waDirectory.listFiles();

            // sort the file by date, latest first
            if (statusFiles != null && statusFiles.length > 0) {
                // Comparator.comparingLong needs API 24 (N); older devices use the anonymous
                // comparator, which gives the same order. Example: modification times 100, 300,
                // 200 end up as 300, 200, 100.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Arrays.sort(statusFiles, Comparator.comparingLong(File::lastModified).reversed());
                } else {
                    Arrays.sort(statusFiles, new Comparator<File>() {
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
            // A copy of the full, unfiltered list is broadcast so the video page can apply its own
            // filter; this page's own receiver clears mPathList before it copies the extra.
            Intent intent = new Intent("refresh_statuses");
            intent.putStringArrayListExtra("path_list", new ArrayList<>(mPathList));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            refreshImageAdapter();
        }
    }

    /**
     * Example: a full list [a.jpg, b.mp4, c.JPG] gives mImageList [a.jpg], because endsWith is
     * case-sensitive.
     */
    void refreshImageAdapter() {
        mImageList.clear();
        for (String s : mPathList) {
            if (s.endsWith(".jpg")) {
                mImageList.add(s);
            }
        }
        mImageAdapter.notifyDataSetChanged();
        llPlaceHolder.setVisibility(mImageList.isEmpty() ? View.VISIBLE : View.GONE);
        // Stops the swipe spinner after a pull-to-refresh; the check lets initial loads and
        // onResume scans call the same method.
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
