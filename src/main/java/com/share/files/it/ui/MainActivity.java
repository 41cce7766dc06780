/*
 * Shows the user's installed non-system apps in a four-column grid and shares the APK of the one
 * picked. A worker thread started by getAppInfo() reads the package list and posts it to
 * AppFragmentHandler, which fills appList on the main thread and dismisses the loading dialog.
 * Tapping a tile makes that app the only entry of the static Cache.selectedList and reveals Send.
 * Send runs GetAPKUri, which copies the matching APK to an App Sharer folder on external storage
 * and offers it through a FileProvider URI in a send intent. Banner and interstitial ads are
 * requested in onCreate.
 */
package com.share.files.it.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.adapter.ApplicationListAdapter;
import com.share.files.it.communicator.RecyclerViewClickListener;
import com.share.files.it.model.AppInfo;
import com.share.files.it.model.Cache;
import com.share.files.it.model.IInfo;
import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.utils.Constant.MSG;
import com.share.files.it.utils.DeviceUtils;
import com.share.files.it.utils.LogTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private RecyclerView rvApplication;
    /**
     * Built on a worker thread in getAppInfo(); the handler fills it and refreshes the adapter on
     * the main thread when it receives MSG.APP_OK.
     */
    private ArrayList<IInfo> appList = new ArrayList<>();
    /**
     * Assigned in initControls and again from the worker thread in getApp;
     * getAppInfo(ApplicationInfo) uses it to load labels and icons.
     */
    private PackageManager packageManager = null;
    private ApplicationListAdapter mApplicationAdapter;
    /**
     * Shared by the initial load and GetAPKUri. onPreExecute replaces the reference, so each
     * dismiss closes whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private Button btnSend;
    private Context mContext;
    private AppFragmentHandler handler;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext=this;
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The interstitial is requested as soon as the screen opens so it has time to load before
        // a share finishes; showInterstitial skips it if it is not loaded.
        mInterstitialAd=newInterstitialAd();
        loadInterstitial();
        initControls();
    }

    void initControls(){
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Created on the main thread, so its messages are handled on the main looper; it must
        // exist before getAppInfo starts the thread that posts to it.
        handler = new AppFragmentHandler(this);
        rvApplication = findViewById(R.id.rvApplication);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        rvApplication.setLayoutManager(mLayoutManager);
        rvApplication.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds this same appList instance, which is why the handler edits the list in
        // place instead of replacing it.
        mApplicationAdapter = new ApplicationListAdapter(appList);
        mApplicationAdapter.setClickListener(new RecyclerViewClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Rebuilds a P2PFileInfo for the tapped app and makes it the only selection;
                // GetAPKUri later finds it again by building an equal object.
                AppInfo info=(AppInfo) appList.get(pos);
                P2PFileInfo fileInfo = new P2PFileInfo();
                fileInfo.name = info.getFileName();
                fileInfo.type = 0;
                fileInfo.size = new File(info.getFilePath()).length();
                fileInfo.path = info.getFilePath();
                Cache.selectedList.clear();
                Cache.selectedList.add(fileInfo);
                mApplicationAdapter.notifyDataSetChanged();
                btnSend.setVisibility(View.VISIBLE);
            }
        });
        rvApplication.setAdapter(mApplicationAdapter);
        // The tap listener above reads btnSend only when a tile is tapped, and by then this
        // assignment has run.
        btnSend=findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SAApp.getApp().sendScreenView("Share APK Send Button");
                new GetAPKUri().execute();
            }
        });
        packageManager = mContext.getPackageManager();
        getAppInfo();
        // The dialog reference is set before the handler can run, because the posted message is
        // processed only after onCreate returns control to the main looper.
        progressDialog = ProgressDialog.show(this, "", "Please wait while application load...", true,false);
    }

    /**
     * Copies the selected APK off the main thread, then shares it. doInBackground returns the
     * copy's absolute path, or null when storage is removed, nothing matches the selection, or the
     * copy fails.
     */
    private class GetAPKUri extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            if ( Environment.getExternalStorageState().equals( Environment.MEDIA_REMOVED ) )
            {
                return null;
            }
            else
            {
                // Copies go to an App Sharer folder at the external storage root, which is created
                // when absent.
                File file = new File ( Environment.getExternalStorageDirectory ().getAbsolutePath () + "/App Sharer");
                if(!file.exists ()) file.mkdirs ();

                // Scans the whole list and compares rebuilt P2PFileInfo objects with the selection
                // through their equals method. Only the first match is copied; for example, a
                // selected app labelled Notes.apk ends up as App Sharer/Notes.apk.
                for(IInfo aInfo:appList)
                {
                    AppInfo appInfo=(AppInfo) aInfo;
                    P2PFileInfo fileInfo = new P2PFileInfo();
                    fileInfo.name = appInfo.getFileName();
                    fileInfo.type = 0;
                    fileInfo.size = new File(appInfo.getFilePath()).length();
                    fileInfo.path = appInfo.getFilePath();
                    if(!Cache.selectedList.contains(fileInfo))
                        continue;
                    String filePath =appInfo.getFilePath();
                    Log.e("log_tag", "Selected File, " + filePath );

                    File sourceApk = new File(filePath);
                    String myfileName=appInfo.getFileName();
                    try
                    {
                        // File destination apk

                        File destinationApk = new File( file.getAbsolutePath () + "/" + myfileName );
                        // A failed createNewFile is only printed and the copy still runs, since
                        // FileOutputStream creates or truncates the file itself.
                        try {
                            destinationApk.createNewFile();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        copyFile(sourceApk, destinationApk);
                        Log.e("log_tag", "File Copied, " + destinationApk.getAbsolutePath());

                        // return absolute path of the destination apk
                        return destinationApk.getAbsolutePath();


                    }
                    catch (IOException e)
                    {
                        Log.e("log_tag", "Error when copy apk to sdcard, " + e );
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            if (result == null) {
                return;
            }
            File destinationApk = new File(result);
            // The authority is this package name plus .provider; getUriForFile throws
            // IllegalArgumentException if no configured FileProvider path covers the copied file.
            Uri uri = FileProvider.getUriForFile (MainActivity.this, getApplicationContext().getPackageName()+".provider", destinationApk );

            // Starts the send intent directly, with type application/zip and the file URI as its
            // stream; the interstitial follows only if it has loaded.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            //Adding the type
            i.setType("application/zip");
            //Adding the file to be shared
            i.putExtra(Intent.EXTRA_STREAM, uri);
            //Starting the activity
            startActivity(i);
            showInterstitial();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Please wait...", true,false);
        }
    }


    /**
     * Streams src into dst in 1 KB chunks until read returns -1, overwriting dst. The input is
     * always closed, and the output is closed whenever it was opened.
     */
    public void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * activity alive. Messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class AppFragmentHandler extends Handler {
        private WeakReference<MainActivity> weakReference;

        public AppFragmentHandler(MainActivity activity) {
            weakReference = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity main = weakReference.get();
            if (main == null) return;
            if (main.isFinishing()) return;
            // MSG.APP_OK carries the loaded app list, which is shown from here on the main thread.
            if (msg.what == MSG.APP_OK) {
                main.appList.clear();
                // msg.obj is the ArrayList built by the worker thread; the cast is unchecked and
                // relies on APP_OK always carrying that list.
                main.appList.addAll((List<IInfo>) msg.obj);
                main.mApplicationAdapter.notifyDataSetChanged();
                if(main.progressDialog!=null)
                         main.progressDialog.dismiss();

            }
        }
    }

    /**
     * Takes the ad unit id from the interstitial_ad_unit_id string resource; the returned ad has
     * not yet been requested.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        return interstitialAd;
    }

    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Builds the app list on a new thread because loading labels, icons and file sizes for every
     * package is slow; the result reaches the UI only through the handler.
     */
    private void getAppInfo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<IInfo> array = new ArrayList<>();
                array.addAll(getApp());
                LogTag.d("app list size ="+array.size());
                Message message = Message.obtain();
                message.what = MSG.APP_OK;
                message.obj = array;
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    private List<IInfo> getApp(){
        packageManager = SAApp.getApp().getPackageManager();
        // Packages are sorted by display label, so the grid is alphabetical by label after
        // filtering.
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Collections.sort(allApps, new ApplicationInfo.DisplayNameComparator(packageManager));
        List<IInfo> tempList = new ArrayList<>();
        tempList.clear();
        for (ApplicationInfo applicationInfo : allApps) {
            // FLAG_SYSTEM is a single bit, so the masked value is either zero or that bit; only
            // zero keeps the package, which excludes system apps.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <=0) {
                AppInfo info = getAppInfo(applicationInfo);
                // Packages without a usable source file are skipped, and an AppInfo equal to one
                // already listed is not added twice.
                if (info == null) continue;
                if(!tempList.contains(info))
                    tempList.add(info);
            }
        }
        return tempList;
    }

    private AppInfo getAppInfo(ApplicationInfo applicationInfo){
        final AppInfo appInfo = new AppInfo();
        // The display name is the label run through DeviceUtils.removeSpecial with .apk appended;
        // it becomes the shared file's name in GetAPKUri.
        appInfo.appLabel = DeviceUtils.removeSpecial(applicationInfo.loadLabel(packageManager).toString())+".apk";
        appInfo.appIcon = applicationInfo.loadIcon(packageManager);
        appInfo.pkgName = applicationInfo.packageName;
        String file = null;
        try {
            // A NameNotFoundException means the package disappeared after the list was read, and
            // the app is then left out.
            file = SAApp.getApp().getPackageManager().getApplicationInfo(applicationInfo.packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if(file == null) return null;
        appInfo.appFilePath = file;
        final long size = new File(file).length();
        // File.length returns 0 for a missing or unreadable path, so such APKs are dropped before
        // their size is formatted.
        if(size <= 0)
            return null;
        appInfo.appSize = DeviceUtils.convertByte(size);
        return appInfo;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, which finishes this screen; super is still called
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
