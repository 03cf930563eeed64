// Stand-in for PPCore of the P2P engine (not available): its log switch and its debug messages.
package com.cyviria.ppcore;

import android.util.Log;

public class PPCore {
	static boolean mLog = true;

	public static void setLog(boolean log) {
		mLog = log;
	}

	public static void DbgMsg(String msg) {
		if (mLog) {
			Log.d("PPCore", msg);
		}
	}
}
