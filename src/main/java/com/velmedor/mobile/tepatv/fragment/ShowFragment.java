/*
 * Builds the show catalogue as the same rows of posters that MovieFragment uses, one row per entry
 * of Globals.g_vodCategorys filled from its mShows list. The handler's load asks for VOD with "1"
 * where the movie list passes "0", and on code 200 onSuccessLoad rebuilds every row with
 * addShowInfos. A title tap opens that category in SHOWCATEGORY mode; a poster tap stores the show
 * and its poster drawable in Globals, switches to EPISODE mode and asks HomeActivity for the next
 * fragment. MovieFragment's episode rows then use that drawable as their placeholder.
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

import java.util.List;

public class ShowFragment extends Fragment implements View.OnClickListener, ILoadService {

    public View mRootView;

    public PopupWaitingDialog popProgress;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_show, null);
        }

        initView();

        return mRootView;
    }

    /**
     * Outer container for the category rows; emptied at the start of each rebuild.
     */
    public LinearLayout layoutScroll;

    public void initView() {
        layoutScroll = mRootView.findViewById(R.id.layoutMovies);
        popProgress = new PopupWaitingDialog(getContext());

        // The first load starts 300 ms after the view is built; the popup appears only when the
        // message runs.
        mHandler.sendEmptyMessageDelayed(0, 300);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still waiting to start goes with the view; a new view posts its own.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Message 0 shows the popup and asks for the show list with an empty keyword.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what)
            {
                case 0:
                    popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
                    ServiceManager.serviceLoadVod(Globals.mAccount.mID, "", "1", "", ShowFragment.this);
                    break;
            }
        }
    };

    /**
     * Unlike reloadAllMovies this does not clear the rows, so the old rows stay on screen until
     * the reply rebuilds them.
     */
    public void reloadAllShows(){
        mHandler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Keyword search over shows, also passing "1"; the popup stays until onSuccessLoad.
     */
    public void searchMovieByKeyword(String keyword) {
        popProgress.showAtLocation(mRootView, Gravity.NO_GRAVITY, 0,0);
        ServiceManager.serviceLoadVod(Globals.mAccount.mID, keyword, "1", "", this );
    }

    public void addShowInfos() {
        // Removing old rows first keeps a repeated 200 reply from duplicating them.
        layoutScroll.removeAllViews();

        for(int i = 0; i < Globals.g_vodCategorys.size(); i ++) {
            // Copied into a final local so the title listener can capture the row index.
            final int groupIndex = i;
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_category, null);
            CategoryHolder categoryHolder = new CategoryHolder();

            categoryHolder.layoutScroll= localView.findViewById(R.id.layoutHorizontalMovie);

            categoryHolder.txtName = localView.findViewById(R.id.txtCategoryName);
            categoryHolder.txtName.setText(Globals.g_vodCategorys.get(i).mName);

            categoryHolder.txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // SHOWCATEGORY mode builds its grid from these two globals, so they are set
                    // before the mode and fragment change.
                    Globals.g_currentCategoryId = Globals.g_vodCategorys.get(groupIndex).mID;
                    Globals.g_currentCategoryName = Globals.g_vodCategorys.get(groupIndex).mName;

                    Globals.e_mode = Enums.MODE.SHOWCATEGORY;
                    ((HomeActivity)getActivity()).setFragment(false);
                }
            });
            // One gray placeholder is created per category row and shared by its posters.
            ColorDrawable loadingDrawable = new ColorDrawable(Color.GRAY);

            for(int j = 0; j < Globals.g_vodCategorys.get(i).mShows.size(); j ++){

                View movieView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_movie, null);

                MovieHolder mHolder = new MovieHolder();
                mHolder.imgMovie = movieView.findViewById(R.id.imgVodMovie);

                mHolder.relMain = movieView.findViewById(R.id.relMovieMain);

                // The URL is Constants.imageUrl with the show's mImage appended directly.
                Picasso.with(getContext()).load(Constants.imageUrl +Globals.g_vodCategorys.get(i).mShows.get(j).mImage)
                        .placeholder(loadingDrawable).into(mHolder.imgMovie);

                categoryHolder.layoutScroll.addView(movieView);

                final int index = j;
                mHolder.relMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Globals.e_mode = Enums.MODE.EPISODE;
                        // The drawable is read at tap time, so it is the loaded poster if Picasso
                        // has finished and the gray placeholder if not.
                        Globals.g_currentShowImageDrawable = mHolder.imgMovie.getDrawable();
                        // The show is looked up by index at tap time, so g_vodCategorys must still
                        // match the rows that were drawn.
                        Globals.g_currentShow = Globals.g_vodCategorys.get(groupIndex).mShows.get(index);

                        ((HomeActivity)getActivity()).setFragment(false);
                    }
                });
            }

            // A category with no shows adds no row.
            if(categoryHolder.layoutScroll.getChildCount() > 0)
                layoutScroll.addView(localView);
        }
    }
    @Override
    public void onSuccessLoad(int code) {
        // Hidden before the isAdded check so the popup closes even for a late reply.
        popProgress.hide();
        if (!isAdded()) // the user has left this screen
            return;

        // Code 200 rebuilds the rows, 999 shows the no-internet toast, and 400 or any unlisted
        // code leaves the screen unchanged.
        switch(code) {
            case 200:
                addShowInfos();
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

    @Override
    public void onClick(View view) {

    }

    /**
     * Like EpisodeFragment, movieHolders is typed with MovieFragment's holder rather than this
     * class's MovieHolder.
     */
    class CategoryHolder {
        public LinearLayout layoutScroll;
        public List<MovieFragment.MovieHolder> movieHolders;
        public TextView txtName;
    }

    class MovieHolder {
        public LinearLayout relMain;
        public ImageView imgMovie;
    }
}
