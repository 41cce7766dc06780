/*
 * Backs a list with one row per entry of the shared Cache.selectedList. Count, items and rows all
 * read that static list directly, so each row shows the list's current name, readable size and
 * percent done whenever it is rebuilt.
 */
package com.share.files.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.share.files.it.R;
import com.share.files.it.model.Cache;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.DeviceUtils;

/**
 * Rows over Cache.selectedList: name, size and how far each file has gone.
 */
public class FileTransferAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    public FileTransferAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return Cache.selectedList.size();
    }

    @Override
    public Object getItem(int position) {
        return Cache.selectedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; a new one is inflated only when none is offered.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_file_transfer, parent, false);
        }
        // While sharing, these are the objects whose percent the send side updates, so a rebuilt
        // row shows the latest progress.
        P2PFileInfo info = Cache.selectedList.get(position);
        ((TextView) convertView.findViewById(R.id.file_name)).setText(info.name);
        ((TextView) convertView.findViewById(R.id.file_size)).setText(DeviceUtils.convertByte(info.size));
        ((TextView) convertView.findViewById(R.id.file_percent)).setText(info.percent + "%");
        return convertView;
    }
}
