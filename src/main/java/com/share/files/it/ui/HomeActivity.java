/*
 * Home screen that sends five tiles to the send, receive, APK-share, history and status screens,
 * and on creation starts two background POST requests through the shared Volley queue. onCreate
 * inflates the layout, and initControls wires every tile to the single onClick, which tells the
 * tiles apart by comparing the clicked view with each one. Send and Receive first pass a
 * mobile-data check that can stop the click with a warning dialog. Send can also stop to ask for
 * the write-settings permission. One request uploads a stored registration token until it succeeds
 * once; the other copies active publisher settings into the app's Prefs.
 */
package com.share.files.it.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.share.files.it.R;
import com.share.files.it.SAApp;
import com.share.files.it.model.Cache;
import com.share.files.it.sharethem.utils.Utils;
import com.share.files.it.status.activity.StatusHomeActivity;
import com.share.files.it.utils.LogTag;
import com.share.files.it.utils.Prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tile views found in initControls; onClick compares the clicked view against each of them, so
     * all five must be assigned before any click arrives.
     */
    private LinearLayout llSend,llReceive,llShareAPK,llHistory,llSaveStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initControls();
    }

    public void initControls(){
        llSend=findViewById(R.id.llSend);
        llReceive=findViewById(R.id.llReceive);
        llShareAPK=findViewById(R.id.llShareAPK);
        llHistory=findViewById(R.id.llHistory);
        llSaveStatus=findViewById(R.id.llSaveStatus);

        llSend.setOnClickListener(this);
        llReceive.setOnClickListener(this);
        llShareAPK.setOnClickListener(this);
        llHistory.setOnClickListener(this);
        llSaveStatus.setOnClickListener(this);

        SAApp.getApp().showRateDialog(this,2);
        // Both requests run asynchronously on the shared queue, so the screen is usable before
        // either answers; their results only touch stored preferences.
        sendRegistrationTokenToServer();
        getPublisherId();
    }

    @Override
    public void onClick(View view) {
        if(view.equals(llSend)){
            // A true result means the warning dialog is now showing, so the click ends here and
            // the user must tap again after closing it.
            if (isMobileDataEnable()) {
                return;
            }
            // When Utils.isOreoOrAbove() is true the write-settings check is skipped entirely.
            // Otherwise the permission is only demanded on API 23 or later, when the app also
            // targets 23 or higher and Settings.System.canWrite is false.
            if (Utils.isOreoOrAbove())
            {
                // oreo or above device. No permission
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utils.getTargetSDKVersion(getApplicationContext()) >= Build.VERSION_CODES.M && !Settings.System.canWrite(this) ) {
                // OK opens the system write-settings page for this package, and the click is
                // abandoned either way, so the user comes back and taps Send again. With no cancel
                // button shown, the last argument has no effect.
                showMessageDialogWithListner(getString(R.string.p2p_sender_system_settings_permission_prompt), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, false, true);
                return;
            }
            SAApp.getApp().sendScreenView("Home Send Button CLICKED");
            // Cache.selectedList is static and shared with other screens, so it is emptied before
            // a new selection begins; Receive does the same below.
            Cache.selectedList.clear();
            startActivity(new Intent(this, FileSelectActivity.class));
        }else if(view.equals(llReceive)){
            if (isMobileDataEnable()) {
                return;
            }
            SAApp.getApp().sendScreenView("Home Receive Button CLICKED");
            Cache.selectedList.clear();
            startActivity(new Intent(this, ReceiveActivity.class));
        }else if(view.equals(llShareAPK)){
            SAApp.getApp().sendScreenView("Home ShareAPK Button CLICKED");
            // Share APK leaves the shared selection as it is; MainActivity replaces it on its
            // first tile tap.
            startActivity(new Intent(this, MainActivity.class));
        }else if(view.equals(llHistory)){
            SAApp.getApp().sendScreenView("Home History Button CLICKED");
            startActivity(new Intent(this, TransferHistoryActivity.class));
        }else if(view.equals(llSaveStatus)){
            SAApp.getApp().sendScreenView("Save Stats Button CLICKED");
            startActivity(new Intent(this, StatusHomeActivity.class));
        }
    }

    /**
     * Returns true and shows a warning when mobile data is on, unless the skip flag is stored in
     * the package-named preferences. The dialog's OK button only closes it. Callers treat true as
     * a signal to stop the action.
     */
    boolean isMobileDataEnable()
    {
        SharedPreferences defaultPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // With the skip flag set to true, the data state is never queried and the method returns
        // false.
        if (!defaultPrefs.getBoolean("sharethem_data_warning_skip", false) && Utils.isMobileDataEnabled(getApplicationContext()))
        {
            showMessageDialogWithListner(getString(R.string.sender_data_on_warning), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            }, false, false);
            return true;
        }
        return false;
    }

    /**
     * Builds a non-cancelable alert: back presses and outside taps do nothing, so only the buttons
     * close it. Nothing is shown if the activity is already finishing, which avoids attaching a
     * dialog to a window that is going away.
     */
    public void showMessageDialogWithListner(String message, final DialogInterface.OnClickListener positivebtnListener, boolean shouldShowCancelBtn, final boolean finishCurrentActivity)
    {
        if (isFinishing())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        // The message is parsed as HTML, so string resources passed in may carry simple markup.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(getString(R.string.btn_ok), positivebtnListener);

        // The cancel button, and with it finishCurrentActivity, exists only when
        // shouldShowCancelBtn is true; the button then closes either the activity or just the
        // dialog.
        if (shouldShowCancelBtn)
        {
            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishCurrentActivity)
                        finish();
                    else
                        dialog.dismiss();

                }
            });
        }
        builder.show();
    }

    /**
     * Posts the stored registration token once. It reads both the token and a sent flag from the
     * interview_app.pref file; an empty or missing token, or a flag already set to true, returns
     * without a request.
     */
    void sendRegistrationTokenToServer(){
        final SharedPreferences sharedpreferences = getSharedPreferences("interview_app.pref", MODE_PRIVATE);
        final String token=sharedpreferences.getString("token","");
        boolean sentToken=sharedpreferences.getBoolean("sentTokenToServer",false);

        if(sentToken||token==null||token.equals("")){
            return;
        }
        StringRequest strRequest = new StringRequest(Request.Method.POST, "https://appbackend.example/quizapp/backendapps/index.php/addtoken/save",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response){
                        // Any successful response sets the flag, whatever its body, and commit
                        // writes it synchronously. On error the flag stays false, so the next
                        // creation of HomeActivity retries.
                        sharedpreferences.edit().putBoolean("sentTokenToServer",true).commit();
                        LogTag.v("response"+response.toString());
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.e("error", "error to get response"+error.getMessage());
                    }
                }
        ){
            // Volley calls getParams when it builds the form-encoded body, so the token and
            // Android ID are read at send time, not when the request object is created.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", token);
                params.put("app_version_name","1.1");
                params.put("app_version",String.valueOf(3));
                params.put("vPackageName",getPackageName());
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if(androidId==null){
                    androidId=String.valueOf(new Random().nextInt(8));
                }
                Log.v("uuid",androidId);
                params.put("uuid", androidId);
                return params;
            }
        };
        // Allows 60 seconds per attempt, with Volley's default retry count and backoff multiplier;
        // the publisher request uses the same policy.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        SAApp.getApp().getRequestQueue().add(strRequest);
    }

    /**
     * Fetches publisher settings for this package and stores those of active entries in Prefs,
     * keyed by location. Errors are only logged, which leaves any previously stored values in
     * place.
     */
    void getPublisherId(){

        StringRequest strRequest = new StringRequest(Request.Method.POST,
                "https://appbackend.example/quizapp/backendapps/index.php/publisher/get",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response){
                        LogTag.v("response"+response.toString());
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            // Only status 1 is processed; any other value leaves Prefs untouched.
                            int status=jsonObject.getInt("status");
                            if(status==1){
                                JSONArray jsonArray=jsonObject.getJSONArray("data");
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject object=jsonArray.getJSONObject(i);
                                    int isActive=object.getInt("is_active");
                                    // Each active entry writes three keys suffixed with its
                                    // location. For example, location "home" gives
                                    // active_publisher_home, publisher_ad_unit_id_home and
                                    // publisher_ad_signature_home. A later active entry with the
                                    // same location overwrites an earlier one.
                                    if(isActive==1){
                                        Prefs prefs=SAApp.getApp().getPrefs();
                                        String  active_publisher=object.getString("publisher_name");
                                        String publisher_ad_unit_id=object.getString("publisher_ad_unit_id");
                                        String publisher_ad_signature=object.getString("publisher_ad_signature");
                                        String  location=object.getString("location");
                                        prefs.setStringDetail("active_publisher_"+location,active_publisher);
                                        prefs.setStringDetail("publisher_ad_unit_id_"+location,publisher_ad_unit_id);
                                        prefs.setStringDetail("publisher_ad_signature_"+location,publisher_ad_signature);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field throws and ends the loop; entries
                            // written before the failure stay stored.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.e("error", "error to get response"+error.getMessage());
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("package_name",getPackageName());
                return params;
            }
        };
        strRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        SAApp.getApp().getRequestQueue().add(strRequest);
    }
}
