/*
 * Plays on-demand video by first running a download object that fetches the stream, then giving
 * its play URL to an Android MediaPlayer. startPlayer picks a BaseDownload subclass, starts it and
 * posts message 0 to mHandler. That handler reposts itself every waitTime ms, reports progress to
 * onVodPlayeListener and waits for the download's prepare(); once progress reaches 100 it creates
 * the player through playVideo. MediaPlayer callbacks go to the same listener, which is called
 * without a null check, so it must be set before startPlayer. addHolder supplies the display and
 * releases everything when the surface goes away.
 */
package com.cyviria.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyviria.download.AvDownload;
import com.cyviria.download.BaseDownload;
import com.cyviria.download.FlvDownload;
import com.cyviria.download.FyDownload;
import com.cyviria.download.M3U8Download;
import com.cyviria.download.RfpDownload;
import com.cyviria.download.TsDownload;
import com.cyviria.ppcore.PPCore;

@SuppressLint("HandlerLeak") public class VodPlayer implements MediaPlayer.OnBufferingUpdateListener, 
MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
	private static String TAG = "vodPlayer";
	Context mContext;
	SurfaceHolder mHolder;
	String playUrl;
	MediaPlayer mPlayer = null;
	/**
	 * Download feeding playback; getDuration, getCurPosition and seekTo return defaults or do
	 * nothing while it is null.
	 */
	BaseDownload mDownload;
    BaseDownload mDownloadOld;
	/**
	 * Set just before the handler calls playVideo and cleared by close2 and startPlayer; pause and
	 * start act only while it is set, so they do nothing during buffering.
	 */
	boolean mPlaying = false;
	/**
	 * False until the current download's prepare() returns true; startPlayer and seekTo clear it
	 * so the handler waits for prepare() again.
	 */
	boolean mReady = false;

	/**
	 * Sent with every onBuffering call: startPlayer sets 0, seekTo 2, and the handler 1 when it
	 * starts the player.
	 */
	int bufferCategory = 0;// 0: 1:loading 2:seekLoading
	/**
	 * Poll interval of mHandler in ms; removeHandler raises it to 1000 once playback starts, and
	 * startPlayer does not set it back.
	 */
	int waitTime = 100;
	/**
	 * Values for the type argument of startPlayer; with isRfp false, any other value makes
	 * startPlayer return before a new download is made.
	 */
	public static final int TYPE_AV = 4;
	public static final int TYPE_TS = 5;
	public static final int TYPE_M3U8 = 8;
	public static final int TYPE_FLV = 9;
	public static final int TYPE_FY = 10;

	public VodPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Builds a new MediaPlayer on each call; preparation is asynchronous and onPrepared starts
	 * playback. An exception during setup is logged and reported as onError.
	 */
	private void playVideo(String url) { // 播放Vod
		try {
			Log.i(TAG, "创建播放器");

			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(url);
			mPlayer.setDisplay(mHolder);
			mPlayer.prepareAsync();

			// 绑定OnBufferingUpdateListener
			mPlayer.setOnBufferingUpdateListener(this);

			// 绑定OnCompletionListener
			mPlayer.setOnCompletionListener(this);

			// 绑定onPrepareListener
			mPlayer.setOnPreparedListener(this);

			// 绑定VideoSizeChangedListener
			mPlayer.setOnVideoSizeChangedListener(this);

			// 绑定OnInfoListener
			mPlayer.setOnInfoListener(this);

			// 绑定OnErrorListener
			mPlayer.setOnErrorListener(this);

		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
			vodPlayHandler.onError();
		}
	}

	@SuppressWarnings("deprecation")
	public void addHolder(SurfaceHolder holder) {
		mHolder = holder;
		// Only surface destruction acts, releasing the current download, the player and the old
		// download; PPCore logging is switched off on every call.
		mHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.v("Surface", "format=" + format + " width=" + width
						+ " height=" + height);
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.v("Surface", "Create");

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.v("Surface", "Destory");
				// The display is gone, so the downloads and the player are released.
				close();
				close2();
				closeOld();
			}
		});
		// 关闭PPCore日志
		PPCore.setLog(false);


	}

	/**
	 * The handler keeps running only by reposting itself, so removing the queued message 0 ends
	 * the polling loop.
	 */
	public void close() { // 关闭下载
		if (mDownload != null) {
			mDownload.release();
			mDownload = null;
			Log.v("Download", "Close");
		}
		if (mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		}
	}

	/**
	 * Downloads are left untouched, so the handler can later start a new player from the same
	 * download.
	 */
	public void close2() { // 关闭Vod播放资源
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			Log.v("Player", "Close");
		}
		mPlaying = false;
	}

	public void closeOld() { // 关闭下载
		if (mDownloadOld != null) {
			mDownloadOld.release();
			mDownloadOld = null;
		}
	}

	public int getCurPosition() {
		int result = 0;
		if (mDownload != null && mPlayer != null) {
			result = mPlayer.getCurrentPosition();
		}
		return result;
	}

	public int getDuration() {
		if (mDownload != null) {
			return mDownload.getDuration2();
		} else {
			return 0;
		}

	}

	public boolean isPlaying() { // 是否正在播放Vod
		return mPlaying;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) { // 播放
																	// 如果视频文件是网络视频时会调用onBufferingUpdate函数显示当前视频的缓冲百分比
		Log.v(TAG, "Precent=" + percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) { // 播放结束
		Log.v(TAG, "Complete");
		vodPlayHandler.onCompletion();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) { // 播放失败
		Log.e(TAG, "Error=" + what + ":" + extra);
		vodPlayHandler.onError();
		// Returning false tells MediaPlayer the error was not handled, so it also calls
		// onCompletion and the listener gets onError followed by onCompletion.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) { // 播放信息
		Log.v(TAG, "Info=" + what + ":" + extra);
		vodPlayHandler.onInfo(what, extra);
		
		PPCore.DbgMsg("Info=" + what + ":" + extra);
		
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) { // 准备完毕
		Log.v(TAG, "Prepared");
		// Playback begins here as soon as preparation ends; nothing else calls start after
		// playVideo.
		mPlayer.start();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { // 画面
																			// Size
																			// 确定
		Log.v(TAG, "Size=" + width + "x" + height);
	}

	public void pause() {
		if (mPlayer != null && mPlaying) {
			mPlayer.pause();
			Log.v("Player", "Pause");
		}
	}

	/**
	 * Restarts polling at one tick per second, removing the queued tick first so only one stays
	 * queued.
	 */
	public void removeHandler() {
		if (mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		}
		waitTime = 1000;
		mHandler.sendEmptyMessageDelayed(0, waitTime);

	}

	/**
	 * The download seeks in whole seconds, so 65,500 ms becomes seek(65). Clearing mReady makes
	 * the next tick wait for prepare(), release the running player, and start a new one once
	 * progress reaches 100 again.
	 */
	public void seekTo(int msec) {
		if (mDownload != null) {
			bufferCategory = 2;
			mDownload.seek(msec / 1000);
			mReady = false;
			mHandler.sendEmptyMessageDelayed(0, waitTime);
			Log.i("yy", "seek ------" + msec);
		}
	}

	public void setOnVodPlayeHandler(onVodPlayeListener handler) {
		vodPlayHandler = handler;
	}

	public void start() { // 开始/恢复播放
		if (mPlayer != null && mPlaying) {
			mPlayer.start();
		}
	}

	public void startPlayer(boolean isRfp, int type, String url) {
		playUrl = url;
		Log.i("main", "Vod Play Url:" + playUrl);
		stop();
        // The stopped download is kept, not released, until the new one starts playback; one kept
        // from a start before, which never got that far, is released now.
        closeOld();
        mDownloadOld = mDownload;
		mReady = false;
		mPlaying = false;	
		bufferCategory = 0;

		BaseDownload d = null;
		// RfpDownload wins over type; otherwise type picks the class, and an unknown type returns
		// before mDownload is replaced.
		if (isRfp) {
			d = new RfpDownload();
		} else {
			switch (type) {
			case TYPE_AV:
				d = new AvDownload();
				break;
			case TYPE_TS:
				d = new TsDownload();
				break;
			case TYPE_M3U8:
				d = new M3U8Download();
				break;
			case TYPE_FLV:
				d = new FlvDownload();
				break;
            case TYPE_FY:
                d = new FyDownload();
                break;
			default:
				return;
			}
		}
		mDownload = d;

		// With a null URL the new download is created but never started and no tick is posted.
		if (playUrl == null) {
			return;
        }

		mDownload.start(playUrl);
		mHandler.sendEmptyMessageDelayed(0, waitTime);
	}

	public void stop() { // 停止接收
		if (mDownload != null) {
			mDownload.stop();
			Log.v("Download", "Stop");
		}
	}

	/**
	 * Runs on the thread that created VodPlayer. Each tick reposts itself first, so every return
	 * path below still leaves the next tick queued, even while mDownload is null.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			mHandler.sendEmptyMessageDelayed(0, waitTime);
			int p;
			int d;
			if (mDownload != null) {
				mDownload.isEof();
				mDownload.isFinish();
				p = mDownload.getProgress();
				int rate = mDownload.getRate();
				d = mDownload.getDuration();
				int p2 = mDownload.getProgress2();
				int rate2 = mDownload.getRate2();
				Log.i("other", "p=" + p + "  p2=" + p2 + "  d=" + d + "  r=" + rate/1024 + "  r2=" + rate2/1024 + "  " + bufferCategory);

				vodPlayHandler.onBuffering(p, rate, bufferCategory);
			} else {
				return;
			}
			// After a start or a seek nothing more happens until prepare() succeeds; then a
			// running player is released so a fresh one plays from the download's new position.
			if (!mReady) {
				if (!mDownload.prepare()) {
					return;
				}

				String url = mDownload.getPlayUrl();
				Log.v("Download", "Url=" + url);

				mReady = true;
				if (mPlayer != null && mPlaying) {
					close2();
				}
			}
			if (mPlaying) {
				int l = mPlayer.getCurrentPosition();
				Log.i("other", "仅剩资源：" + (d - l) + "  " + l);
			} else if (p >= 100 ) {
				vodPlayHandler.afterBuffer();
				mDownload.cleanUp();
				String playUrl = mDownload.getPlayUrl();
				Log.v("Download", "Url=" + playUrl);

				close2();
				closeOld();
				try {
					bufferCategory = 1;
					mPlaying = true;
					playVideo(playUrl);
					removeHandler();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	};
	
	/**
	 * onBuffering is called on every tick with the download's getProgress, getRate and the current
	 * bufferCategory.
	 */
	public interface onVodPlayeListener {
		void onInfo(int what, int extra);
		void onCompletion();
		void onBuffering(int process, int rate, int bufferCategory);
		void afterBuffer();
		void onError();
	}
	
	onVodPlayeListener vodPlayHandler;
}
