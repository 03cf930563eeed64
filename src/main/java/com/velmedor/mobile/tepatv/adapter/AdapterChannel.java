/*
 * Binds ChannelModel items to rows that show the channel name and a logo loaded asynchronously by
 * Picasso. update swaps in a new list and refreshes the attached view.
 */
package com.velmedor.mobile.tepatv.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.model.ChannelModel;
import com.velmedor.mobile.tepatv.view.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterChannel extends BaseAdapter {
	
	Context con;
	
	// bean list
	List<ChannelModel> mChannels;

	public AdapterChannel(Context con) {
		
		this.con = con;
		
	}
	
	/**
	 * Reports zero rows until update has supplied a list.
	 */
	public int getCount() {
		if(mChannels == null)
			return 0;
		else
			return mChannels.size();
	}

	@Override
	public ChannelModel getItem(int position) {
		return mChannels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row and its cached ViewHolder when one is available, so the
		// findViewById lookups run only when a row is first inflated.
		ViewHolder	holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_home_channel, null);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (holder == null) {
					holder = new ViewHolder();
					holder.txtName = convertView
							.findViewById(R.id.txtChannelName);
					holder.imgLogo = convertView.findViewById(R.id.imgChannelItem);
					
					// showing content
					convertView.setTag(holder);
				}

				ChannelModel channelModel = mChannels.get(position);
				holder.txtName.setText(channelModel.mName);
				
				// prefer an absolute thumbnail URL over the relative image path
				String imgAddress = Constants.imageUrl + channelModel.mImage;
				// An mThumbImage containing "://" is used as the logo source instead of mImage
				// prefixed with Constants.imageUrl.
				if(channelModel.mThumbImage.length() > 0 && channelModel.mThumbImage.contains("://"))
					imgAddress = channelModel.mThumbImage;
					
				Log.d("Channel Image", imgAddress);
					
				Picasso.with(con)
				.load(imgAddress)
				.into(holder.imgLogo);

		return convertView;
	}
	
	public static class ViewHolder {
		public TextView txtName;
		public RoundedImageView imgLogo;
	}
	
	// update all
	public void update(List<ChannelModel> values) {

		// Keeps the caller's list by reference, so later changes to that list show on the next
		// refresh.
		mChannels = values;
		notifyDataSetChanged();
	}
}
