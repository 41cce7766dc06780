/*
 * Shows image files as rows with a thumbnail, a file name and a selection mark. Glide loads each
 * thumbnail from the file path into the row's image view. Taps go to the shared click listener
 * with the row's current position. The mark shows when a P2PFileInfo rebuilt from the entry is
 * found in Cache.selectedList.
 */
package com.share.files.it.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.share.files.it.R;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.IInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;

import java.io.File;
import java.util.ArrayList;

public class PictureListAdapter extends RecyclerView.Adapter<PictureListAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<IInfo> picList;
    private RecyclerViewClickListener mClickListener;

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

    public PictureListAdapter(Context mContext, ArrayList<IInfo> picList) {
        this.mContext = mContext;
        this.picList = picList;
    }

    public void setClickListener(RecyclerViewClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_picture_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        IInfo file = picList.get(position);
        // Loading into a view cancels any request still pending on it, so a recycled row doesn't
        // end up with the previous item's image.
        Glide.with(mContext)
                .load(file.getFilePath())
                .into(holder.ivPicture);
        holder.tvFileName.setText(file.getFileName());
        holder.llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time and may be RecyclerView.NO_POSITION during
                // removal; setClickListener must have been called first.
                mClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        P2PFileInfo info = new P2PFileInfo();
        info.name = file.getFileName();
        info.type = file.getFileType();
        // File.length() returns 0 for a missing path, and that 0 is part of the lookup key.
        info.size = new File(file.getFilePath()).length();
        info.path = file.getFilePath();
        // Whether this matches depends on P2PFileInfo's equality. Both branches set visibility, so
        // recycled rows are reset.
        if (Cache.selectedList.contains(info)) {
            holder.flSelect.setVisibility(View.VISIBLE);
        } else {
            holder.flSelect.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return picList.size();
    }

    /**
     * Draws a drawable at its intrinsic size into an ARGB_8888 bitmap; a width or height of zero
     * or less makes createBitmap throw.
     */
    Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);


        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
