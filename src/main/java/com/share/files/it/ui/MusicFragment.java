/*
 * Lists the device's audio files from MediaStore and lets each tap add or remove that file in the
 * shared Cache.selectedList. The list starts empty with a progress view. An AsyncQueryHandler
 * fills it when its query completes, then swaps the progress view for either the list or the
 * no-music placeholder. After every toggle the host activity is told through
 * OnSelectItemClickListener, so it can update its count.
 */
package com.share.files.it.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.files.it.R;
import com.share.files.it.adapter.MusicListAdapter;
import com.share.files.it.communicator.OnSelectItemClickListener;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.IInfo;
import com.share.files.it.model.MusicInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * List of the device's music from MediaStore; a tap toggles that file in Cache.selectedList.
 */
public class MusicFragment extends Fragment {

    private final ArrayList<IInfo> musicList = new ArrayList<>();
    private OnSelectItemClickListener clickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnSelectItemClickListener; any other host fails this
        // cast.
        clickListener = (OnSelectItemClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_app, container, false);
        RecyclerView rvMusic = view.findViewById(R.id.rvApplication);
        ((ImageView) view.findViewById(R.id.ivPlaceHolder)).setImageResource(R.drawable.ic_music_file);
        ((TextView) view.findViewById(R.id.tvPlaceHolder)).setText(R.string.no_music_found);
        rvMusic.setLayoutManager(new LinearLayoutManager(getActivity()));
        final MusicListAdapter adapter = new MusicListAdapter(getActivity(), musicList);
        adapter.setClickListener(new RecyclerViewClickListener() {
            @Override
            public void onItemClick(int position) {
                IInfo music = musicList.get(position);
                P2PFileInfo info = new P2PFileInfo();
                info.name = music.getFileName();
                // Type 3 is the music code, the same one TransferHistoryActivity.getType gives
                // audio.
                info.type = 3;
                // The size is read from disk at tap time.
                info.size = new File(music.getFilePath()).length();
                info.path = music.getFilePath();
                // remove succeeds only when an equal entry is already selected, as judged by
                // P2PFileInfo's equals; otherwise the file is added, so a second tap deselects it.
                if (!Cache.selectedList.remove(info)) {
                    Cache.selectedList.add(info);
                }
                adapter.notifyDataSetChanged();
                clickListener.onItemClicked(3);
            }
        });
        rvMusic.setAdapter(adapter);
        // The query runs off the main thread. onQueryComplete is called back on the thread that
        // created the handler, here the main one, so it can touch views.
        new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                musicList.clear();
                // Column indexes follow the projection below: 0 the file path, 1 the title, 2 the
                // album id.
                while (cursor != null && cursor.moveToNext()) {
                    File file = new File(cursor.getString(0));
                    // Rows whose files no longer exist on disk are skipped.
                    if (file.exists()) {
                        MusicInfo music = new MusicInfo();
                        music.path = file.getAbsolutePath();
                        music.audioTitle = cursor.getString(1);
                        music.albumId = cursor.getLong(2);
                        music.name = DeviceUtils.getFileName(music.path);
                        musicList.add(music);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
                // A null cursor leaves the list empty, so the placeholder shows.
                view.findViewById(R.id.llPlaceHolder).setVisibility(musicList.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        }.startQuery(0, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID},
                null, null, MediaStore.Audio.Media.TITLE);
        return view;
    }
}
