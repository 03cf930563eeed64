/*
 * Shows the channel list held in Globals.g_channelChannels in a grid and opens the live TV screen
 * for the tapped channel. The root view is inflated once and kept, while initView builds a new
 * adapter and waiting popup each time onCreateView runs. Loads go through ServiceManager with this
 * fragment as the ILoadService callback. onSuccessLoad hides the popup and, on code 200, re-reads
 * the same global list into the adapter.
 */
package com.velmedor.mobile.tepatv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.MainLiveTVActivity;
import com.velmedor.mobile.tepatv.adapter.AdapterChannel;
import com.velmedor.mobile.tepatv.dialog.PopupWaitingDialog;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;

public class ChannelFragment extends Fragment implements  ILoadService {

    public View mRootView;
    public GridView listChannels;
    /**
     * Last keyword passed to searchChannelByKeyword; starts empty and is not read by the full
     * reload.
     */
    public String mKeyword = "";

    public AdapterChannel adapterChannel;

    public PopupWaitingDialog popProgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view tree is cached in the field, so a second onCreateView returns the same views;
        // it is inflated with a null parent, so no layout params come from the container.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_channel, null);
        }
        initView();

        return mRootView;
    }

    /**
     * popProgress is created in initView, so this must only be called after onCreateView has run;
     * "0" and false are fixed arguments of every keyword search.
     */
    public void searchChannelByKeyword(String keyword) {
        mKeyword = keyword;

        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
        ServiceManager.serviceLoadChannels(Globals.mAccount.mID, mKeyword, "0", false, this);
    }

    /**
     * Message 0 starts a full channel load; the no-argument Handler constructor binds it to the
     * looper of the thread that creates the fragment.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                case 0:
                    // The null check lets reloadAllChannels run before initView has made the
                    // popup; the load still starts without it.
                    if(popProgress != null)
                        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
                    ServiceManager.serviceLoadAllChannels(Globals.mAccount.mID, ChannelFragment.this);
                    break;
            }
        }
    };


    public void reloadAllChannels() {
        Log.v("reloadAllChannels", "Loading all channels!");
        // A zero delay still defers the load to a later pass of the message loop instead of
        // running it inside the caller.
        mHandler.sendEmptyMessageDelayed(0, 0);

    }

    public void initView() {
        listChannels = mRootView.findViewById(R.id.grdChannels);
        adapterChannel = new AdapterChannel(getActivity());

        listChannels.setAdapter(adapterChannel);
        popProgress     = new PopupWaitingDialog(getContext());
        // The grid is filled at once from whatever channels are already in the global list, before
        // any reload answers.
        adapterChannel.update(Globals.g_channelChannels);

        listChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // position indexes the global list directly, so the adapter must show
                // g_channelChannels in the same order; the chosen channel reaches
                // MainLiveTVActivity through Globals, not through the intent.
                Globals.g_currentChannel = Globals.g_channelChannels.get(position);
                Intent intent = new Intent(getActivity(), MainLiveTVActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSuccessLoad(int code) {
        // The popup is hidden before the isAdded check, so it closes even when the reply arrives
        // after the fragment was detached.
        popProgress.hide();
        if (!isAdded()) // the user has left this screen
            return;

        // Code 400 leaves the grid as it is, 999 shows the no-internet toast, and any other code
        // is ignored.
        switch(code) {
            case 200:
                Log.v("reloadAllChannels", "success 200 all channels!");
                adapterChannel.update(Globals.g_channelChannels);
                adapterChannel.notifyDataSetChanged();
                listChannels.invalidate();
                break;
            case 400:

                break;

            case 999:
                Toast.makeText(getActivity(), getResources().getString(R.string.login_no_internet), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void showDialog() {

    }

    @Override
    public void hideDialog() {

    }

    /**
     * Re-reads the global channel list into the adapter without showing the popup or starting a
     * load.
     */
    public void updateChannelViews(){
        adapterChannel.update(Globals.g_channelChannels);
    }
}
