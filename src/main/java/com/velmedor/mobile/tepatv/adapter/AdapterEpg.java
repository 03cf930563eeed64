/*
 * Builds the hourly rows of a day's guide for the current channel and binds them to list rows. The
 * constructor fills placeholder rows for the hours already passed today. update rebuilds the list
 * newest hour first, matching each hour to the show airing then and giving it a file path shifted
 * by Globals.g_timezoneDifference. getView shows the hour range beside the show name, or the name
 * alone when no time was matched.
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
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.EpgModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AdapterEpg extends BaseAdapter{

	Context con;
	
	// bean list
	public List<EpgModel> mEpgs;

	public AdapterEpg(Context con) {
		
		this.con = con;
		
		// At 14:xx this gives 14 rows for hours 0 to 13, labeled like " 5:00 - 6:00" ("%2d" pads
		// with a space). At 00:xx the list is empty.
		List<EpgModel> array = new ArrayList<>();
		
		Date date = new Date();
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
		int hour = Integer.parseInt(hourFormat.format(date));

		for(int i = 0; i < hour; i++)
		{
			EpgModel model = new EpgModel();
			String timeString = String.format("%2d", i);
			
			if(i < 23)
				model.mName = timeString + ":00" + " - " + (i + 1) + ":00";
			else
				model.mName = timeString + ":00" + " - " + "00:00";
			model.mFilepath = "channel-id_year-month-day_" + String.format("%02d", i) + "-00";
			array.add(model);
		}

		mEpgs = array;
		notifyDataSetChanged();
		
	}
	
	public int getCount() {
		if(mEpgs == null)
			return 0;
		else
			return mEpgs.size();
	}

	@Override
	public EpgModel getItem(int position) {
		return mEpgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder	holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_player_epg, null);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (holder == null) {
					holder = new ViewHolder();
					holder.txtTime = convertView
							.findViewById(R.id.txtEpgTime);
					holder.txtContent = convertView
							.findViewById(R.id.txtEpgContent);
					
					// showing content
					convertView.setTag(holder);
				}
				EpgModel epgModel = mEpgs.get(position);
				
				// Rows that were never matched to a show get an empty time and keep the hour label
				// as their content.
				if(	epgModel.mStartToEndTime == null || 
					epgModel.mStartToEndTime.length() <= 0)
				{
					holder.txtTime.setText("");
					Log.v("DVRTIME", "ERROR time: " + epgModel.mNo + " string: " + epgModel.mStartToEndTime);
					
				}else{
					holder.txtTime.setText(epgModel.mStartToEndTime);
					Log.v("DVRTIME", "Setting time");
				}
				holder.txtContent.setText(epgModel.mName);
				
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView txtTime;
		public TextView txtContent;
	}
	
	/**
	 * When values has more than one entry, it is first stored in mEpgs so the matching loop can
	 * read it. With fewer entries no show is matched and every row keeps its hour label.
	 */
	public void update(List<EpgModel> values, String currentDate) {
		
		if(values.size() > 1)
		{
			mEpgs = values;
			notifyDataSetChanged();
		}
		
		List<EpgModel> array = new ArrayList<>();
		
		int hour = 23;
		Date date = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		
		// A past date covers hours 23 down to 0. Today stops at the hour before the current one,
		// so at 14:xx it covers 13 down to 0.
		if(currentDate.equals(dateFormatter.format(date)))
		{
		
			SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
			hour = Integer.parseInt(hourFormat.format(date)) - 1;
		}

		int epgIndex = 0;
		for(int i = hour; i >= 0; i--)
		{
			EpgModel model = new EpgModel();
			String timeString = String.format("%2d", i);
			
			if(i < 23)
				model.mName = timeString + ":00" + " - " + (i + 1) + ":00";
			else
				model.mName = timeString + ":00" + " - " + "00:00";
			
			
			if(values != null && values.size() > 1)
			{
				// Scanning starts at the show matched for the previous hour, not at the start of
				// the list.
				for(int j = epgIndex; j < values.size(); j++)
				{
					Log.v("DvrLoop", "epgIndex = " + j);
					
					EpgModel epgModel = mEpgs.get(j);
						
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
						formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
						// mShowTime is epoch seconds and mDuration is a length in seconds, both
						// shown as GMT clock times; a show starting at 13:30 and lasting 5400 s
						// gives 13:30 to 15:00.
						String showStart = formatter.format(new Date(Long.parseLong(epgModel.mShowTime)*1000));
						String showEnd = formatter.format(new Date((Long.parseLong(epgModel.mShowTime)*1000 + Long.parseLong(epgModel.mDuration)*1000)));
						
						Date startDate;
						try {
							// Re-parsing the HH:mm strings puts start, end and hour on one common
							// day, so only the clock times are compared.
							startDate = new SimpleDateFormat("HH:mm").parse(showStart);
							long showStartTime = startDate.getTime();
							
							Date endDate;
							endDate = new SimpleDateFormat("HH:mm").parse(showEnd);
							long showEndTime = endDate.getTime();
							
							Date hourDate;
							hourDate = new SimpleDateFormat("HH:mm").parse(timeString + ":00");
							long curHour = hourDate.getTime();
							
							Log.v("DvrLoop", "showStart = " + showStart + " CurrentHour: " + timeString + ":00" + " ShowEnd: " + showEnd);
							
							// show covers the current hour; an end past midnight wraps below the start
							if(showStartTime <= curHour && (showEndTime > curHour || showEndTime < showStartTime || showStart.equals("23:00")))
							{
								// For hour 14:00 and a show from 13:30 to 15:00, the hour range
								// moves to mStartToEndTime and the show name becomes the row text.
								model.mStartToEndTime = model.mName;
								model.mName = epgModel.mName;
								epgIndex = j;
								Log.v("DvrLoop", "Found show: " + epgModel.mName + " startToEndTime: " + model.mStartToEndTime);
								break;
							}

						} catch (ParseException e) {
							e.printStackTrace();
							break;
						}
				}
			}
			
			
			// The offset is read as a sign, two hour digits and two minute digits. A "+" offset
			// moves the file hour back; a "-" offset moves it forward.
			String timeZonDiff = Globals.g_timezoneDifference;
			//if no timezone difference
			if(timeZonDiff.equals("+0000")){
				model.mFilepath = "channel-" + Globals.g_currentChannel.mID + "_" + currentDate + "_" + String.format("%02d", i) + "-00";
			}else{
				int backHours = 0;
				if(timeZonDiff.substring(0, 1).equals("+"))
				{
					backHours = 0 - Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
				}else{
					backHours = Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
				}
				int backMins = Integer.parseInt(Globals.g_timezoneDifference.substring(3));
				
				// "+0200" at hour 1 gives -1, which becomes hour 23 of the previous day. "-0300"
				// at hour 22 gives 25, which becomes hour 01 of the next day.
				int finalHour = i + backHours;
				
				if(finalHour >= 0 && finalHour < 24)
					model.mFilepath = "channel-" + Globals.g_currentChannel.mID + "_" + currentDate + "_" + String.format("%02d", finalHour) + "-00";
				else{
					try {
						Date curDate = dateFormatter.parse(currentDate);
						
						Calendar cal = Calendar.getInstance();
				        cal.setTime(curDate);
						
				        //if go back to yesterday
						if(i + backHours < 0)
						{
							finalHour = i + backHours + 24;
							cal.add(Calendar.DAY_OF_MONTH, -1);
							Date newDate = cal.getTime();
							String finalDay = dateFormatter.format(newDate);
							
							model.mFilepath = "channel-" + Globals.g_currentChannel.mID + "_" + finalDay + "_" + String.format("%02d", finalHour) + "-00";
							
						}else if(i + backHours < 24){//then the day doesn't change
				
						}else{//if go to tomorrow
							finalHour = i + backHours - 24;
							cal.add(Calendar.DAY_OF_MONTH, 1);
							Date newDate = cal.getTime();
							String finalDay = dateFormatter.format(newDate);
							
							model.mFilepath = "channel-" + Globals.g_currentChannel.mID + "_" + finalDay + "_" + String.format("%02d", finalHour) + "-00";
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			
			array.add(model);
		}

		// The rebuilt rows replace whatever mEpgs held, including the values stored earlier in
		// this call.
		mEpgs = array;
		notifyDataSetChanged();
		
		Log.v("DVRcalc", "Did update mEpgs: " + mEpgs.toString());
	}
}
