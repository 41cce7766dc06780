/*
 * Shows audio tracks as rows with album art, a title and a selection mark. Art comes from the
 * bitmap cached on the entry, otherwise from a MediaStore lookup keyed by album id, otherwise from
 * a static icon. A found image is scaled and stored back on the entry, and a failed lookup clears
 * the entry's availability flag, so later binds skip the lookup. Selection is checked as in the
 * other lists, by looking up a rebuilt P2PFileInfo in Cache.selectedList.
 */
package com.share.files.it.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.files.it.R;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.IInfo;
import com.share.files.it.model.MusicInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.LogTag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<IInfo> audioList;
    private RecyclerViewClickListener mClickListener;

    public MusicListAdapter(Context mContext, ArrayList<IInfo> audioList) {
        this.mContext = mContext;
        this.audioList = audioList;
    }

    public void setClickListener(RecyclerViewClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFileName;
        public ImageView ivPicture;
        public LinearLayout llRoot;
        public FrameLayout flSelect;

        public MyViewHolder(View view) {
            super(view);
            tvFileName = view.findViewById(R.id.title);
            ivPicture = view.findViewById(R.id.image);
            llRoot = view.findViewById(R.id.llRoot);
            flSelect = view.findViewById(R.id.flSelect);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_music_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Every entry is cast to MusicInfo, so any other IInfo in the list makes this throw
        // ClassCastException.
        MusicInfo info = (MusicInfo) audioList.get(position);
        // Set Album Art
        if (info.albumArt != null) {
            holder.ivPicture.setImageBitmap(info.albumArt);
        } else {
            // The flag is still true with no cached bitmap when no lookup has run yet, or when the
            // last one returned null without an exception.
            if (info.isAlbumArtAvailable) {
                getAlbumArt(info, holder.ivPicture);
            } else {
                holder.ivPicture.setImageResource(R.drawable.ic_music_file);
            }
        }
        // Binding Music Title
        holder.tvFileName.setText(info.audioTitle);
        // Item click listener
        holder.llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it follows moves since the bind;
                // mClickListener must be set before any tap.
                mClickListener.onItemClick(holder.getAdapterPosition());
            }
        });

        P2PFileInfo fileInfo = new P2PFileInfo();
        fileInfo.name = info.getFileName();
        fileInfo.type = info.getFileType();
        fileInfo.size = new File(info.getFilePath()).length();
        fileInfo.path = info.getFilePath();
        // Setting visibility in both branches clears a mark left on a recycled row.
        if (Cache.selectedList.contains(fileInfo)) {
            holder.flSelect.setVisibility(View.VISIBLE);
        } else {
            holder.flSelect.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    void getAlbumArt(MusicInfo info, ImageView view) {
        Bitmap bm = null;
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, info.albumId);
        // A recycled row still shows the last track's art until a lookup finds this one's.
        view.setImageResource(R.drawable.ic_music_file);

        try {
            bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), albumArtUri);
            // A null result leaves the flag unchanged, so the lookup runs again on the next bind.
            if (bm != null) {
                // Scaled to 100 by 100 without filtering, ignoring aspect ratio. Only the scaled
                // copy is kept on the entry for later binds.
                info.albumArt = Bitmap.createScaledBitmap(bm, 100, 100, false);
                view.setImageBitmap(info.albumArt);
                LogTag.v("getAlbumArt available " + info.audioTitle);
            }
        } catch (FileNotFoundException exception) {
            // Marking the entry unavailable sends every later bind straight to the static icon,
            // and the placeholder set above stays in the view.
            info.isAlbumArtAvailable = false;
        } catch (IOException e) {
            info.isAlbumArtAvailable = false;
        }
    }
}
