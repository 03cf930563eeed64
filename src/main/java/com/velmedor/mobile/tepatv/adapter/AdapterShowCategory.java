/*
 * Binds a list of ShowModel entries to rows with a poster and a name, using the same row layout
 * and view ids as the episode adapter, with update replacing the list and refreshing the view.
 * Tapping a poster records the show and its currently displayed artwork in Globals, sets the mode
 * to EPISODE and asks the hosting HomeActivity to change fragment. The episode adapter can then
 * reuse that artwork as its placeholder.
 */
package com.velmedor.mobile.tepatv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.activity.HomeActivity;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Enums;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.ShowModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterShowCategory extends BaseAdapter {
    /**
     * Stays null until update is called, and getCount returns zero until then.
     */
    List<ShowModel> mShows;
    Context con;

    public AdapterShowCategory(Context c) {
        con = c;
    }

    @Override
    public int getCount() {
        if (mShows == null) {
            return 0;
        }

        return mShows.size();
    }

    @Override
    public ShowModel getItem(int position) {
        return mShows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.item_episode_movie, null);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        if (holder == null) {
            holder = new AdapterShowCategory.ViewHolder();
            holder.imgLogo = rowView.findViewById(R.id.imgVodItem);
            holder.txtName = rowView.findViewById(R.id.txtVodName);
            rowView.setTag(holder);
        }

        ShowModel show = mShows.get(position);
        // Same rule as for episodes: a value holding "://" is used as given, and anything else is
        // appended to the image root as is.
        String imageAddress = Constants.imageUrl + show.mImage;
        if (show.mImage.contains("://")) {
            imageAddress = show.mImage;
        }

        Log.d("Channel Image", imageAddress);

        ColorDrawable cd = new ColorDrawable(Color.GRAY);

        // This list always uses a plain gray placeholder, unlike the episode list, which may reuse
        // stored show artwork.
        Picasso.with(con)
                .load(imageAddress)
                .placeholder(cd)
                .into(holder.imgLogo);

        holder.txtName.setText(show.mName);

        final int index = position;
        holder.imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode, artwork and show are all stored before setFragment runs, so they are
                // already in place when it is called.
                Globals.e_mode = Enums.MODE.EPISODE;

                ImageView img = (ImageView) v;
                Globals.g_currentShowImageDrawable = img.getDrawable();

                Globals.g_currentShow = mShows.get(index);
                ((HomeActivity) con).setFragment(false);
            }
        });

        return rowView;
    }

    public void update(List<ShowModel> values) {
        this.mShows = values;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView imgLogo;
        public TextView txtName;
    }
}
