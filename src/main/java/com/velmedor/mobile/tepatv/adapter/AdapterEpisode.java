/*
 * Binds a list of VodModel episodes to rows showing a poster and a name, with update swapping in
 * the list and refreshing the view. In EPISODE or EPISODEDETAILS mode it uses the show artwork
 * stored in Globals as the poster placeholder. A poster tap stores the episode, its index and its
 * current artwork in Globals, sets the mode to VODINFO and then asks the hosting HomeActivity to
 * change fragment.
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
import com.velmedor.mobile.tepatv.model.VodModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterEpisode extends BaseAdapter {
    List<VodModel> mVods;
    Context con;

    /**
     * The context must be a HomeActivity, because the click handler casts it to one.
     */
    public AdapterEpisode(Context c) {
        con = c;
    }

    @Override
    public int getCount() {
        if (mVods == null) {
            return 0;
        }

        return mVods.size();
    }

    @Override
    public VodModel getItem(int position) {
        return mVods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder = null;

        // A row with no holder in its tag, whether new or recycled, gets one built below.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.item_episode_movie, null);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        if (holder == null) {
            holder = new AdapterEpisode.ViewHolder();
            holder.imgLogo = rowView.findViewById(R.id.imgVodItem);
            holder.txtName = rowView.findViewById(R.id.txtVodName);
            rowView.setTag(holder);
        }

        VodModel vod = mVods.get(position);
        // A value holding "://" is used as given; anything else is appended to the image root with
        // no separator, so "/e1.jpg" becomes the root plus "/e1.jpg". mImage must not be null.
        String imageAddress = Constants.imageUrl + vod.mImage;
        if (vod.mImage.contains("://")) {
            imageAddress = vod.mImage;
        }

        Log.d("Channel Image", imageAddress);

        ColorDrawable cd = new ColorDrawable(Color.GRAY);

        if ((Globals.e_mode == Enums.MODE.EPISODE || Globals.e_mode == Enums.MODE.EPISODEDETAILS) && Globals.g_currentShowImageDrawable != null) {
            Picasso.with(con)
                    .load(imageAddress)
                    .placeholder(Globals.g_currentShowImageDrawable)
                    .into(holder.imgLogo);

        } else {
            Picasso.with(con)
                    .load(imageAddress)
                    .placeholder(cd)
                    .into(holder.imgLogo);
        }

        holder.txtName.setText(vod.mName);

        final int index = position;
        // The listener is set again on every bind, so a recycled row reports its current position;
        // the episode is read from mVods at click time.
        holder.imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.g_currentVod = mVods.get(index);
                Globals.g_currentEpisodeIndex = index;

                ImageView img = (ImageView) v;
                Globals.g_currentShowImageDrawable = img.getDrawable();

                Globals.e_mode = Enums.MODE.VODINFO;

                ((HomeActivity) con).setFragment(false);
            }
        });

        return rowView;
    }

    public void update(List<VodModel> values) {
        this.mVods = values;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView imgLogo;
        public TextView txtName;
    }
}
