/*
 * Starts one download for a URL and polls it every 50 ms on mHandler. While progress is below
 * PLAY_PERCENT, it reports elapsed time, progress and rate to OnDownloadChangeListener. Once
 * progress reaches that level, it hands the download's play URL to OnSingleUrlChangeListener,
 * reports onAfterDownload and stops polling. closeDownload ends a run through isStop and by
 * removing queued ticks; play calls it first, so only one download is active at a time.
 */
package com.cyviria.player.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.cyviria.download.BaseDownload;
import com.cyviria.download.DownloadUtil;

public class SinglePlayer {

	Context mContext;
	private static final long DELAY_TIME = 50;
	/**
	 * Progress at which the URL is handed on; until getProgress() reaches it, the handler polls
	 * every DELAY_TIME ms.
	 */
	private static int PLAY_PERCENT = 30;
	public static final String TAG = "SinglePlayer";
	BaseDownload db;
	boolean isStop = false;
	DownloadUtil downloadUtil;
	private static final int MSG_FLV = 3;
	private static final String GL7029_SDKA = "Full AOSP on Leopard SOC";
	/**
	 * Compared with Build.MODEL; on that model the download's block setting is 1 at start and 5
	 * once the URL is handed on.
	 */
	private static final String RK3028_SDKA = "rk3028sdk";
	
	public SinglePlayer(Context context){
		mContext = context;
		downloadUtil = new DownloadUtil(context);
	}
	
	long startDownload = 0;


	
	/**
	 * db is not cleared, but isStop makes any tick that still runs return at once.
	 */
	public void closeDownload() {
		if (db != null) {
			db.stop();
			db.release();
		}
		
		while (mHandler.hasMessages(MSG_FLV)) {
			mHandler.removeMessages(MSG_FLV);
		}
		isStop = true;
	}
	
	public void playVideo(String path) { // 播放 
		if (onUrlChangeListener != null) {
			onUrlChangeListener.onUrlChange(path);
		}
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FLV:
					if(isStop) {
						return ;
					}
					int p = db.getProgress();
					if (p < PLAY_PERCENT) {
						if (onDownloadChangeListener != null) {
							long currentTime = System.currentTimeMillis();
							int rate=db.getRate();
							// The first value is milliseconds since play(), also for a listener set
							// after it.
							onDownloadChangeListener.onChange(currentTime - startDownload, p,rate);
						}
						

						// Removing queued ticks before reposting keeps a single tick pending.
						while (mHandler.hasMessages(MSG_FLV)) {
							mHandler.removeMessages(MSG_FLV);
						}
						
						mHandler.sendEmptyMessageDelayed(MSG_FLV, DELAY_TIME);
						return;
					} else {
						// No repost here, so polling ends once the URL is handed on; the download
						// keeps running until closeDownload.
						String dbUrl = db.getPlayUrl();
						playVideo(dbUrl);
						if(RK3028_SDKA.equals(Build.MODEL)) {
							db.setBlock(5);
						}
						
						if (onDownloadChangeListener != null) {
							long currentTime = System.currentTimeMillis();
							onDownloadChangeListener.onAfterDownload(currentTime - startDownload);
						}
					}
					break;
			}
		}
	};
	
	public void play(String url, int type) {
				
		// URLs beginning with one fixed host get that host replaced by an entry of ifengArray; the
		// counter rises first, so the first such play uses index 1, then 2, then 0 (3 % 3).
		if(url!=null&&url.indexOf("http://live.3gv.ifeng.com")==0)
		{
			ifengId++;
		    
		    url=url.replace("http://live.3gv.ifeng.com", ifengArray[ifengId%3]);
		}
		
		// Closing comes before the null check, so play(null, type) only stops the current
		// download.
		closeDownload();
		
		if (url == null) {
			return;
		}
		
		db = downloadUtil.createDB(type);
		if(RK3028_SDKA.equals(Build.MODEL)) {
			db.setBlock(1);
		}
		startDownload = System.currentTimeMillis();
		if (onDownloadChangeListener != null) {
			onDownloadChangeListener.onStartDownload();
		}
		
		isStop = false;
		db.start(url);
		mHandler.sendEmptyMessageDelayed(MSG_FLV, DELAY_TIME);
	}
	
	int ifengId=0;
	// 凤凰源的替换地址，每次播放轮流使用
	String [] ifengArray={"http://61.155.167.140","http://61.155.167.141","http://61.155.167.142"};
	
	public interface OnDownloadChangeListener {
		public void onChange(long time, int upPercent, int upRate);
		public void onStartDownload();
		public void onAfterDownload(long time);
	}
	
	OnDownloadChangeListener onDownloadChangeListener;
	
	public void setOnDownloadChangeListener(OnDownloadChangeListener onDownloadChangeListener) {
		this.onDownloadChangeListener = onDownloadChangeListener;
	}
	
	public interface OnSingleUrlChangeListener {
		public void onUrlChange(String url);
	}
	
	OnSingleUrlChangeListener onUrlChangeListener;
	
	public void setOnSingleUrlChangeListener(OnSingleUrlChangeListener onSingleUrlChangeListener) {
		this.onUrlChangeListener = onSingleUrlChangeListener;
	}
	
	public void stop() {
		closeDownload();
	}
}
