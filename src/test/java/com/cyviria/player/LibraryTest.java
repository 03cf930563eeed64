package com.cyviria.player;

import static com.cyviria.example.LibraryExample.*;
import static org.junit.Assert.*;

import android.view.SurfaceHolder;

import com.cyviria.download.*;
import com.cyviria.multiplay.Result;
import com.cyviria.multiplay.Results;
import com.cyviria.player.model.PlayUrl;
import com.cyviria.player.ui.SinglePlayer;
import com.cyviria.ppcore.UrlTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library's live single- and multi-source players, its VOD player and UrlTest, through its own classes on the backend stand-in's streams, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
	@Before
	public void setUp() {
		host();
	}

	@Test
	public void liveSingleSourceHandsTheDownloadedFileToMediaPlayer() throws Exception {
		LivePlayer lp = livePlayer();
		assertTrue(liveSingle(lp, url("/live/1/index.m3u8"), VodPlayer.TYPE_M3U8, 10000));
		assertEquals("startSignlePlayer", log.get(1));
		assertTrue(log.get(2).startsWith("changeSignlePlayer per="));
		File f = new File(played.get(0));
		assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), f.getParentFile());
		assertTrue(f.length() >= 64 * 1024 * 30 / 100);
		host();
		assertFalse(liveSingle(lp, url("/live/99/index.m3u8"), VodPlayer.TYPE_M3U8, 1000));
		assertEquals(Arrays.asList("startSignlePlayer", "changeSignlePlayer per=0 speed=0B/s"), log.subList(1, 3).stream().map(s -> s.replaceAll(" after.*", "")).toList());
		assertTrue(played.isEmpty());
		lp.stopSinglePlayer();
	}

	@Test
	public void singlePlayerHandsOverAtThirtyPercentOfTheBlock() throws Exception {
		SinglePlayer sp = new SinglePlayer(RuntimeEnvironment.getApplication());
		List<Integer> polled = new ArrayList<Integer>();
		List<String> handed = new ArrayList<String>();
		sp.setOnDownloadChangeListener(new SinglePlayer.OnDownloadChangeListener() {
			public void onChange(long time, int per, int rate) {
				polled.add(per);
			}

			public void onStartDownload() {
			}

			public void onAfterDownload(long time) {
				BaseDownload db = ReflectionHelpers.getField(sp, "db");
				handed.add(db.getPlayUrl() + " " + (db.getProgress() >= 30));
			}
		});
		sp.setOnSingleUrlChangeListener(handed::add);
		sp.play(url("/live/2/index.m3u8"), VodPlayer.TYPE_M3U8);
		assertTrue(pump(() -> handed.size() == 2, 10000));
		assertTrue(!polled.isEmpty() && polled.stream().allMatch(p -> p < 30));
		assertEquals(handed.get(0) + " true", handed.get(1));
		sp.stop();
	}

	@Test
	public void multiSourcePlaysTheSourceTheNativeSidePicked() throws Exception {
		List<PlayUrl> urls = Arrays.asList(new PlayUrl(url("/live/99/index.m3u8"), VodPlayer.TYPE_M3U8),
				new PlayUrl(url("/live/2/index.m3u8"), VodPlayer.TYPE_M3U8), new PlayUrl(url("/files/tone.wav"), VodPlayer.TYPE_AV),
				new PlayUrl("http://127.0.0.1:1/closed.ts", VodPlayer.TYPE_TS));
		long clicks = clickTimers();
		LivePlayer lp = livePlayer();
		assertTrue(liveMulti(lp, urls));
		String res = log.stream().filter(s -> s.startsWith("setMultiPlayer")).findFirst().get();
		int sel = Integer.parseInt(res.replaceAll(".*selected=(\\d+).*", "$1"));
		assertTrue(res, res.contains("isPlay=true") && res.contains("[0 0% -1ms]") && res.contains("[3 0% -1ms]") && (sel == 1 || sel == 2));
		assertEquals(urls.get(sel).getUrl(), played.get(0));
		host();
		lp.startMultiPlayer(Arrays.asList(urls.get(0), urls.get(3)));
		assertTrue(pump(() -> log.size() > 0, 10000));
		assertEquals(Arrays.asList("setMultiPlayer isPlay=false selected=none [0 0% -1ms] [1 0% -1ms]"), log);
		lp.stopMultiPlayer();
		assertEquals(clicks, clickTimers());
	}

	/** The MultiPlayers' click timers still running. */
	static long clickTimers() throws InterruptedException {
		Thread.sleep(300);
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("click")).count();
	}

	@Test
	public void resultsSelectTheFirstEntryMarkedSelected() {
		Results r = new Results();
		assertNull(r.getSelResult());
		for (int i = 0; i < 3; i++) {
			Result e = new Result();
			e.setIndex(i);
			e.setSelected(i == 0 ? 0 : 1);
			r.addResult(e);
			assertEquals(i == 0 ? null : r.getList().get(1), r.getSelResult());
		}
	}

	@Test
	public void vodHlsBuffersPlaysPausesSeeksAndCloses() throws Exception {
		SurfaceHolder h = holder();
		VodPlayer vod = vodPlayer(h);
		vod.startPlayer(false, VodPlayer.TYPE_M3U8, url("/vod/101/index.m3u8"));
		assertTrue(pump(() -> buffered(1), 10000));
		assertEquals(15 * 1997, vod.getDuration());
		assertTrue(pump(() -> vod.getCurPosition() >= 2000, 10000));
		vod.pause();
		int at = vod.getCurPosition();
		pump(() -> false, 200);
		assertEquals(at, vod.getCurPosition());
		vod.start();
		assertTrue(pump(() -> vod.getCurPosition() > at, 1000));
		File whole = new File(played.get(0));
		vod.seekTo(20000);
		assertTrue(pump(() -> buffered(2), 10000));
		File after = new File(played.get(1));
		assertFalse(whole.exists());
		assertTrue(pump(() -> log.stream().filter(s -> s.contains("category=1")).count() == 2, 5000));
		List<String> states = new ArrayList<String>();
		for (String s : log) {
			String c = s.replaceAll("onBuffering .*category=(\\d).*", "$1");
			if (c.length() == 1 && (states.isEmpty() || !states.get(states.size() - 1).equals(c))) {
				states.add(c);
			}
		}
		assertEquals(Arrays.asList("0", "1", "2", "1"), states);
		surface(h, false);
		assertNull(vod.mDownload);
		assertFalse(vod.isPlaying() || after.exists());
	}

	@Test
	public void vodPlainFileSeeksByRangeAndStaysAtZeroOnABadAddress() throws Exception {
		VodPlayer vod = vodPlayer(holder());
		vod.startPlayer(false, VodPlayer.TYPE_AV, url("/files/tone.wav"));
		assertTrue(pump(() -> buffered(1), 10000));
		assertEquals(3000, vod.getDuration());
		vod.seekTo(2000);
		assertTrue(pump(() -> buffered(2), 10000));
		vod.close();
		vod.close2();
		host();
		vod.startPlayer(false, VodPlayer.TYPE_AV, url("/files/none.wav"));
		pump(() -> false, 1000);
		assertEquals(Arrays.asList("onBuffering process=0 category=0 rate=0B/s"), log);
		assertFalse(vod.isPlaying());
		vod.close();
	}

	@Test
	public void vodPicksTheDownloadByType() {
		VodPlayer vod = new VodPlayer(RuntimeEnvironment.getApplication());
		int[] types = {VodPlayer.TYPE_AV, VodPlayer.TYPE_TS, VodPlayer.TYPE_M3U8, VodPlayer.TYPE_FLV, VodPlayer.TYPE_FY};
		List<Class<?>> kinds = Arrays.asList(AvDownload.class, TsDownload.class, M3U8Download.class, FlvDownload.class, FyDownload.class);
		for (int i = 0; i < types.length; i++) {
			vod.startPlayer(false, types[i], null);
			assertEquals(kinds.get(i), vod.mDownload.getClass());
		}
		vod.startPlayer(true, VodPlayer.TYPE_M3U8, null);
		assertEquals(RfpDownload.class, vod.mDownload.getClass());
		vod.startPlayer(false, 3, null);
		assertEquals(RfpDownload.class, vod.mDownload.getClass());
	}

	@Test
	public void urlTestMeasuresDurationAndRate() throws Exception {
		UrlTest ok = new UrlTest(UrlTest.URL_TYPE_M3U8, url("/vod/101/index.m3u8"));
		UrlTest bad = new UrlTest(UrlTest.URL_TYPE_TS, url("/files/none.ts"));
		assertTrue(pump(() -> ok.getDuration() != 0 && bad.getDuration() != 0, 10000));
		System.out.println("UrlTest " + url("/vod/101/index.m3u8") + ": " + ok.getDuration() + "ms, " + ok.getRate() + "B/s; bad address: "
				+ bad.getDuration() + "ms, " + bad.getRate() + "B/s");
		assertTrue(ok.getDuration() > 0 && ok.getRate() > 0);
		assertEquals(-1, bad.getDuration());
		assertEquals(0, bad.getRate());
		ok.release();
		bad.release();
	}
}
