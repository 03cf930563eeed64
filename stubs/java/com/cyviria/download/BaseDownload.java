// Stand-in for the P2P download engine behind com.cyviria.download (not available): BaseDownload
// really fetches the stream over HTTP into a local file, on its own thread, and reports from what it fetched.
package com.cyviria.download;

import com.cyviria.ppcore.PPCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches a plain stream (one HTTP resource) into a local file, whose path is the play address once
 * prepare() holds. Each start or seek begins a fetch with a file of its own. Progress is the percent
 * of the block (setBlock, in BLOCK_UNIT bytes, 4 unless set) that the fetch has reached, 100 once the
 * stream has ended. A WAV header tells the durations and lets a seek go on at the byte of that second
 * (Range); without one, durations are 0 and a seek fetches from the start. M3U8Download does HLS.
 */
public class BaseDownload {
	static final int BLOCK_UNIT = 16 * 1024;
	File mDir = new File(System.getProperty("java.io.tmpdir"));
	String mSuffix;
	String mUrl;
	int mBlock = 4;
	volatile Fetch mFetch = new Fetch(0);
	final List<File> mFiles = new ArrayList<File>();
	long mDoneBytes, mDoneTime;	// of the fetches before this one, for getRate2()
	volatile long mLength = -1;	// the whole stream in bytes, once a reply tells it
	volatile int mTotalMs;		// the whole stream in ms, once the data tells it
	byte[] mHeader;				// a WAV's header up to its data, its frame size and byte rate
	int mAlign;
	volatile int mByteRate;

	BaseDownload(String suffix) {
		mSuffix = suffix;
	}

	public void start(String url) {
		mUrl = url;
		begin(0);
	}

	public void seek(int seconds) {
		begin(seconds);
	}

	void begin(int seconds) {
		stop();
		mDoneBytes += mFetch.mBytes;
		mDoneTime += mFetch.elapsed();
		mFetch = new Fetch(seconds);
		mFetch.start();
	}

	public void stop() {
		mFetch.cancel();
	}

	public void release() {
		stop();
		synchronized (mFiles) {
			for (File file : mFiles) {
				file.delete();
			}
			mFiles.clear();
		}
	}

	/** Removes the files of earlier fetches (before a seek); the current one stays. */
	public void cleanUp() {
		synchronized (mFiles) {
			for (Iterator<File> it = mFiles.iterator(); it.hasNext();) {
				File file = it.next();
				if (file != mFetch.mFile) {
					file.delete();
					it.remove();
				}
			}
		}
	}

	public boolean prepare() {
		return mFetch.mBytes > 0;
	}

	public String getPlayUrl() {
		return mFetch.mFile.getPath();
	}

	public boolean isEof() {
		return mFetch.mEof;
	}

	public boolean isFinish() {
		return mFetch.mFinish;
	}

	public int getProgress() {
		Fetch f = mFetch;
		return f.mEof ? 100 : (int) Math.min(100, f.mBytes * 100 / ((long) mBlock * BLOCK_UNIT));
	}

	/** How far into the whole stream the fetched data reaches, in percent. */
	public int getProgress2() {
		Fetch f = mFetch;
		if (f.mEof) {
			return 100;
		}
		if (mTotalMs > 0) {
			return (int) ((f.mStartMs + f.mMs) * 100 / mTotalMs);
		}
		return mLength > 0 ? (int) ((f.mFrom + f.mBytes) * 100 / mLength) : 0;
	}

	/** Bytes per second of the current fetch. */
	public int getRate() {
		Fetch f = mFetch;
		return (int) (f.mBytes * 1000 / Math.max(1, f.elapsed()));
	}

	/** Bytes per second over all fetches since start. */
	public int getRate2() {
		Fetch f = mFetch;
		return (int) ((mDoneBytes + f.mBytes) * 1000 / Math.max(1, mDoneTime + f.elapsed()));
	}

	/** Milliseconds of media in the local file. */
	public int getDuration() {
		return (int) mFetch.mMs;
	}

	/** Milliseconds of the whole stream, 0 while unknown. */
	public int getDuration2() {
		return mTotalMs;
	}

