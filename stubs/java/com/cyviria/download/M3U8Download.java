// Stand-in for the engine's HLS download (not available): fetches the playlist, then its segments in
// order into one local file; the #EXTINF durations tell the durations and the segment a seek goes on at.
package com.cyviria.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class M3U8Download extends BaseDownload {
	volatile List<String> mSegs = new ArrayList<String>();
	volatile List<Integer> mSegMs;
	volatile boolean mEnd;	// #EXT-X-ENDLIST seen; without it the playlist is live and reloaded
	String mList;			// the media playlist's address

	public M3U8Download() {
		super(".ts");
	}

	@Override
	void fetch(Fetch f) throws IOException {
		if (mSegs.isEmpty()) {
			load(f, mUrl);
		}
		int i = 0;
		while (i < mSegs.size() - 1 && f.mStartMs + mSegMs.get(i) <= f.mSec * 1000L) {
			f.mStartMs += mSegMs.get(i++);
		}
		for (;;) {
			List<String> segs = mSegs;
			List<Integer> ms = mSegMs;
			for (; i < segs.size(); i++) {
				f.copy(f.open(segs.get(i), 0));
				f.mMs += ms.get(i);
			}
			if (mEnd) {
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new IOException("stopped");
			}
			load(f, mList);
			i = mSegs.indexOf(i > 0 ? segs.get(i - 1) : null) + 1;
		}
	}

	void load(Fetch f, String url) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(f.open(url, 0), "UTF-8"));
		List<String> segs = new ArrayList<String>();
		List<Integer> ms = new ArrayList<Integer>();
		int dur = 0, total = 0;
		boolean end = false, master = false;
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				dur = Math.round(Float.parseFloat(line.substring(8).split(",")[0]) * 1000);
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				end = true;
			} else if (line.startsWith("#EXT-X-STREAM-INF")) {
				master = true;
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				String u = new URL(new URL(url), line).toString();
				if (master) {	// a master playlist: its first variant
					r.close();
					load(f, u);
					return;
				}
				segs.add(u);
				ms.add(dur);
				total += dur;
			}
		}
		r.close();
		if (!segs.isEmpty() && new URL(segs.get(0)).getPath().endsWith(".aac")) {
			mSuffix = ".aac";
		}
		mList = url;
		mEnd = end;
		mTotalMs = total;
		mSegMs = ms;
		mSegs = segs;
	}
}
