// Stand-in for the engine's DownloadUtil (not available): makes the download of a live stream's type,
// keeping its files in the context's cache dir.
package com.cyviria.download;

import android.content.Context;

import com.cyviria.player.VodPlayer;

public class DownloadUtil {
	Context mContext;

	public DownloadUtil(Context context) {
		mContext = context;
	}

	public BaseDownload createDB(int type) {
		BaseDownload d;
		switch (type) {
		case VodPlayer.TYPE_TS:
			d = new TsDownload();
			break;
		case VodPlayer.TYPE_M3U8:
			d = new M3U8Download();
			break;
		case VodPlayer.TYPE_FLV:
			d = new FlvDownload();
			break;
		case VodPlayer.TYPE_FY:
			d = new FyDownload();
			break;
		default:
			d = new AvDownload();
		}
		d.mDir = mContext.getCacheDir();
		return d;
	}
}
