/*
 * Lets the user pick videos and music into the shared Cache.selectedList, then starts or stops
 * ShareService from one button. The fragments report each change of selection through
 * onItemClicked, which refreshes the count and the button. While the activity is started it
 * listens on EventBus for transfer events. Each event redraws the whole screen from the service's
 * static state: sharing hides the pickers and shows the hotspot name, a QR code of its password
 * and the transfer list.
 */
package com.share.files.it.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.adapter.FileTransferAdapter;
import com.share.files.it.communicator.OnSelectItemClickListener;
import com.share.files.it.model.Cache;
import com.share.files.it.model.FileTransferEvent;
import com.share.files.it.sharethem.ShareService;
import com.share.files.it.utils.LogTag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Send: pick videos and music into Cache.selectedList, then share them over the hotspot, showing
 * its name, a QR code of its password and each file's progress.
 */
public class FileSelectActivity extends AppCompatActivity implements OnSelectItemClickListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View llShare;
    private TextView tvSelectedCount, tvHotspot;
    private ImageView ivQrCode;
    private Button btnSend;
    private FileTransferAdapter transferAdapter;
    /**
     * The password last encoded into the QR image, kept so it is not encoded again on every event.
     */
    private String shownPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        llShare = findViewById(R.id.llShare);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        tvHotspot = findViewById(R.id.tvHotspot);
        ivQrCode = findViewById(R.id.ivQrCode);
        btnSend = findViewById(R.id.btnSend);
        transferAdapter = new FileTransferAdapter(this);
        ((ListView) findViewById(R.id.lvTransfer)).setAdapter(transferAdapter);
        final String[] titles = {getString(R.string.tab_videos), getString(R.string.tab_music)};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is videos and 1 is music, matching the order of titles.
                return position == 0 ? new VideoFragment() : new MusicFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Builds the tabs from getPageTitle, so titles, getCount and getItem have to stay in the
        // same order.
        tabLayout.setupWithViewPager(viewPager);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button stops a running service through ACTION_STOP and otherwise starts
                // it.
                if (ShareService.isRunning()) {
                    startService(new Intent(FileSelectActivity.this, ShareService.class).setAction(ShareService.ACTION_STOP));
                } else {
                    SAApp.getApp().sendScreenView("Send File Start Sharing");
                    startService(new Intent(FileSelectActivity.this, ShareService.class));
                }
            }
        });
        // Sets the count and the button's visibility before any selection is made.
        onItemClicked(0);
    }

    @Override
    public void onItemClicked(int type) {
        int count = Cache.selectedList.size();
        // The plural form follows the count, e.g. 1 picks the singular text and 3 the plural.
        tvSelectedCount.setText(getResources().getQuantityString(R.plurals.selected_count, count, count));
        // The button stays visible while sharing even with nothing selected, so the share can
        // still be stopped.
        btnSend.setVisibility(count > 0 || ShareService.isRunning() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Redraws from the service's state at once, since it may have changed while unregistered;
        // the handler never reads its argument, so null is accepted.
        onFileTransferEvent(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileTransferEvent(FileTransferEvent event) {
        boolean sharing = ShareService.isRunning();
        llShare.setVisibility(sharing ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(sharing ? View.GONE : View.VISIBLE);
        tabLayout.setVisibility(sharing ? View.GONE : View.VISIBLE);
        btnSend.setText(sharing ? R.string.btn_stop : R.string.btn_send);
        onItemClicked(0);
        String name = ShareService.getHotspotName();
        // No name yet means the hotspot is still starting.
        tvHotspot.setText(name == null ? getString(R.string.hotspot_starting) : getString(R.string.send_connect_to, name));
        String password = ShareService.getHotspotPassword();
        if (password == null) {
            ivQrCode.setVisibility(View.GONE);
        } else if (!password.equals(shownPassword)) {
            try {
                // A 400 by 400 pixel QR image of the password string.
                Bitmap qr = new BarcodeEncoder().encodeBitmap(password, BarcodeFormat.QR_CODE, 400, 400);
                ivQrCode.setImageBitmap(qr);
                ivQrCode.setVisibility(View.VISIBLE);
            } catch (WriterException e) {
                LogTag.e("QR code failed", e);
            }
        }
        // Stored even when null, so a password that comes back after the hotspot restarts is
        // encoded again.
        shownPassword = password;
        transferAdapter.notifyDataSetChanged();
    }
}
