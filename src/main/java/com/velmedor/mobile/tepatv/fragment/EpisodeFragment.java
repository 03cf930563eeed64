/*
 * Fills one grid with either show categories or episodes, chosen by Globals.e_mode when the view
 * is built. In SHOWCATEGORY mode the grid uses AdapterShowCategory fed from g_showCategoryList; in
 * every other mode it uses AdapterEpisode fed from g_episodeVods. initView picks the load:
 * category modes go through the handler, EPISODEDETAILS asks for one season of g_currentShow, and
 * other modes ask for all its episodes. On code 200 onSuccessLoad updates the adapter that matches
 * the current mode, so e_mode is expected to still be the mode that chose the adapter when the
 * reply arrives.
 */
package com.velmedor.mobile.tepatv.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.adapter.AdapterEpisode;
import com.velmedor.mobile.tepatv.adapter.AdapterShowCategory;
import com.velmedor.mobile.tepatv.dialog.PopupWaitingDialog;
import com.velmedor.mobile.tepatv.doc.Enums;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;

import java.util.List;

public class EpisodeFragment extends Fragment implements View.OnClickListener, ILoadService {
    public GridView grdEpisodes;
    public AdapterEpisode adapterEpisode;
    public AdapterShowCategory adapterShowCategory;

    public View mRootView;

    public PopupWaitingDialog popProgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_episode, null);
        }

        initView();

        return mRootView;
    }

    /**
     * Searches inside the category in g_currentCategoryId as a movie category; the popup is shown
     * first and hidden by onSuccessLoad.
     */
    public void searchMovieByKeyword(String keyword) {
        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
        ServiceManager.serviceGetMovieCategory(Globals.g_currentCategoryId, keyword, this );
    }
    /**
     * Same search as above, but asked as a show category.
     */
    public void searchShowByKeyword(String keyword) {
        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
        ServiceManager.serviceGetShowCategory(Globals.g_currentCategoryId, keyword, this );
    }

    public void initView() {
        popProgress     = new PopupWaitingDialog(getContext());

        grdEpisodes     = mRootView.findViewById(R.id.grdEpisodes);

        // Only one adapter field is set per view build; the other stays null, so later code must
        // branch on the same mode.
        if(Globals.e_mode == Enums.MODE.SHOWCATEGORY)
        {
            adapterShowCategory     = new AdapterShowCategory(getActivity());
            grdEpisodes.setAdapter(adapterShowCategory);
        }
        else {
            adapterEpisode  = new AdapterEpisode(getActivity());
            grdEpisodes.setAdapter(adapterEpisode);
        }

        // Category modes load through the handler, which also shows the popup; the two episode
        // loads below start directly and show no popup.
        if( Globals.e_mode == Enums.MODE.MOVIECATEGORY ||
            Globals.e_mode == Enums.MODE.SHOWCATEGORY) {
            reloadAll();


        }
        else if(Globals.e_mode == Enums.MODE.EPISODEDETAILS){
            // The season number becomes a string by concatenation, e.g. season 3 is sent as "3";
            // the empty string in the else branch asks without a season.
            ServiceManager.serviceGetEpisode(Globals.g_currentShow.mID, ""+Globals.g_currentSeason, this);
        }
        else{
            ServiceManager.serviceGetEpisode(Globals.g_currentShow.mID, "", this);
        }

        grdEpisodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
            }
        });

    }

    public void reloadAll() {
        // A zero delay defers the load to a later pass of the message loop.
        mHandler.sendEmptyMessageDelayed(0, 0);
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                // The mode is read when the message runs, not when it was posted; in modes other
                // than the two category modes only the popup is shown and no load starts.
                case 0:
                    popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
                    if(Globals.e_mode == Enums.MODE.MOVIECATEGORY) {
                        ServiceManager.serviceGetMovieCategory(Globals.g_currentCategoryId, "", EpisodeFragment.this);
                    }
                    else if(Globals.e_mode == Enums.MODE.SHOWCATEGORY){
                        ServiceManager.serviceGetShowCategory(Globals.g_currentCategoryId, "", EpisodeFragment.this);
                    }

                    break;
            }
        }
    };

    public void addEpisodeInfo() {
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onSuccessLoad(int code) {
        // Hidden before the isAdded check so the popup closes even for a late reply.
        popProgress.hide();
        if (!isAdded()) // the user has left this screen
            return;

        switch(code) {
            case 200:
                // A SHOWCATEGORY reply is read from g_showCategoryList; movie category and episode
                // replies are both read from g_episodeVods.
                if(Globals.e_mode == Enums.MODE.SHOWCATEGORY) {
                    adapterShowCategory.update(Globals.g_showCategoryList);
                }
                else{
                    adapterEpisode.update(Globals.g_episodeVods);
                }

                break;


            case 400:
                break;
            // Code 400 and any unlisted code leave the grid unchanged; 999 shows the no-internet
            // toast.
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
     * movieHolders is typed with MovieFragment's holder, not with the MovieHolder declared below.
     */
    class CategoryHolder {
        public LinearLayout layoutScroll;
        public List<MovieFragment.MovieHolder> movieHolders;
        public TextView txtName;
    }
    class MovieHolder {
        public RelativeLayout relMain;
        public ImageView imgMovie;
    }
}
