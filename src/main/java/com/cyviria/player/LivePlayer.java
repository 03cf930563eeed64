/*
 * Plays video on a SurfaceHolder through one Android MediaPlayer, with the URL to play reported
 * either by a MultiPlayer given a list of PlayUrl or by a SinglePlayer given one URL and a
 * bandwidth. Each reported URL builds a fresh MediaPlayer through play, sets the URL as its data
 * source and prepares it asynchronously, and onPrepared then starts it. Selection results and
 * download progress go on to the LivePlayerHandler, which must be set through
 * setOnLivePlayerHandler before either player starts, because the forwarding calls use it without
 * a null check. addHolder must also run first, since play hands mHolder to the new player.
 */
package com.cyviria.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyviria.multiplay.Results;
import com.cyviria.player.model.PlayUrl;
import com.cyviria.player.ui.MultiPlayer;
import com.cyviria.player.ui.SinglePlayer;
import com.cyviria.ppcore.PPCore;

import java.io.IOException;
import java.util.List;

public class LivePlayer {
	public static String TAG = "MultiPlayer";
	MultiPlayer multiPlayer;
	SinglePlayer singlePlayer;
	SurfaceHolder mHolder;
	MediaPlayer mPlayer = null;
	int waitTime = 100;
	Context mContext;

	public LivePlayer(Context context) {
		mContext = context;
	}

	/**
	 * surfaceCreated calls play, which only creates an idle MediaPlayer bound to the surface;
	 * video appears once a URL change sets a data source.
	 */
	public void addHolder(SurfaceHolder holder) {
		mHolder = holder;
		mHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.v("Surface", "format=" + format + " width=" + width
						+ " height=" + height);
			}

			public void surfaceCreated(SurfaceHolder holder) {
				Log.v("Surface", "Create");

				play();
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.v("Surface", "Destory");
			}
		});

		PPCore.setLog(false);

	}

	/**
	 * stop runs first so the previous MediaPlayer is reset and released before the field is
	 * replaced; the new player has no data source, so the caller must set one and prepare it.
	 */
	public void play() {
		Log.i("main", "create MediaPlayer");
		stop();
		mPlayer = new MediaPlayer();

		mPlayer.setDisplay(mHolder);

		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer player, int width,
					int height) {
				Log.v("Player", "Size=" + width + "x" + height);
			}
		});

		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				Log.v("Player", "Precent=" + percent);
			}
		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				Log.v("Player", "Complete");
			}
		});

		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer player, int what, int extra) {

				Log.v("Player", "Info=" + what + ":" + extra);
				PPCore.DbgMsg("Info=" + what + ":" + extra);
				return false;
			}
		});

		// Uses the mPlayer field rather than the callback argument, so it starts whichever player
		// the field holds when preparation finishes.
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				Log.v("Player", "Prepared");
				mPlayer.start();
			}
		});

		// Returning false tells MediaPlayer the error was not handled, so its completion listener
		// is called next.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int what, int extra) {
				Log.v("Player", "Error=" + what + ":" + extra);
				return false;
			}
		});
	}

	LivePlayerHandler playerHandler;
	
	public void setOnLivePlayerHandler(LivePlayerHandler handler){
		playerHandler=handler;
	}
	
	public interface LivePlayerHandler {
		void afterSignlePlayer();
		void startSignlePlayer();
		void changeSignlePlayer(long time,int per,int speed);
		void setMultiPlayer(Results results,boolean isPlay);
	}
	
	/**
	 * A null or empty list returns early, and the player already running is left untouched. A
	 * stopped MultiPlayer is dropped and each start builds a new one.
	 */
	public void startMultiPlayer(List<PlayUrl> urls) {

		if (urls == null || urls.isEmpty())
			return;

		Log.i("main",
				"LivePlayer:" + urls.get(0).getUrl() + "   "
						+ urls.get(0).getType());
		stopMultiPlayer();

		if (multiPlayer == null) {
			multiPlayer = new MultiPlayer(mContext);
		}
		multiPlayer.play(urls);

		multiPlayer.setOnUrlChangeListener(new MultiPlayer.OnUrlChangeListener() {

			@Override
			public void onUrlChange(String url) {
				// Every switch discards the current MediaPlayer and builds a new one; an exception
				// leaves that new player idle, with only a stack trace printed.
				try {
					Log.i("main", "创建原生播放器");
					LivePlayer.this.play();

					mPlayer.setDataSource(url);
					mPlayer.prepareAsync();// 准备异步播放

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		multiPlayer.setOnResultChangeListener(new MultiPlayer.OnResultChangeListener() {

			@Override
			public void result(Results results, boolean isPlay) {
				// playerHandler is used directly, so it must be set before results arrive.
				playerHandler.setMultiPlayer(results, isPlay);
			}
		});
	}

	public void startSimglePlayer(String url, int bandWidth) {

		if (url == null)
			return;
		// Unlike stopMultiPlayer, this keeps the SinglePlayer object, so the same instance is
		// reused and given fresh listeners.
		stopSinglePlayer();
		if (singlePlayer == null) {
			singlePlayer = new SinglePlayer(mContext);
		}

		// Listeners are attached before play, so they are in place when the download starts.
		singlePlayer.setOnDownloadChangeListener(new SinglePlayer.OnDownloadChangeListener() {

			@Override
			public void onAfterDownload(long time) {
				playerHandler.afterSignlePlayer();
			}

			@Override
			public void onChange(long time, int per, int speed) {

				Log.i("main", "time:" + time + "  per:" + per + "  speed:"
						+ speed);
				playerHandler.changeSignlePlayer(time, per, speed);

			}

			@Override
			public void onStartDownload() {
				playerHandler.startSignlePlayer();
			}

		});
		singlePlayer.setOnSingleUrlChangeListener(new SinglePlayer.OnSingleUrlChangeListener() {

			@Override
			public void onUrlChange(String url) {

				try {
					LivePlayer.this.play();

					mPlayer.setDataSource(url);
					mPlayer.prepareAsync();// 准备异步播放

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		singlePlayer.play(url, bandWidth);
	}

	/**
	 * Nulling the field makes repeated calls harmless and lets play create a new player.
	 */
	public void stop() {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void stopMultiPlayer() {
		if (multiPlayer != null) {
			multiPlayer.stop();
			multiPlayer = null;
		}
	}

	public void stopSinglePlayer() {
		if (singlePlayer != null) {
			singlePlayer.stop();
		}
	}
}
