/*
 * host runs before each test, clearing the shared logs and making Robolectric's MediaPlayer record
 * each address it is handed. livePlayer and vodPlayer attach a holder, report its surface as
 * created and register handlers that write lines through say. The tests then start playback and
 * call pump until log or played shows the expected step. log, played, mediaMs and seekMs are
 * static and shared across all of this.
 */
package com.cyviria.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyviria.multiplay.Result;
import com.cyviria.multiplay.Results;
import com.cyviria.player.LivePlayer;
import com.cyviria.player.VodPlayer;
import com.cyviria.player.model.PlayUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * The host's part for the library com.cyviria, in Robolectric: a SurfaceHolder, MediaPlayer media info
 * where Robolectric asks for it, and LivePlayer (single and multi source) and VodPlayer driven on the
 * backend stand-in's streams, printing every callback (buffering and progress when they change).
 * Run: mvn -B test -Dtest=LibraryExample. Tests that load the library's native code share its sandbox
 * configuration (graphics mode NATIVE, as the app's tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {
	/**
	 * Started on the first url call and reused after that.
	 */
	static BackendServer backend;
	/** The callbacks, as printed; the addresses handed to MediaPlayer. */
	public static final List<String> log = new CopyOnWriteArrayList<String>();
	/**
	 * Copy-on-write lists let pump's conditions iterate while entries are added, without a
	 * ConcurrentModificationException.
	 */
	public static final List<String> played = new CopyOnWriteArrayList<String>();
	/** The media length MediaPlayer is told; the place a VOD was sought to. */
	public static int mediaMs = 60000, seekMs;

	public static String url(String path) {
		if (backend == null) {
			backend = BackendServer.start(0);
		}
		// For example url("/live/1/index.m3u8") gives the backend's base address followed by
		// /OTT/live/1/index.m3u8.
		return backend.baseUrl() + "/OTT" + path;
	}

	public static void say(String s) {
		log.add(s);
		System.out.println("  " + s);
	}

	@Before
	public void before() {
		host();
	}

	public static void host() {
		log.clear();
		played.clear();
		// seekMs is zeroed; mediaMs keeps whatever value it has.
		seekMs = 0;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// The address is read from the private field dataSource of the data source Robolectric
			// passes in.
			String address = ReflectionHelpers.getField(ds, "dataSource");
			played.add(address);
			say("MediaPlayer.setDataSource(" + address + ")");
			// Reports a duration of mediaMs with no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(mediaMs, 0);
		});
	}

	public static SurfaceHolder holder() {
		return new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
	}

	public static void surface(SurfaceHolder h, boolean created) {
		// Iterates a copy, so callbacks that change the holder's callback list do not break the
		// loop.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(((ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks())) {
			if (created) {
				c.surfaceCreated(h);
			} else {
				c.surfaceDestroyed(h);
			}
		}
	}

	/** Runs the main looper (50 ms a step) until cond holds or ms of real time pass. */
	public static boolean pump(BooleanSupplier cond, long ms) throws InterruptedException {
		// The deadline is real time. Each step sleeps 10 ms, then advances the main looper's clock
		// 50 ms and runs what falls due. With a condition that stays false, pump(() -> false, 300)
		// just waits about 300 ms while the looper runs.
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}

	public static LivePlayer livePlayer() {
		LivePlayer lp = new LivePlayer(RuntimeEnvironment.getApplication());
		SurfaceHolder h = holder();
		lp.addHolder(h);
		surface(h, true);
		lp.setOnLivePlayerHandler(new LivePlayer.LivePlayerHandler() {
			// Starts at -1 so the first report is printed; after that a line is printed only when
			// the percentage changes.
			int last = -1;

			public void startSignlePlayer() {
				say("startSignlePlayer");
			}

			public void changeSignlePlayer(long time, int per, int speed) {
				if (per != last) {
					say("changeSignlePlayer per=" + per + " speed=" + speed + "B/s after " + time + "ms");
				}
				last = per;
			}

			public void afterSignlePlayer() {
				say("afterSignlePlayer");
			}

			public void setMultiPlayer(Results results, boolean isPlay) {
				Result sel = results.getSelResult();
				StringBuilder s = new StringBuilder("setMultiPlayer isPlay=" + isPlay + " selected=" + (sel == null ? "none" : sel.getIndex()));
				for (Result r : results.getList()) {
					s.append(" [" + r.getIndex() + " " + r.getPercent() + "% " + r.getTime() + "ms]");
				}
				say(s.toString());
			}
		});
		return lp;
	}

	/** One source, downloaded; true once the download is past the play threshold. */
	public static boolean liveSingle(LivePlayer lp, String url, int type, long ms) throws InterruptedException {
		say("LivePlayer.startSimglePlayer(" + url + ")");
		lp.startSimglePlayer(url, type);
		// Needs both the afterSignlePlayer line and an address handed to MediaPlayer.
		return pump(() -> log.contains("afterSignlePlayer") && !played.isEmpty(), ms);
	}

	/** Several sources; true once results and the chosen address arrived. */
	public static boolean liveMulti(LivePlayer lp, List<PlayUrl> urls) throws InterruptedException {
		for (PlayUrl u : urls) {
			say("PlayUrl " + u.getUrl() + " type " + u.getType());
		}
		lp.startMultiPlayer(urls);
		return pump(() -> !played.isEmpty() && log.stream().anyMatch(s -> s.startsWith("setMultiPlayer")), 10000);
	}

	public static VodPlayer vodPlayer(SurfaceHolder h) {
		final VodPlayer vod = new VodPlayer(RuntimeEnvironment.getApplication());
		vod.addHolder(h);
		surface(h, true);
		vod.setOnVodPlayeHandler(new VodPlayer.onVodPlayeListener() {
			int last = -1;

			public void onBuffering(int process, int rate, int bufferCategory) {
				// process * 10 + category keys a change in either; for example 45 and 2 give 452.
				if (process * 10 + bufferCategory != last) {
					say("onBuffering process=" + process + " category=" + bufferCategory + " rate=" + rate + "B/s");
				}
				last = process * 10 + bufferCategory;
			}

			public void afterBuffer() {
				// For example a 60000 ms duration after a seek to 20000 makes the next media info
				// report 40000 ms.
				mediaMs = vod.getDuration() - seekMs;
				say("afterBuffer duration=" + vod.getDuration() + "ms");
			}

			public void onInfo(int what, int extra) {
				say("onInfo " + what + ":" + extra);
			}

			public void onCompletion() {
				say("onCompletion");
			}

			public void onError() {
				say("onError");
			}
		});
		return vod;
	}

	public static boolean buffered(int times) {
		// buffered(2) waits for the second address and the second afterBuffer, the ones after a
		// seek.
		return played.size() >= times && log.stream().filter(s -> s.startsWith("afterBuffer")).count() >= times;
	}

	@Test
	public void liveSingleSource() throws Exception {
		System.out.println("== LivePlayer, single source (live HLS)");
		LivePlayer lp = livePlayer();
		liveSingle(lp, url("/live/1/index.m3u8"), VodPlayer.TYPE_M3U8, 10000);
		lp.stopSinglePlayer();
		lp.stop();
	}

	@Test
	public void liveMultiSource() throws Exception {
		System.out.println("== LivePlayer, multi source (a bad address, two live channels, a WAV file)");
		LivePlayer lp = livePlayer();
		// The first address points at channel 99, which is the bad one; the WAV goes in as
		// TYPE_AV.
		liveMulti(lp, Arrays.asList(new PlayUrl(url("/live/99/index.m3u8"), VodPlayer.TYPE_M3U8),
				new PlayUrl(url("/live/2/index.m3u8"), VodPlayer.TYPE_M3U8), new PlayUrl(url("/live/1/index.m3u8"), VodPlayer.TYPE_M3U8),
				new PlayUrl(url("/files/tone.wav"), VodPlayer.TYPE_AV)));
		lp.stopMultiPlayer();
		lp.stop();
	}

	@Test
	public void vod() throws Exception {
		System.out.println("== VodPlayer, HLS: buffering, play, pause, resume, seek, close");
		SurfaceHolder h = holder();
		VodPlayer vod = vodPlayer(h);
		vod.startPlayer(false, VodPlayer.TYPE_M3U8, url("/vod/101/index.m3u8"));
		pump(() -> buffered(1), 10000);
		pump(() -> vod.getCurPosition() >= 3000, 10000);
		say("position " + vod.getCurPosition() + "ms of " + vod.getDuration() + "ms; pause");
		vod.pause();
		// Waits about 300 ms so the position printed after the pause can be compared.
		pump(() -> false, 300);
		say("position " + vod.getCurPosition() + "ms; start");
		vod.start();
		pump(() -> false, 300);
		say("position " + vod.getCurPosition() + "ms; seekTo 20000");
		// Set before seekTo so afterBuffer subtracts the seek point.
		seekMs = 20000;
		vod.seekTo(seekMs);
		pump(() -> buffered(2), 10000);
		pump(() -> log.contains("onCompletion"), 10000);
		// Reports the surface destroyed; the WAV then gets a new holder.
		surface(h, false);
		System.out.println("== VodPlayer, WAV file");
		h = holder();
		VodPlayer wav = vodPlayer(h);
		// Zero, so afterBuffer for the WAV keeps its whole duration.
		seekMs = 0;
		wav.startPlayer(false, VodPlayer.TYPE_AV, url("/files/tone.wav"));
		// log is not cleared within the test, so the HLS VOD's completion counts as the first of
		// the two.
		pump(() -> log.stream().filter(s -> s.equals("onCompletion")).count() == 2, 10000);
		surface(h, false);
	}
}
