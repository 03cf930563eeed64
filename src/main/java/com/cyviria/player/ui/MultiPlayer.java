/*
 * Drives the JavaMultiPlay singleton, which chooses one playable URL from a list of sources, and
 * passes its choices on to the app. The constructor sets its parameters, registers its callbacks
 * and starts a timer that calls Click every 10 ms. play or preloadChannel then load sources, and
 * chosen URLs and result updates come back through mHandler to the thread that created
 * MultiPlayer. After stop() the timer is cancelled, so this instance no longer calls Click.
 */
package com.cyviria.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyviria.multiplay.JavaMultiPlay;
import com.cyviria.multiplay.Results;
import com.cyviria.player.model.PlayUrl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiPlayer {

	Context mContext;
	public static final String TAG = "MultiPlayer";
	private final int MSG_VOD = 2;
	private final int MSG_RESULT = 3;
	private Timer timer;
	public MultiPlayer(Context context){
		mContext = context;
		
		JavaMultiPlay.getInstance().SetParams(1000, 10, 1000, 10, 1000, 5, 30, 4000);
		JavaMultiPlay.getInstance().RegisterCallback();
		JavaMultiPlay.getInstance().RegisterOnResult();

		JavaMultiPlay.getInstance().setOnMutiPlayChangeListener(new JavaMultiPlay.OnMultiPlayChangeListener() {
			
			@Override
			public void play(String url) {
				// Whatever thread JavaMultiPlay calls from, the URL is handed to mHandler so the
				// listener runs on the creating thread.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_VOD, url));
			}
		});
		
		JavaMultiPlay.getInstance().setOnMultiPlayResultChangeListener(new JavaMultiPlay.OnMultiPlayResultChangeListener() {
			
			@Override
			public void result(Results results, boolean isOnline) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT, results));
			}
		});
		
		// Calls Click every 10 ms, starting at once, on the timer's own thread, until stop().
		timer = new Timer("click");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				JavaMultiPlay.getInstance().Click();
			}
		}, 0, 10);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_VOD:
					playVideo((String) msg.obj);
					break;
				case MSG_RESULT:
					if(onResultChangeListener != null) {
						Log.i(TAG, "onResultChangeListener");
						Results result = (Results)msg.obj;
						// The flag passed on is result.isPlaying(); the isOnline value
						// JavaMultiPlay gave is not forwarded.
						onResultChangeListener.result(result,result.isPlaying());
					}
					break;
			}
		}
	};
	
	private void playVideo(String url) { // 通知播放地址
		// Each chosen URL first stops reselection, then reaches onUrlChangeListener; with no
		// listener set the URL is dropped.
		stopReSelectSource();
		if (onUrlChangeListener != null) {
			onUrlChangeListener.onUrlChange(url);
		}
	}
	
	private void stopReSelectSource(){
		JavaMultiPlay.getInstance().StopReSelection();
	}
	
	public void play(List<PlayUrl> list) {
		stopReSelectSource();
		// A null list returns after stopping reselection, leaving the sources loaded before.
		if (list == null) {
			Log.e(TAG, "multiplayer get null url list");
			return ;
		}
		
		// Sources are cleared with Stop, then re-added with their list position as index; an empty
		// list still calls Start and Play.
		JavaMultiPlay.getInstance().Stop();
		for (int i = 0; i < list.size(); i++) {
			JavaMultiPlay.getInstance().AddUrl(list.get(i).getUrl(), list.get(i).getType(), i);
		}
		JavaMultiPlay.getInstance().Start();
		JavaMultiPlay.getInstance().Play();
	}
	
	public void preloadChannel(List<PlayUrl> list) {
		if (list == null) {
			Log.e("myLog", "multiplayer get null url list");
			return ;
		}
		
		// Loads sources like play but clears them with StopPre and skips Play; preloadedPlay
		// issues it later.
		JavaMultiPlay.getInstance().StopPre();
		for (int i = 0; i < list.size(); i++) {
			JavaMultiPlay.getInstance().AddUrl(list.get(i).getUrl(), list.get(i).getType(), i);
		}
		JavaMultiPlay.getInstance().Start();
	}
	
	public void preloadedPlay() {
		JavaMultiPlay.getInstance().Play();
	}
	
	public interface OnUrlChangeListener {
		public void onUrlChange(String url);
	}

	OnUrlChangeListener onUrlChangeListener;

	public void setOnUrlChangeListener(OnUrlChangeListener onUrlChangeListener) {
		this.onUrlChangeListener = onUrlChangeListener;
	}
	
	public interface OnResultChangeListener {
		public void result(Results results, boolean isOnline);
	}

	OnResultChangeListener onResultChangeListener;

	public void setOnResultChangeListener(OnResultChangeListener onResultChangeListener) {
		this.onResultChangeListener = onResultChangeListener;
	}
	
	public void stop(){
		stopReSelectSource();
		JavaMultiPlay.getInstance().Stop();
		timer.cancel();
	}
}
