/*
 * Shows installed-app entries as RecyclerView rows with an icon, a name and a selection mark. Each
 * bind draws the entry's icon into a new bitmap and strips ".apk" from the name. It sends a tap to
 * the shared click listener and rebuilds a P2PFileInfo from the entry to check it against
 * Cache.selectedList.
 */
package com.share.files.it.adapter;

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

import com.share.files.it.R;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.IInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;

import java.io.File;
import java.util.ArrayList;

public class ApplicationListAdapter extends RecyclerView.Adapter<ApplicationListAdapter.MyViewHolder> {

    private ArrayList<IInfo> appList;
    private RecyclerViewClickListener mClickListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvAppName;
        public ImageView ivAppIcon;
        public LinearLayout llRoot;
        public FrameLayout flSelect;

        public MyViewHolder(View view) {
            super(view);
            tvAppName = view.findViewById(R.id.title);
            ivAppIcon = view.findViewById(R.id.image);
            llRoot = view.findViewById(R.id.llRoot);
            flSelect = view.findViewById(R.id.flSelect);
        }
    }

    public ApplicationListAdapter(ArrayList<IInfo> appList) {
        this.appList = appList;
    }

    public void setClickListener(RecyclerViewClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_app_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        IInfo app = appList.get(position);
        Drawable fileIcon = app.getFileIcon();
        holder.ivAppIcon.setImageBitmap(getBitmapFromDrawable(fileIcon));
        // replace removes every ".apk" in the name, not only a suffix, so "Game.apk" shows as
        // "Game".
        holder.tvAppName.setText(app.getFileName().replace(".apk",""));
        holder.llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind, so it follows
                // later moves. It can be RecyclerView.NO_POSITION while the row is being removed,
                // and setClickListener must have run first.
                mClickListener.onItemClick(holder.getAdapterPosition());
            }
        });

        // A fresh lookup object is built on each bind, and whether it matches depends on how
        // P2PFileInfo defines equality. File.length() gives 0 for a missing path.
        P2PFileInfo info = new P2PFileInfo();
        info.name = app.getFileName();
        info.type = app.getFileType();
        info.size = new File(app.getFilePath()).length();
        info.path = app.getFilePath();
        // Both branches set visibility, so a recycled row never keeps the previous item's mark.
        if (Cache.selectedList.contains(info)) {
            holder.flSelect.setVisibility(View.VISIBLE);
        } else {
            holder.flSelect.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Needs a drawable with positive intrinsic width and height, since Bitmap.createBitmap rejects
     * a size of zero or less.
     */
    Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);


        final Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the new canvas before draw, or the drawable paints into whatever
        // bounds it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
