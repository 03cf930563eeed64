/*
 * Builds a vertical list of horizontal rows from Globals.g_vodCategorys, one row per category with
 * a poster per item, used for the movie catalogue and for a show's seasons. initView posts a
 * delayed load that, in MOVIE mode, asks for VOD items and otherwise asks for the current show's
 * season episodes; on code 200 onSuccessLoad rebuilds every row with addMovieInfos. Taps on a row
 * title or poster write the selection and a new mode into Globals and ask HomeActivity to switch
 * fragment, so the next screen reads its input from those globals. Load messages still pending are
 * dropped when the view is destroyed.
 */
package com.velmedor.mobile.tepatv.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.HomeActivity;
import com.velmedor.mobile.tepatv.dialog.PopupWaitingDialog;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Enums;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MovieFragment extends Fragment implements View.OnClickListener, ILoadService {

    public View mRootView;

    public PopupWaitingDialog popProgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_movie, null);
        }

        initView();

        return mRootView;
    }

    /**
     * Outer container that each category row is added to; it is emptied on every rebuild.
     */
    public LinearLayout layoutScroll;

    /**
     * Message 0 picks the load from e_mode as it is when the message runs: MOVIE asks for VOD with
     * "0", any other mode asks for the season episodes of g_currentShow.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                case 0:
                    popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
                    if(Globals.e_mode == Enums.MODE.MOVIE)
                        ServiceManager.serviceLoadVod(Globals.mAccount.mID, "", "0", "", MovieFragment.this);
                    else
                        ServiceManager.serviceLoadShowSeasonEpisodes(Globals.mAccount.mID, Globals.g_currentShow.mID, MovieFragment.this);
                    break;
            }
        }
    };

    public void initView() {

        layoutScroll = mRootView.findViewById(R.id.layoutMovies);
        popProgress = new PopupWaitingDialog(getContext());
        // The first load starts 300 ms after the view is built, and the popup appears only when
        // that message runs.
        mHandler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still waiting to start goes with the view; a new view posts its own.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rows are cleared at once, so the old posters are gone before the new load answers.
     */
    public void reloadAllMovies() {
        layoutScroll.removeAllViews();
        mHandler.sendEmptyMessageDelayed(0, 0);
    }

    public void addMovieInfos() {
        // Removing the old rows first keeps a repeated 200 reply from adding a second copy of
        // every row.
        layoutScroll.removeAllViews();

        // One gray drawable is shared as the placeholder by every non-episode poster built in this
        // pass.
        final ColorDrawable loadingDrawable = new ColorDrawable(Color.GRAY);


        for(int i = 0; i < Globals.g_vodCategorys.size(); i ++) {
            // A copy of i is needed because the click listeners below can only capture final
            // locals.
            final int catIndex = i;
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_category, null);
            CategoryHolder categoryHolder = new CategoryHolder();

            categoryHolder.layoutScroll= localView.findViewById(R.id.layoutHorizontalMovie);

            categoryHolder.txtName = localView.findViewById(R.id.txtCategoryName);
            categoryHolder.txtName.setText(Globals.g_vodCategorys.get(i).mName);

            // Numeric category names in episode mode are season numbers
            if(Globals.e_mode == Enums.MODE.EPISODE && Globals.g_vodCategorys.get(i).mName.matches("\\d+(?:\\.\\d+)?"))
                categoryHolder.txtName. setText(getResources().getString(R.string.vod_season) + " " + Globals.g_vodCategorys.get(i).mName);

            // In MOVIE mode a title tap opens that category; in every other mode the category is
            // treated as a season.
            categoryHolder.txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Globals.e_mode == Enums.MODE.MOVIE) {
                        Globals.g_currentCategoryId = Globals.g_vodCategorys.get(catIndex).mID;
                        Globals.g_currentCategoryName = Globals.g_vodCategorys.get(catIndex).mName;
                        Globals.e_mode = Enums.MODE.MOVIECATEGORY;
                        ((HomeActivity)getActivity()).setFragment(false);
                    }
                    else {
                        // mID must parse as an integer, e.g. "3" selects season 3; an id that is
                        // not a whole number makes parseInt throw NumberFormatException.
                        Globals.g_currentSeason = Integer.parseInt(Globals.g_vodCategorys.get(catIndex).mID);
                        Globals.e_mode = Enums.MODE.EPISODEDETAILS;
                        ((HomeActivity)getActivity()).setFragment(false);
                    }
                }
            });
            for(int j = 0; j < Globals.g_vodCategorys.get(i).mMovies.size(); j ++){

                View movieView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_movie, null);

                MovieHolder mHolder = new MovieHolder();
                mHolder.txtMovieName = movieView.findViewById(R.id.txtMovieName);
                mHolder.imgMovie = movieView.findViewById(R.id.imgVodMovie);
                // Episode rows show the item name and use the show poster saved in
                // g_currentShowImageDrawable as placeholder; other modes leave the name view as
                // the layout sets it.
                if(Globals.e_mode == Enums.MODE.EPISODE) {
                    mHolder.txtMovieName.setVisibility(View.VISIBLE);
                    mHolder.txtMovieName.setText(Globals.g_vodCategorys.get(i).mMovies.get(j).mName);

                    // The URL is Constants.imageUrl with the item's mImage appended directly; no
                    // separator is added between them.
                    Picasso.with(getContext()).load(Constants.imageUrl + Globals.g_vodCategorys.get(i).mMovies.get(j).mImage )
                            .placeholder(Globals.g_currentShowImageDrawable).into(mHolder.imgMovie);

                }
                else
                {
                    Picasso.with(getContext()).load(Constants.imageUrl + Globals.g_vodCategorys.get(i).mMovies.get(j).mImage)
                            .placeholder(loadingDrawable).into(mHolder.imgMovie);
                }
                // relMain is typed LinearLayout, so the relMovieMain view in the layout must be a
                // LinearLayout or the assignment throws ClassCastException.
                mHolder.relMain = movieView.findViewById(R.id.relMovieMain);

                final int movieIndex = j;

                mHolder.relMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is looked up by index at click time, so g_vodCategorys must
                        // still match the rows that were drawn. Previous and next walk a copy of
                        // this row, so a later load that clears g_episodeVods leaves the row whole.
                        Globals.g_currentVod = Globals.g_vodCategorys.get(catIndex).mMovies.get(movieIndex);
                        Globals.g_episodeVods = new ArrayList<>(Globals.g_vodCategorys.get(catIndex).mMovies);
                        Globals.g_currentEpisodeIndex = movieIndex;
                        Globals.e_mode = Enums.MODE.VODINFO;
                        ((HomeActivity)getActivity()).setFragment(false);
                    }
                });

                categoryHolder.layoutScroll.addView(movieView);
            }

            // A category with no items adds no row, so empty headings never appear.
            if(categoryHolder.layoutScroll.getChildCount() > 0)
                layoutScroll.addView(localView);
        }

    }

    /**
     * Keyword search over the same VOD list the MOVIE load uses, with the popup shown until
     * onSuccessLoad.
     */
    public void searchMovieByKeyword(String keyword) {
        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
        ServiceManager.serviceLoadVod(Globals.mAccount.mID, keyword, "0", "", this );
    }

    /**
     * Holds a row's view lookups only while addMovieInfos builds it; nothing keeps the holder
     * afterwards.
     */
    class CategoryHolder {
        public LinearLayout layoutScroll;
        public List<MovieHolder> movieHolders;
        public TextView txtName;
    }
    class MovieHolder {
        public LinearLayout relMain;
        public ImageView imgMovie;
        public TextView txtMovieName;
    }

    @Override
    public void onClick(View view) {

        view.getId();
    }


    @Override
    public void onSuccessLoad(int code) {
        // Hidden before the isAdded check so the popup closes even for a late reply.
        popProgress.hide();
        if (!isAdded()) // the user has left this screen
            return;

        // Code 200 rebuilds all rows from the globals; 400 and unlisted codes leave the rows as
        // they are, and 999 shows the no-internet toast.
        switch(code) {
            case 200:
                addMovieInfos();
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
}
