/*
 * Shows recorded programmes for the current channel one day at a time, over ten days from today
 * back to nine days earlier. setupDays builds the day labels and timestamps, then requests today's
 * EPG through ServiceManager with this activity as the ILoadService callback. A choice from the
 * day dialog requests another day. When a load reports 200, setEpgInfo hands
 * Globals.g_dailyEgpChannels and the selected date to the adapter. Tapping an entry builds a
 * playlist URL and opens VodTVActivity. The back image and the back key both end in endDVR, and
 * Globals.g_currentChannel must be set before this screen is created.
 */
package com.velmedor.mobile.tepatv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedor.mobile.tepatv.MainApplication;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.adapter.AdapterEpg;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.EpgModel;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.mopub.mobileads.MoPubView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DVRActivity extends Activity implements ILoadService, View.OnClickListener, AdapterView.OnItemClickListener {
    public ImageView imgBack;
    public ListView listDVR;
    public TextView txtTitle;
    public Button dayButton;
    /**
     * Labels for the ten days, index 0 being today, each ending with its date in parentheses once
     * setDateString has run.
     */
    public String[] dayTitles;
    /**
     * Start of each day in seconds, shifted so that formatting in GMT gives the local calendar
     * date; parallel to dayTitles.
     */
    public long[] dayValues;
    /**
     * Index into dayTitles and dayValues of the day whose EPG is shown or being loaded.
     */
    public int daySelectIndex = 0;
    public AdapterEpg adapterEpg;
    private MoPubView moPubView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr);
        initView();
    }

    public void initView() {
        this.listDVR = findViewById(R.id.listDVR);
        this.imgBack = findViewById(R.id.imgDVRBack);
        this.txtTitle = findViewById(R.id.txtChannelDVR);
        this.dayButton = findViewById(R.id.dvrDayButton);
        this.moPubView = findViewById(R.id.adview);

        // Besides building the day list, this fires the first EPG request, for today.
        setupDays();

        this.adapterEpg = new AdapterEpg(this);
        this.listDVR.setAdapter(this.adapterEpg);
        this.txtTitle.setText(Globals.g_currentChannel.mName + " DVR");
        this.imgBack.setOnClickListener(this);
        this.listDVR.setOnItemClickListener(this);
        this.moPubView.setAdUnitId(Constants.mopubAdId);
        this.moPubView.loadAd();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Log.v("Alertt", "On item selected: " + pos);
        EpgModel epg = this.adapterEpg.mEpgs.get(pos);
        // The default suffix plays the single hi rendition. A transcode level of "2" or "3"
        // switches to a multi-rendition urlset, and any other value keeps the default.
        String DVR_Stamp = "_hi.mp4/master.m3u8";
        Log.v("Alertt", "Should play: " + epg.mName);
        if (Globals.g_currentChannel.mTranscodeLevels.equals("2")) {
            DVR_Stamp = "_,low,hi,.mp4.urlset/master.m3u8";
        } else if (Globals.g_currentChannel.mTranscodeLevels.equals("3")) {
            DVR_Stamp = "_,low,med,hi,.mp4.urlset/master.m3u8";
        }
        // Example: with mDvrDir "D", mFilepath "F" and level "2", the URL is
        // "D/F_,low,hi,.mp4.urlset/master.m3u8".
        String url = Globals.g_currentChannel.mDvrDir + "/" + epg.mFilepath + DVR_Stamp;
        Intent intent = new Intent(this, VodTVActivity.class);
        intent.putExtra("type", "dvr");
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void setupDays() {
        this.dayTitles = new String[10];
        this.dayValues = new long[10];
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        // cal starts at local midnight today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                this.dayTitles[i] = getString(R.string.dvr_today);
            } else if (i == 1) {
                this.dayTitles[i] = getString(R.string.dvr_yesterday);
            } else {
                this.dayTitles[i] = sdf.format(cal.getTime());
            }
            // Local midnight shifted by the zone offset, in seconds
            this.dayValues[i] = (cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 1000;
            // Example at UTC+2: local midnight is 22:00 UTC the day before. Adding 7200 s lands on
            // 00:00 UTC of the local date, which setDateString and setEpgInfo read back in GMT.
            setDateString(this.dayValues[i], i);
            // Steps back one calendar day to the previous day's midnight, 23 or 25 hours across a
            // clock change.
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // The screen always opens on today, matching the request below.
        this.dayButton.setText(getString(R.string.dvr_select_day) + ": " + this.dayTitles[0]);
        this.daySelectIndex = 0;
        // Without a channel or ID, no load is made and the list stays empty.
        if (Globals.g_currentChannel != null && Globals.g_currentChannel.mID != null) {
            ServiceManager.serviceLoadEpgDailyInfo(Globals.g_currentChannel.mID, this.dayValues[0], this);
        }
    }

    public void setDateString(long dateValue, int index) {
        Calendar cal = Calendar.getInstance();
        // Seconds go back to milliseconds, and formatting in GMT prints the shifted midnight as
        // its local day and month.
        cal.setTimeInMillis(1000 * dateValue);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.dayTitles[index] = this.dayTitles[index] + " (" + sdf.format(cal.getTime()) + ")";
    }

    public void selectDayDVR(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dvr_select_day);
        builder.setItems(this.dayTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dayButton.setText(getString(R.string.dvr_select_day) + ": " + dayTitles[which]);
                // The index is stored before the request so that setEpgInfo, run when the load
                // reports 200, reads the day just chosen.
                daySelectIndex = which;
                ServiceManager.serviceLoadEpgDailyInfo(Globals.g_currentChannel.mID, dayValues[which], DVRActivity.this);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setEpgInfo() {
        // Seconds to milliseconds, formatted in GMT so the shifted midnight gives the local date
        // as yyyy-MM-dd, the form the adapter receives with the shared daily EPG list.
        Date date = new Date(this.dayValues[this.daySelectIndex] * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateFormate = sdf.format(date);
        Log.v("DVRcalc", "Formatted date from selected day: " + dateFormate);
        this.adapterEpg.update(Globals.g_dailyEgpChannels, dateFormate);
    }

    @Override
    public void onSuccessLoad(int loadType) {
        // Only 200 refreshes the list and 999 shows the no-internet toast; 201, 400 and any other
        // code are ignored.
        switch (loadType) {
            case 200:
                setEpgInfo();
                return;
            case 201:
            case 400:
            default:
                return;
            case 999:
                Toast.makeText(this, getResources().getString(R.string.login_no_internet), Toast.LENGTH_SHORT).show();
                return;
        }
    }

    /**
     * Left empty, along with hideDialog, so loads on this screen show no progress dialog.
     */
    @Override
    public void showDialog() {
    }

    @Override
    public void hideDialog() {
    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled; other clicks are ignored.
        if (v.getId() == R.id.imgDVRBack) {
            ((MainApplication) getApplication()).DVR_or_TV = "TV";
            endDVR();
        }
    }

    public void endDVR() {
        // Resets the application-wide DVR_or_TV flag to "TV" before finishing; the back image and
        // the back key both end here.
        MainApplication app = (MainApplication) getApplication();
        app.DVR_or_TV = "TV";
        Log.v("WHAAA", "Ending DVR: " + app.DVR_or_TV);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 keeps a held key from closing the screen more than once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back action through endDVR so the flag is reset as well as the screen
        // closed.
        endDVR();
    }
}
