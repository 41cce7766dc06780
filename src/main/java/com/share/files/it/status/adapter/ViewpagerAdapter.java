/*
 * Supplies a pager with two pages, an image grid at position 0 and a video grid at position 1,
 * both built from the path list held here.
 */
package com.share.files.it.status.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.share.files.it.status.fragment.ImageFragment;
import com.share.files.it.status.fragment.VideoFragment;
import com.share.files.it.utils.LogTag;

import java.util.ArrayList;

public class ViewpagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> mPathList;

    public ViewpagerAdapter(FragmentManager fm, ArrayList<String> path_list) {
        super(fm);
        mPathList = path_list;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount is fixed at 2, so only positions 0 and 1 reach this switch.
        Fragment fragment = null;

        LogTag.v("ViewpagerAdapter Get Item " + position);

        switch (position) {
            case 0:
                fragment = ImageFragment.newInstance(mPathList);
                break;

            case 1:
                fragment = VideoFragment.newInstance(mPathList);
                break;
        }

        return fragment;
    }

    /**
     * Only pages built after this call get the new list; fragments already created keep their own
     * copy from their arguments.
     */
    public void setPathList(ArrayList<String> path_list) {
        mPathList = path_list;
    }

    @Override
    public int getCount() {
        return 2;
    }

}
