package com.velmedor.mobile.tepatv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.dialog.PopupVodChoiceDialog;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Enums;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.fragment.ChannelFragment;
import com.velmedor.mobile.tepatv.fragment.EpisodeFragment;
import com.velmedor.mobile.tepatv.fragment.MovieFragment;
import com.velmedor.mobile.tepatv.fragment.ShowFragment;
import com.velmedor.mobile.tepatv.fragment.VodInfoFragment;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.velmedor.mobile.tepatv.util.Utils;

import java.util.ArrayDeque;

/**
 * The hub after login: a top bar (Live TV, VOD, Log out, search) over the fragment for
 * Globals.e_mode. The fragments read e_mode when their views are made, so Back restores the mode
 * of the screen before along with its fragment.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener, ILoadService {

    public Button btnLiveTv, btnVod, btnLogout, btnSearch;
    public EditText editSearch;
    public LinearLayout layoutSearch;

    public PopupVodChoiceDialog popVodChoice;

    public Fragment mFragment;
    // The mode of the fragment on screen, and the modes of the screens that Back returns to.
    public Enums.MODE mShownMode;
    private final ArrayDeque<Enums.MODE> mBackModes = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Globals.currentHomeActivity = this;

        btnLiveTv = findViewById(R.id.btnHomeLiveTv);
        btnVod = findViewById(R.id.btnHomeVod);
        btnLogout = findViewById(R.id.btnHomeLogout);
        btnSearch = findViewById(R.id.btnHomeSearch);
        editSearch = findViewById(R.id.editHomeSearch);
        layoutSearch = findViewById(R.id.layoutHomeSearch);

        popVodChoice = new PopupVodChoiceDialog(this);

        btnLiveTv.setOnClickListener(this);
        btnVod.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        popVodChoice.btnMovie.setOnClickListener(this);
        popVodChoice.btnShow.setOnClickListener(this);

        // Home opens on the live channels.
        Globals.e_mode = Enums.MODE.CHANNEL;
        setFragment(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a player: the channel grid shows the channel list as it is now.
        if (mFragment instanceof ChannelFragment)
            ((ChannelFragment) mFragment).updateChannelViews();
    }

    /**
     * Shows the fragment for Globals.e_mode. topLevel (Live TV, Movies, Shows) starts afresh from
     * it; otherwise it opens over the current screen, which Back then brings back.
     */
    public void setFragment(boolean topLevel) {
        if (topLevel)
            mBackModes.clear();
        else
            mBackModes.push(mShownMode);
        showFragment();
    }

    private void showFragment() {
        mShownMode = Globals.e_mode;
        switch (mShownMode) {
            case CHANNEL:
                mFragment = new ChannelFragment();
                break;
            case MOVIE:
            case EPISODE:
                mFragment = new MovieFragment();
                break;
            case SHOW:
                mFragment = new ShowFragment();
                break;
            case VODINFO:
                mFragment = new VodInfoFragment();
                break;
            case MOVIECATEGORY:
            case SHOWCATEGORY:
            case EPISODEDETAILS:
            default:
                mFragment = new EpisodeFragment();
                break;
        }
        // Only the screens that have a search of their own show the search field.
        boolean searchable = mShownMode == Enums.MODE.CHANNEL || mShownMode == Enums.MODE.MOVIE || mShownMode == Enums.MODE.SHOW
                || mShownMode == Enums.MODE.MOVIECATEGORY || mShownMode == Enums.MODE.SHOWCATEGORY;
        layoutSearch.setVisibility(searchable ? View.VISIBLE : View.GONE);
        editSearch.setText("");
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutHomeFragment, mFragment).commit();
    }

    /** Searches the shown screen for the typed keyword; an empty keyword shows all again. */
    public void search() {
        String keyword = editSearch.getText().toString().trim();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        switch (mShownMode) {
            case CHANNEL:
                if (keyword.isEmpty())
                    ((ChannelFragment) mFragment).reloadAllChannels();
                else
                    ((ChannelFragment) mFragment).searchChannelByKeyword(keyword);
                break;
            case MOVIE:
                if (keyword.isEmpty())
                    ((MovieFragment) mFragment).reloadAllMovies();
                else
                    ((MovieFragment) mFragment).searchMovieByKeyword(keyword);
                break;
            case SHOW:
                if (keyword.isEmpty())
                    ((ShowFragment) mFragment).reloadAllShows();
                else
                    ((ShowFragment) mFragment).searchMovieByKeyword(keyword);
                break;
            case MOVIECATEGORY:
                if (keyword.isEmpty())
                    ((EpisodeFragment) mFragment).reloadAll();
                else
                    ((EpisodeFragment) mFragment).searchMovieByKeyword(keyword);
                break;
            case SHOWCATEGORY:
                if (keyword.isEmpty())
                    ((EpisodeFragment) mFragment).reloadAll();
                else
                    ((EpisodeFragment) mFragment).searchShowByKeyword(keyword);
                break;
            default:
                break;
        }
    }

    /** Tells the server, forgets the saved account and shows the login form. */
    public void logout() {
        String sn = getSharedPreferences(Constants.SHARED_PREF, MODE_PRIVATE).getString("sn", "");
        ServiceManager.serviceLogout(Globals.mAccount.mID, sn, this);
        Utils.clearPreference(this);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHomeLiveTv:
                Globals.e_mode = Enums.MODE.CHANNEL;
                setFragment(true);
                break;
            case R.id.btnHomeVod:
                popVodChoice.showAtLocation(v, 0, 0);
                break;
            case R.id.bntPopupMovie:
                popVodChoice.hide();
                Globals.e_mode = Enums.MODE.MOVIE;
                setFragment(true);
                break;
            case R.id.bntPopupShow:
                popVodChoice.hide();
                Globals.e_mode = Enums.MODE.SHOW;
                setFragment(true);
                break;
            case R.id.btnHomeLogout:
                logout();
                break;
            case R.id.btnHomeSearch:
                search();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (popVodChoice.isVisible()) {
            popVodChoice.hide();
        } else if (mBackModes.isEmpty()) {
            super.onBackPressed();
        } else {
            Globals.e_mode = mBackModes.pop();
            showFragment();
        }
    }

    @Override
    public void onSuccessLoad(int code) {
        // Only serviceLogout reports here, and only when its request failed (400).
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.home_logout_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDialog() {
        // ServiceManager never calls it.
    }

    @Override
    public void hideDialog() {
        // ServiceManager never calls it.
    }
}
