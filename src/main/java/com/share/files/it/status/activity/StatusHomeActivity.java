/*
 * Lists every entry in WhatsApp's hidden statuses folder and hands the full path list to a pager
 * with an Images and a Videos tab. The tabs are added by hand, so two listeners keep the pager and
 * the tab strip in step in both directions.
 */
package com.share.files.it.status.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.share.files.it.R;
import com.share.files.it.status.adapter.ViewpagerAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Save Status: the statuses WhatsApp keeps on external storage, in an Images and a Videos tab.
 */
public class StatusHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_home);
        // The first scan decides whether the pages start with their placeholder.
        ArrayList<String> pathList = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory(), "/WhatsApp/Media/.Statuses/").listFiles();
        // listFiles gives null when the folder is missing or unreadable, which leaves the list
        // empty.
        if (files != null) {
            for (File file : files) {
                pathList.add(file.getAbsolutePath());
            }
        }
        ViewPager viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager.setAdapter(new ViewpagerAdapter(getSupportFragmentManager(), pathList));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_images));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_videos));
        // Swipes move the tab indicator; the next line makes tab taps move the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
