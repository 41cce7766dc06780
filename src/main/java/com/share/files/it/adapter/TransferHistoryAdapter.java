/*
 * Supplies rows for a list of transferred files, each with an icon or thumbnail, the name and a
 * formatted size. Rows are reused through convertView and a ViewHolder kept in the view's tag, so
 * findViewById runs only when a row is first inflated. Glide options built once in the constructor
 * show the image icon while a thumbnail loads and when it fails.
 */
package com.share.files.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.share.files.it.R;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.DeviceUtils;

import java.util.ArrayList;

public class TransferHistoryAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The empty list is replaced in the constructor, so the adapter reads the caller's list
     * directly and sees the caller's changes.
     */
    private ArrayList<P2PFileInfo> mFileList = new ArrayList<>();
    private Context context;
    private RequestOptions requestOptions;

    public TransferHistoryAdapter(Context context, ArrayList<P2PFileInfo> list) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.ic_image_file);
        requestOptions.error(R.drawable.ic_image_file);
        this.mFileList = list;
    }

    private static class ViewHolder {
        public TextView file_name, file_size;
        public ImageView file_image;
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the id means ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row is needed; otherwise the holder is taken from the
        // reused row's tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_transfer_history, null);
            holder = new ViewHolder();
            holder.file_image = convertView.findViewById(R.id.file_image);
            holder.file_name = convertView.findViewById(R.id.file_name);
            holder.file_size = convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        P2PFileInfo finfo = mFileList.get(position);

        // A null entry returns the row untouched, so a reused row keeps showing whatever it held
        // before.
        if (finfo != null) {
            // Types 0 and 3 get fixed icons, while 1 and 2 load a thumbnail from the file path. A
            // reused row's pending thumbnail load is dropped first.
            Glide.with(context).clear(holder.file_image);
            // For a type outside 0 to 3, no image is set after the clear.
            if (finfo.type == 0) {
                holder.file_image.setImageResource(R.drawable.ic_apk_file);
            } else if (finfo.type == 1) {
                Glide.with(context).setDefaultRequestOptions(requestOptions).load(finfo.path).into(holder.file_image);
            } else if (finfo.type == 2) {
                Glide.with(context).setDefaultRequestOptions(requestOptions).load(finfo.path).into(holder.file_image);
            } else if (finfo.type == 3) {
                holder.file_image.setImageResource(R.drawable.ic_music_file);
            }

            holder.file_name.setText(finfo.name);
            // The raw byte count goes to DeviceUtils.convertByte, which turns it into the text
            // shown.
            holder.file_size.setText(DeviceUtils.convertByte(finfo.size));
        }
        return convertView;
    }
}
