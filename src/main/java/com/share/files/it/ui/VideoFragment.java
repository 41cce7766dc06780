/*
 * Lists the device's .mp4 and .mkv videos in a three-column grid and lets the user toggle them in
 * the shared send selection. onCreateView builds the views and starts an asynchronous MediaStore
 * query. The query callback filters the rows into PictureInfo items and posts them as a PICTURE_OK
 * message to PictureHandler, which refills picList and updates the adapter, spinner and
 * placeholder. Taps add or remove a P2PFileInfo in Cache.selectedList and notify the host
 * activity. FileTransferEvent posts redraw the grid while the fragment is started.
 */
package com.share.files.it.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.adapter.PictureListAdapter;
import com.share.files.it.communicator.OnSelectItemClickListener;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.FileTransferEvent;
import com.share.files.it.model.IInfo;
import com.share.files.it.model.PictureInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.Constant.MSG;
import com.share.files.it.utils.DeviceUtils;
import com.share.files.it.utils.LogTag;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoFragment extends Fragment {

    /**
     * The adapter is built over this list and it is refilled in place, never replaced, so the
     * adapter always sees the same object; only PictureHandler changes its contents.
     */
    private ArrayList<IInfo> picList = new ArrayList<>();

    private QueryHandler queryHandler;
    private PictureListAdapter mPictureListAdapter;
    private RecyclerView rvApplication;
    private OnSelectItemClickListener clickListener;
    private PictureHandler handler;
    private LinearLayout llPlaceHolder;

    private ProgressBar pbLoading;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        initControls(view);
        return view;
    }

    private void initControls(View view) {
        // Must exist before getVideos runs, because onQueryComplete sends its result through this
        // handler.
        handler = new PictureHandler(this);
        rvApplication = view.findViewById(R.id.rvApplication);
        pbLoading = view.findViewById(R.id.pbLoading);
        ImageView ivPlaceHolder = view.findViewById(R.id.ivPlaceHolder);
        TextView tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder);
        llPlaceHolder = view.findViewById(R.id.llPlaceHolder);
        // Stays hidden until a finished query returns no videos.
        llPlaceHolder.setVisibility(View.GONE);
        ivPlaceHolder.setImageResource(R.drawable.ic_file_video_outline);
        tvPlaceHolder.setText("No Videos Found");
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        rvApplication.setLayoutManager(layoutManager);
        rvApplication.setItemAnimator(new DefaultItemAnimator());
        mPictureListAdapter = new PictureListAdapter(getActivity(), picList);
        mPictureListAdapter.setClickListener(new RecyclerViewClickListener() {
            @Override
            public void onItemClick(int position) {
                // A fresh P2PFileInfo is built on each tap, so contains and remove below match the
                // earlier entry only through P2PFileInfo's equals.
                PictureInfo pictureInfo = (PictureInfo) picList.get(position);
                P2PFileInfo info = new P2PFileInfo();
                info.name = pictureInfo.getFileName();
                // Type 2 matches the type set on PictureInfo in onQueryComplete and the value
                // passed to onItemClicked below.
                info.type = 2;
                File file = new File(pictureInfo.getFilePath());
                // File.length() gives 0 if the file has gone since the query ran.
                info.size = file.length();
                info.path = pictureInfo.getFilePath();
                if (Cache.selectedList.contains(info)) {
                    SAApp.getApp().sendScreenView("Send File Video DESELECTED");
                    Cache.selectedList.remove(info);
                } else {
                    SAApp.getApp().sendScreenView("Send File Video SELECTED");
                    Cache.selectedList.add(info);
                }


                // A full refresh, so the tapped cell redraws its selected state before the host is
                // told.
                mPictureListAdapter.notifyDataSetChanged();
                clickListener.onItemClicked(2);
            }
        });
        rvApplication.setAdapter(mPictureListAdapter);
        getVideos();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnSelectItemClickListener; any other host throws
        // ClassCastException here.
        clickListener = (OnSelectItemClickListener) context;
    }

    private void getVideos() {
        // Created once and reused; because it is created on the main thread, its onQueryComplete
        // also runs there.
        if (queryHandler == null) {
            queryHandler = new QueryHandler(getActivity());
        }
        // The projection order makes column 0 the file path that onQueryComplete reads, and
        // DATE_MODIFIED DESC puts the newest videos first; token 1 and the null cookie are never
        // read back.
        queryHandler.startQuery(1, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID}, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * a message is dropped if the fragment or its activity is gone or finishing.
     */
    private static class PictureHandler extends Handler {
        private WeakReference<VideoFragment> weakReference;

        public PictureHandler(VideoFragment tabFragment) {
            weakReference = new WeakReference<>(tabFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragment tabFragment = weakReference.get();
            if (tabFragment == null)
                return;
            if (tabFragment.getActivity() == null)
                return;
            if (tabFragment.getActivity().isFinishing())
                return;

            switch (msg.what) {
                case MSG.PICTURE_OK:
                    tabFragment.picList.clear();
                    // msg.obj is the ArrayList built in onQueryComplete, which is what makes this
                    // unchecked cast hold.
                    tabFragment.picList.addAll((ArrayList<? extends IInfo>) msg.obj);
                    tabFragment.pbLoading.setVisibility(View.GONE);
                    tabFragment.mPictureListAdapter.notifyDataSetChanged();
                    if (tabFragment.picList.size() == 0) {
                        tabFragment.llPlaceHolder.setVisibility(View.VISIBLE);
                    } else {
                        tabFragment.llPlaceHolder.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * 加载视频
     */
    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            List<IInfo> queryPicList = new ArrayList<>();
            if (cursor != null) {
                // On an empty cursor isAfterLast is already true, so the loop never runs and an
                // empty list is posted, which shows the placeholder.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String picPath = cursor.getString(0);
                    // The extension match is case-sensitive, so a path ending in .MP4 is skipped.
                    if (picPath.endsWith(".mkv")
                            || picPath.endsWith(".mp4")) {
                        File file = new File(picPath);
                        // Rows whose file no longer exists on disk are left out.
                        if (file.exists()) {
                            PictureInfo pictureInfo = new PictureInfo();
                            pictureInfo.type = 2;
                            pictureInfo.picPath = picPath;
                            pictureInfo.picSize = DeviceUtils.getFileSize(file.length());
                            pictureInfo.picName = DeviceUtils.getFileName(picPath);
                            // Duplicates are judged by PictureInfo's equals, and each check scans
                            // the whole list built so far.
                            if (!queryPicList.contains(pictureInfo)) {
                                queryPicList.add(pictureInfo);
                            }
                        }
                    }

                    cursor.moveToNext();
                }
            }
            // The callback has to close the cursor itself; a null cursor still produces an empty
            // result message.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            LogTag.d("pic size =" + queryPicList.size());
            // The result is applied only if PictureHandler still finds the fragment and its
            // activity alive.
            Message msg = Message.obtain();
            msg.what = MSG.PICTURE_OK;
            msg.obj = queryPicList;
            handler.sendMessage(msg);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so transfer events that arrive while the
        // fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileTransferEvent(FileTransferEvent event) {
        // Runs on the main thread and redraws every cell; the event's contents are not read.
        mPictureListAdapter.notifyDataSetChanged();
    }
}