	public void setBlock(int block) {
		mBlock = block;
	}

	void fetch(Fetch f) throws IOException {
		if (f.mSec > 0 && mByteRate > 0) {
			f.mFrom = mHeader.length + (long) f.mSec * mByteRate / mAlign * mAlign;
			f.mStartMs = f.mSec * 1000L;
			f.write(mHeader, mHeader.length);
		}
		InputStream in = f.open(mUrl, f.mFrom);
		String range = f.mConn.getHeaderField("Content-Range");
		mLength = range != null ? Long.parseLong(range.substring(range.indexOf('/') + 1)) : f.mConn.getContentLengthLong();
		if (f.mConn.getResponseCode() == 200) {
			in.skipNBytes(f.mFrom);
		}
		if (f.mFrom == 0) {
			byte[] head = in.readNBytes(4096);
			wav(head);
			f.write(head, head.length);
		}
		f.copy(in);
	}

	void wav(byte[] h) {
		ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
		if (h.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {	// "RIFF", "WAVE"
			return;
		}
		int rate = 0, align = 1;
		for (int p = 12; p + 8 <= h.length; p += 8 + (b.getInt(p + 4) + 1 & ~1)) {
			if (b.getInt(p) == 0x20746d66) {	// "fmt "
				rate = b.getInt(p + 16);
				align = b.getShort(p + 20);
			} else if (b.getInt(p) == 0x61746164 && rate > 0) {	// "data"
				mHeader = Arrays.copyOf(h, p + 8);
				mAlign = align;
				mTotalMs = (int) ((b.getInt(p + 4) & 0xffffffffL) * 1000 / rate);
				mByteRate = rate;
				return;
			}
		}
	}

	class Fetch extends Thread {
		final int mSec;
		volatile long mT0, mT1, mFrom, mBytes, mStartMs, mMs;
		volatile boolean mEof, mFinish, mCancel;
		volatile HttpURLConnection mConn;
		File mFile;
		OutputStream mOut;

		Fetch(int seconds) {
			super("BaseDownload");
			mSec = seconds;
		}

		public void run() {
			mT0 = System.currentTimeMillis();
			try {
				fetch(this);
				mEof = true;
			} catch (IOException e) {
				PPCore.DbgMsg("download " + mUrl + ": " + e);
			} finally {
				try {
					if (mOut != null) {
						mOut.close();
					}
				} catch (IOException e) {
					PPCore.DbgMsg("close: " + e);
				}
				mT1 = System.currentTimeMillis();
				mFinish = true;
			}
		}

		long elapsed() {
			return mT0 == 0 ? 0 : (mT1 > 0 ? mT1 : System.currentTimeMillis()) - mT0;
		}

		void cancel() {
			mCancel = true;
			interrupt();
			if (mConn != null) {
				mConn.disconnect();
			}
		}

		InputStream open(String url, long from) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (from > 0) {
				c.setRequestProperty("Range", "bytes=" + from + "-");
			}
			mConn = c;
			if (mCancel || c.getResponseCode() / 100 != 2) {
				throw new IOException(mCancel ? "stopped" : "HTTP " + c.getResponseCode() + " " + url);
			}
			return c.getInputStream();
		}

		void write(byte[] b, int n) throws IOException {
			synchronized (mFiles) {
				if (mCancel) {
					throw new IOException("stopped");
				}
				if (mOut == null) {
					String path = new URL(mUrl).getPath();
					int dot = path.lastIndexOf('.');
					mFile = File.createTempFile("download", mSuffix != null ? mSuffix
							: dot > path.lastIndexOf('/') ? path.substring(dot) : ".av", mDir);
					mFiles.add(mFile);
					mOut = new FileOutputStream(mFile);
				}
			}
			mOut.write(b, 0, n);
			mBytes += n;
			if (mByteRate > 0) {
				mMs = (mBytes - mHeader.length) * 1000 / mByteRate;
			}
		}

		void copy(InputStream in) throws IOException {
			byte[] b = new byte[16384];
			for (int n; (n = in.read(b)) > 0;) {
				write(b, n);
			}
			in.close();
		}
	}
}
