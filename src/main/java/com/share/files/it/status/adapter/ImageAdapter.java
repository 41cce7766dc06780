/*
 * Shows a list of media file paths as centre-cropped thumbnails in a grid and reports taps back to
 * its owner. The constructor keeps a reference to the owner's list, not a copy. The owner later
 * edits that same list and calls notifyDataSetChanged to redraw. Each row inflates row_status. A
 * flag fixed at construction shows or hides the play icon on every row. A tap on a thumbnail calls
 * OnClickListener.selectPos with the row position, the name "image" and the tapped view, so the
 * owner can start a shared-element transition.
 */
package com.share.files.it.status.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.share.files.it.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private Context mContext;
    private List<String> mPathList;
    private OnClickListener onClickListener;
    /**
     * Read on every bind, so all rows share one setting: true shows the play icon and false hides
     * it with GONE.
     */
    private boolean isShow;

    public ImageAdapter(Context context, List<String> mPathList, OnClickListener clickListener, boolean isShow) {
        this.mContext = context;
        this.mPathList = mPathList;
        this.onClickListener = clickListener;
        this.isShow = isShow;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View SingleView = LayoutInflater.from(mContext).inflate(
                R.layout.row_status, parent, false);
        return new ViewHolder(SingleView);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (isShow) {
            holder.ivPlay.setVisibility(View.VISIBLE);
        } else {
            holder.ivPlay.setVisibility(View.GONE);
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.centerCrop();

        // Glide gets the raw path string for every entry, images and videos alike; centerCrop
        // fills the cell and trims the longer side.
        Glide.with(mContext)
                .load(mPathList.get(position))
                .apply(requestOptions)
                .into(holder.imgStatus);

        // Every thumbnail carries the same transition name that the click handler passes to
        // selectPos as its type.
        ViewCompat.setTransitionName(holder.imgStatus, "image");

    }

    @Override
    public int getItemCount() {
        if (mPathList.size() == 0) {
            return 0;
        } else {
            return mPathList.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgStatus, ivPlay;

        public ViewHolder(View itemView) {
            super(itemView);

            imgStatus = itemView.findViewById(R.id.imgStatus);
            ivPlay = itemView.findViewById(R.id.ivPlay);

            imgStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isShow) {
                        // getAdapterPosition gives the row's current index, which the owner uses
                        // to look up the tapped path in its own list.
                        onClickListener.selectPos(getAdapterPosition(), "image", imgStatus);
                    } else {
                        onClickListener.selectPos(getAdapterPosition(), "image", imgStatus);
                    }
                }
            });
        }
    }

    public interface OnClickListener {
        void selectPos(int position, String type, ImageView imageView);
    }

}
