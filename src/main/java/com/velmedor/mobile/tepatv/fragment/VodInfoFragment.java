/*
 * Shows the details of the item held in the global g_currentVod (image, blurred background, title,
 * year with description, and a play label with its price) and lets the user favorite it or play
 * it. onCreateView inflates the layout once, asks ServiceManager to check the favorite state with
 * this fragment as the ILoadService callback, then binds the views in initView. onSuccessLoad
 * redraws the star from g_currentVod.isFav after that check and after each toggle. Pressing play
 * on a paid item opens a confirmation dialog whose positive button starts the player; free items
 * start it directly.
 */
package com.velmedor.mobile.tepatv.fragment;

import static com.velmedor.mobile.tepatv.doc.Globals.g_allFreeVods;
import static com.velmedor.mobile.tepatv.doc.Globals.g_currentShowImageDrawable;
import static com.velmedor.mobile.tepatv.doc.Globals.g_currentVod;
import static com.velmedor.mobile.tepatv.doc.Globals.g_freeVods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.VodTVActivity;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.jgabrielfreitas.core.BlurImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class VodInfoFragment extends Fragment implements View.OnClickListener, ILoadService {
    /**
     * Inflated only while null, so a later onCreateView returns the same view hierarchy instead of
     * building a new one.
     */
    public View mRootView;

    public LinearLayout layoutFav, layoutPlay;
    public TextView txtTitle, txtDescription;
    public ImageView imgLogo, imgStar;
    public BlurImageView backgroundBlurImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null)
            mRootView = inflater.inflate(R.layout.fragment_vodinfo, null);

        // The outcome arrives later through onSuccessLoad, which sets the star image that initView
        // does not set.
        ServiceManager.serviceCheckSingleFavoriteVod(g_currentVod.mID, this);
        initView();
        return mRootView;
    }

    public void initView() {
        imgLogo = mRootView.findViewById(R.id.imgVodInfoImage);
        layoutFav = mRootView.findViewById(R.id.layoutVodInfoFav);
        layoutPlay = mRootView.findViewById(R.id.layoutVodInfoPlay);
        txtTitle = mRootView.findViewById(R.id.txtVodTitle);
        txtDescription = mRootView.findViewById(R.id.txtVodDescription);
        imgStar = mRootView.findViewById(R.id.imgStarFav);
        backgroundBlurImageView = mRootView.findViewById(R.id.blurImageView);

        layoutFav.setOnClickListener(this);
        layoutPlay.setOnClickListener(this);

        // Gray placeholder used only for the logo of non-show items.
        ColorDrawable loadingDrawable = new ColorDrawable(Color.GRAY);

        // Items marked "show" use the shared show drawable as placeholder on both image views;
        // other items get the gray placeholder on the logo and none on the background.
        if(g_currentVod.mIsMovie.equals("show")) {
            Picasso.with(getContext()).load(Constants.imageUrl + g_currentVod.mImage).placeholder(g_currentShowImageDrawable).into(imgLogo);
            Picasso.with(getContext()).load(Constants.imageUrl + g_currentVod.mImage).placeholder(g_currentShowImageDrawable).into(backgroundBlurImageView);
        } else {
            Picasso.with(getContext()).load(Constants.imageUrl + g_currentVod.mImage).placeholder(loadingDrawable).into(imgLogo);
            Picasso.with(getContext()).load(Constants.imageUrl + g_currentVod.mImage).into(backgroundBlurImageView);
        }

        // Blurs only if a drawable is already set at this point, such as the show placeholder;
        // otherwise no blur is applied here.
        if(backgroundBlurImageView.getDrawable() != null) {
            backgroundBlurImageView.setBlur(20);
        }

        txtTitle.setText(g_currentVod.mName);
        txtTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/nunitobold.ttf"));
        // Year on the first line, description below it.
        String mdescription = g_currentVod.mYear + "\n" + g_currentVod.mDescription;
        txtDescription.setText(mdescription);
        txtDescription.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/nunitoregular.ttf"));

        TextView favoritetext = mRootView.findViewById(R.id.vodInfoFavoriteText);
        favoritetext.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/nunitoregular.ttf"));
        TextView playtext = mRootView.findViewById(R.id.vodInfoPlayText);
        String price = g_currentVod.mPrice;

        // Shown as free when the price is exactly "0", all items are free, or the subcategory is
        // in the free list. A price of "0.00" is not equal to "0", so it falls to the else branch
        // and shows as "0.00".
        if(price.equals("0") || g_allFreeVods || g_freeVods.contains(g_currentVod.mSubCategory)) {
            price = getResources().getString(R.string.vod_free);
        } else {
            // Only plain numbers are reformatted, e.g. "1234.5" becomes "1,234.50"; any other
            // text, such as "1,234", is shown unchanged.
            if (price.matches("\\d+(?:\\.\\d+)?")) {
                DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
                price = formatter.format(Double.parseDouble(price));
            }

        }

        playtext.setText(getResources().getString(R.string.play) + "\n" + price);
        playtext.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "font/nunitoregular.ttf"));
    }

    /**
     * Flips the local flag first, swaps the star at once, then sends "1" or "0" for the new state;
     * onSuccessLoad later redraws the star from the same flag.
     */
    public void starFav(){
        g_currentVod.isFav = !g_currentVod.isFav;
        if(g_currentVod.isFav) {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            ServiceManager.serviceToggleFavoriteVod(g_currentVod.mID, "1", this);
        }else {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
            ServiceManager.serviceToggleFavoriteVod(g_currentVod.mID, "0", this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutVodInfoFav:
                starFav();
                break;
            case R.id.layoutVodInfoPlay:
                // Asks for confirmation only when neither free rule applies and the parsed price
                // is above zero; "0.00" parses to 0 and goes straight to the player.
                if(!g_allFreeVods && !g_freeVods.contains(g_currentVod.mSubCategory) && Float.parseFloat(g_currentVod.mPrice) > 0){
                    DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
                    String price = formatter.format(Double.parseDouble(g_currentVod.mPrice));
                    //Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.notice)).setMessage(getResources().getString(R.string.vod_confirm_purchase)+" "+price)
                        .setPositiveButton(getResources().getString(R.string.vod_confirm), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener)
                        .show();
                }else{
                    launchVODPlayer();
                }
                break;
        }
    }

    public void launchVODPlayer(){
        Intent intent = new Intent(getActivity(), VodTVActivity.class);
        // Only the type string is passed; no item id is put in the intent.
        intent.putExtra("type", "vod");
        startActivity(intent);
    }

    /**
     * Shared by both dialog buttons; only the positive one starts the player, while cancel just
     * closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                launchVODPlayer();
            }
        }
    };

    /**
     * No loading indicator is shown for this screen's requests.
     */
    @Override
    public void showDialog() {

    }

    @Override
    public void hideDialog() {

    }

    @Override
    public void onSuccessLoad(int code) {
        if (!isAdded()) // the user has left this screen
            return;
        // The result code is ignored; the star always follows g_currentVod.isFav.
        if(g_currentVod.isFav) {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
        }else {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
        }
    }
}
