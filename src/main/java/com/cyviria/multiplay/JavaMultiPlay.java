/*
 * Connects Java to two native libraries that take URLs added by index, settings and playback
 * commands, and report back a URL to play and a selection result. A single instance is created
 * lazily and runs the native init on construction, after the static block has loaded both
 * libraries. Reports arrive on two private static methods called through JNI, which pass them to
 * listeners held in static fields, so each kind has one listener for the whole process.
 */
package com.cyviria.multiplay;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaMultiPlay {
	static {
		System.loadLibrary("ts_encoder");
		System.loadLibrary("multi_play");
	}

	private JavaMultiPlay() {
		init();
	}

	private native void init();

	private native void delete();

	public native void Click();

	public native void SetConfig(String config);

	public native boolean AddUrl(String url, int type, int index);

	public native void Start();

	private native void RegisterCallback(boolean bInit);

	private native void RegisterOnResult(boolean bReg);

	/**
	 * The public wrappers pass true to the private natives to register and false to unregister.
	 */
	public void RegisterCallback() {
		RegisterCallback(true);
	}

	public void RegisterOnResult() {
		RegisterOnResult(true);
	}

	public void UnRegisterCallback() {
		RegisterCallback(false);
	}

	public void UnRegisterOnResult() {
		RegisterOnResult(false);
	}

	public native void Stop();

	public native boolean IsPreStop();

	public native void StopPre();

	public native void Play();

	public native boolean RePlay();

	public native boolean SetReSelection();

	public native boolean StopReSelection();

	public native boolean IsReSelectionFinish();

	public native void SetParams(int maxMagnification, int minMagnification,
			int morePer, int backPer, int curBufPer, int chageBufBandwidth,
			int changeWaitTime, int bufTime);

	public native int GetCurBufPer();

	public native int GetCurRate();

	public native String GetResult();

	public native String GetPreResult();

	private static OnMultiPlayChangeListener onMutiPlayChangeListener;// 切换码率回调接口

	public	interface OnMultiPlayChangeListener {
		void play(String url);

	}

	/**
	 * Passing null leaves onJniCallback only logging the URL.
	 */
	public void setOnMutiPlayChangeListener(
			OnMultiPlayChangeListener onMutiPlayChangeListener) {
		JavaMultiPlay.onMutiPlayChangeListener = onMutiPlayChangeListener;
	}

	private static void onJniCallback(String url) {
		Log.d("MultiPlay", "java onJniCallback url : " + url);
		if (onMutiPlayChangeListener != null) {
			onMutiPlayChangeListener.play(url);
		}
	}

	private static OnMultiPlayResultChangeListener onMultiPlayResultChangeListener;// 选择结果回调接口

	public	interface OnMultiPlayResultChangeListener {
		void result(Results results, boolean result);
	}

	public void setOnMultiPlayResultChangeListener(
			OnMultiPlayResultChangeListener onMultiPlayResultChangeListener) {
		JavaMultiPlay.onMultiPlayResultChangeListener = onMultiPlayResultChangeListener;
	}

	/**
	 * A null or empty string reaches the listener as null, and nothing is parsed when no listener
	 * is set. A JSONException stops the loop, but the listener still gets the entries added so
	 * far: for example, three elements where the second lacks Percent give a Results holding only
	 * the first.
	 */
	private static void onJniOnResult(String json, boolean play) {

		Log.e("MultiPlay", "" + json);
		Log.e("MultiPlay", "isPlaying:" + play);
		if (onMultiPlayResultChangeListener != null) {
			Results r = null;
			if (json != null && !json.equals("")) {
				r = new Results();
				r.setPlaying(play);
				try {
					JSONObject object = new JSONObject(json);
					JSONArray array = object.getJSONArray("TsList");
					int size = array.length();
					for (int i = 0; i < size; i++) {

						JSONObject obj = array.getJSONObject(i);
						int sel = obj.getInt("Selected");
						int index = obj.getInt("Id");
						int per = obj.getInt("Percent");
						int time = obj.getInt("Time");
						Result result = new Result();
						result.setIndex(index);
						result.setPercent(per);
						result.setSelected(sel);
						result.setTime(time);
						r.addResult(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			onMultiPlayResultChangeListener.result(r, play);
		}
	}

	private static JavaMultiPlay instance = null;

	/**
	 * Locking on the class makes the null check and the creation one step, so concurrent first
	 * calls still run init once.
	 */
	public static JavaMultiPlay getInstance() {
		synchronized (JavaMultiPlay.class) {
			if (instance == null) {
				instance = new JavaMultiPlay();
			}
			return instance;
		}
	}

	public static void loadLib() {

	}
}
