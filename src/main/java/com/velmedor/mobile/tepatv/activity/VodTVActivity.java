/*
 * Plays a VOD title or a live channel full screen with ExoPlayer, with a slide-in bottom bar that
 * holds pause, previous and next episode, a clock and a seek bar. The intent's "type" extra picks
 * the path. For "vod", playback waits for ServiceManager's authentication, and its 202 result in
 * onSuccessLoad calls initializePlayer; any other type builds the player at once from the "url"
 * extra. When the player first reports ready, updateProgress starts a one-second loop on
 * progressHandler that copies the position into the seek bar. onPause stops that loop, saves or
 * clears the VOD position and releases the player, and onResume rebuilds it from the bar. The
 * current VOD, episode list and episode index live in Globals and are shared with the rest of the
 * app.
 */
package com.velmedor.mobile.tepatv.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velmedor.mobile.tepatv.MainApplication;
import com.velmedor.mobile.tepatv.R;
import com.velmedor.mobile.tepatv.dialog.TrackSelectionDialog;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.velmedor.mobile.tepatv.util.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Registers itself as the click, key and player listener, and passes itself to ServiceManager as
 * the ILoadService that receives onSuccessLoad.
 */
public class VodTVActivity extends FragmentActivity implements View.OnClickListener,Player.Listener, View.OnKeyListener,ILoadService {

    // Activity extras.
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String EXTENSION_EXTRA = "extension";
    /**
     * Static meter set in onCreate from the singleton instance. The same object goes to the data
     * source factories and to the player, so transfer estimates reach adaptive track selection.
     */
    private static DefaultBandwidthMeter BANDWIDTH_METER;

    // Activity views

    //Bottom View

/**
 * Components for Bottom Bar
 */
    public LinearLayout layoutBottomBack;

    /**
     * Container that slides in and out. onClick uses its visibility together with
     * isAnimatingBottomView to decide whether a tap shows or hides it.
     */
    public LinearLayout layoutBottomBar;
    public LinearLayout layoutBottomNext;
    public LinearLayout layoutBottomPrev;
    public LinearLayout layoutBottomPause;
    public TextView txtBottomTime;
    public TextView txtBottomEPGName;
    public TextView txtBottomEPGDescription;
    public TextView txtTimeStart;
    public TextView txtTimeEnd;
    public TextView txtTimeRemain;
    public ImageView imgVodPause;
    public TextView txtVodPause;

    /**
     * Position in milliseconds. updateProgress sets its max to the player duration and its
     * progress to the current position; onPause and onResume read that progress as the place to
     * save or resume.
     */
    public SeekBar prgProgram;
    public ImageView previousEpg;

    public ImageView nextEpg;
    public LinearLayout layoutEpgInfo;
    public LinearLayout layoutProgress;


    public String streamUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/m3u8s/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.m3u8";

    public int epgIndex = 0;
    /**
     * False only while the user drags the seek bar, so updateProgress keeps ticking without moving
     * the thumb under the finger.
     */
    public boolean canUpdateProgress = true;

    /**
     * The state the user asked for: toggled by pausePlayer and set true by initializePlayer. It
     * picks the pause button's icon and text, and tells onResume whether to come back paused.
     */
    public boolean isPlaying=false;
    /**
     * Set true in onPlayerStateChanged only when playWhenReady and STATE_READY hold together, and
     * false for every other reported state.
     */
    public boolean exoPlayerPlaying=false;
    /**
     * Becomes true on the first updateProgress call. While it is true, onPlayerStateChanged starts
     * no second loop and the saved VOD location is not sought again. vodPlayNextPrev clears it for
     * a new episode, and onResume reads it to tell that a player had already run.
     */
    public boolean startedProgressHandler = false;

    public RelativeLayout relMain;

    /**
     * Made visible while the player wants to play but is not ready, and hidden on READY;
     * onPlayerStateChanged does both.
     */
    public ProgressBar loadingIndicator;

    /**
     * Null until initializePlayer runs, and null again after onPause or an episode change releases
     * it. The methods reached by user input return early while it is null.
     */
    private SimpleExoPlayer player;

    private PlayerView simpleExoPlayerView;
    /**
     * Created together with the player and handed to the track dialog in changeAudio.
     */
    private DefaultTrackSelector trackSelector;

    private DataSource.Factory mediaDataSourceFactory;

    private Handler mainHandler;

    /**
     * True from the moment changeAudio shows the track dialog until the dialog's dismiss callback
     * runs.
     */
    boolean isShowingTrackSelectionDialog = false;

    /**
     * True between the start and end of either bar animation. onClick ignores taps while it is
     * set, so a show and a hide cannot overlap.
     */
    boolean isAnimatingBottomView = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_play);

        mainHandler = new Handler();
        // Must run before buildDataSourceFactory, which reads BANDWIDTH_METER.
        BANDWIDTH_METER = DefaultBandwidthMeter.getSingletonInstance(this);
        // Built once with the meter; every media source made by buildMediaSource shares this
        // factory.
        mediaDataSourceFactory = buildDataSourceFactory(true);

        initView();

        // Authenticate the VOD before playing; live streams start right away
        if (getIntent().getStringExtra("type").equals("vod")) {
            // Globals.g_currentVod must already be set by the caller, since its mID is what gets
            // authenticated here.
            ServiceManager.serviceAuthenticateVOD(Globals.g_currentVod.mID, this);
        } else{
            initializePlayer();
        }

    }


    /**
     * Initialize player control view components
     */
    public void initView(){
        simpleExoPlayerView = findViewById(R.id.player_view);
        // The built-in controls are off; the bottom bar below is the only controller.
        simpleExoPlayerView.setUseController(false);

        loadingIndicator = findViewById(R.id.vodLoadingIndicator);



        // Initialize bottom player controller bar components
        layoutBottomBar = findViewById(R.id.layoutMainBottomBar);

        layoutBottomBack = findViewById(R.id.layoutBottomHome);
        layoutBottomPrev = findViewById(R.id.layoutBottomPrev);
        layoutBottomPause = findViewById(R.id.layoutBottomPause);
        layoutBottomNext = findViewById(R.id.layoutBottomNext);
        txtBottomTime = findViewById(R.id.txtPlayerTime);
        txtBottomEPGDescription = findViewById(R.id.txtBottomEpgDescription);
        txtBottomEPGName = findViewById(R.id.txtBottomEpgHead);
        prgProgram = findViewById(R.id.progressEpg);

        nextEpg = findViewById(R.id.bottomEpgNext);
        previousEpg = findViewById(R.id.bottomEpgPrevious);

        txtTimeStart = findViewById(R.id.txtBottomTimeStart);
        txtTimeEnd = findViewById(R.id.txtBottomTimeEnd);
        txtTimeRemain = findViewById(R.id.txtBottomRemainTime);


        layoutEpgInfo = findViewById(R.id.layoutBottomEpgInfo);
        layoutProgress = findViewById(R.id.layoutBottomProgress);

        imgVodPause = findViewById(R.id.imgVodPause);
        txtVodPause = findViewById(R.id.txtVodPause);

        relMain = findViewById(R.id.relPlayerMain);

        // Key events on the root layout go to onKey, which slides the bar in on D-pad down.
        relMain.setOnKeyListener(this);

        // Set event listeners for bottom bar view components
        relMain.setOnClickListener(this);
        simpleExoPlayerView.setOnClickListener(this);
        layoutBottomPrev.setOnClickListener(this);
        layoutBottomPause.setOnClickListener(this);
        layoutBottomNext.setOnClickListener(this);
        layoutBottomBack.setOnClickListener(this);


        // Set the clock on the bottom bar
        Utils.setTime(this,txtBottomTime);

        // Every branch in this class calls equals on the "type" extra directly, so the caller must
        // always supply it.
        if(getIntent().getStringExtra("type").equals("vod")){
            // Set event name
            txtBottomEPGName.setText(Globals.g_currentVod.mName);
            // Titles whose mIsMovie is "movie" lose the episode buttons; other values, such as the
            // "show" checked at playback end, keep them.
            if(Globals.g_currentVod.mIsMovie.equals("movie")){ // Movie type
                layoutBottomNext.setVisibility(View.GONE);
                layoutBottomPrev.setVisibility(View.GONE);
            }
        } else{ // Live TV case. Set Vod Aspect Ratio 16:9
            AspectRatioFrameLayout aspectRatioFrameLayout = findViewById(R.id.aspectFrameLayout);
            // Only live TV gets a fixed 16:9 frame; VOD keeps the layout's own sizing.
            aspectRatioFrameLayout.setAspectRatio(16.0f/9.0f);
            txtBottomEPGName.setText(Globals.g_currentChannel.mName);
            // Hide next and prev buttons for live tv
            layoutBottomNext.setVisibility(View.GONE);
            layoutBottomPrev.setVisibility(View.GONE);
        }

        // Set event listener for EPG progress change
        prgProgram.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for the loop's setProgress calls, so the time
                // labels follow either source.
                if (player != null) {
                    long value = seekBar.getProgress();

                    // The milliseconds are formatted as a Date in UTC so the text is elapsed time,
                    // not a local clock reading; for example, 3723000 gives 01:02:03.
                    Date currentDate = new Date(value);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String progressText = simpleDateFormat.format(currentDate);
                    // The total is read from the player's duration on every change, not from the
                    // bar's max.
                    currentDate = new Date(player.getDuration());
                    String totalText = simpleDateFormat.format(currentDate);
                    txtTimeStart.setText("00:00");
                    txtTimeEnd.setText(totalText);
                    // Shows the position over the total, for example "00:10:00 / 01:30:00".
                    txtTimeRemain.setText(progressText + " / " + totalText);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (player == null) // still authenticating: nothing to pause yet
                    return;
                // Stops the loop from overwriting the thumb, cancels any pending auto-hide, and
                // pauses the player so the frame holds still during the drag.
                canUpdateProgress = false;
                mHandler.removeMessages(3); // Don't hide bottom bar
                isPlaying=false;
                player.setPlayWhenReady(false); // Stop player
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player == null)
                    return;
                canUpdateProgress = true;
                player.seekTo(seekBar.getProgress()); // Change player position
                mHandler.sendEmptyMessageDelayed(3, 5000); // Hide bottom bar after 5 seconds
                // isPlaying is forced to false so pausePlayer takes its resume branch, which
                // restarts playback and shows Pause whatever the state was before the drag.
                isPlaying=false;
                pausePlayer(); // play player, and the button offers Pause
            }
        });

    }

    /**
     *  Set system UI hidden mode
     */
    @Override
    public void onResume() {

        super.onResume();
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Before KitKat the same flags are used without IMMERSIVE.
        decorView.setSystemUiVisibility(uiOptions);

        // onPause released the player: a new one goes on from the place the bar shows, playing or
        // paused as the user left it, and the progress loop that onPause stopped starts again.
        if (player == null && startedProgressHandler) {
            // The bar holds the last position updateProgress wrote, in milliseconds.
            long at = prgProgram.getProgress();
            // Read before initializePlayer, which sets isPlaying to true; this captured value
            // decides whether to pause below.
            boolean paused = !isPlaying;
            initializePlayer();
            // The saved-location seek in updateProgress does not run again here, because
            // startedProgressHandler is still true.
            player.seekTo(at);
            if (paused)
                pausePlayer();
            // Restarted here because onPlayerStateChanged calls updateProgress only while
            // startedProgressHandler is false.
            progressHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

        // The flag chooses whether MainApplication's factory gets the shared meter or null.
        return ((MainApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private void initializePlayer() {

        Intent intent = getIntent();
        // Every block below runs only when no player exists, so a call while a player is alive
        // does nothing.
        boolean needNewPlayer = player == null;

        if (needNewPlayer) {
            ExoTrackSelection.Factory trackSelectionFactory;
            String abrAlgorithm = intent.getStringExtra("abr_algorithm");
            // A null, "default" or unknown value gives adaptive selection; only "random" gives
            // random track choice.
            if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            } else if ("random".equals(abrAlgorithm)) {
                trackSelectionFactory = new RandomTrackSelection.Factory();
            } else {
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            }

            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
        }
        if (needNewPlayer) {
            RenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this);

            player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setBandwidthMeter(BANDWIDTH_METER).build();
            player.addListener(this);
            simpleExoPlayerView.setPlayer(player);

            if(getIntent().getStringExtra("type").equals("vod")){
                // VOD fits its frame; live fills the frame set to 16:9 in initView.
                simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }else{
                simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }
            // Set before prepare, so playback starts as soon as enough data is buffered.
            player.setPlayWhenReady(true);

        }

        if (needNewPlayer) {

            Log.v("ExoVod", "" + Uri.parse(Globals.g_currentStreamUrl).toString());

            MediaSource mediaSource;

            if(getIntent().getStringExtra("type").equals("vod")){
                // VOD streams come from Globals.g_currentStreamUrl; live streams come from the
                // intent's "url" extra.
                mediaSource = buildMediaSource(Uri.parse(Globals.g_currentStreamUrl), null);
            }else{
                mediaSource = buildMediaSource(Uri.parse(getIntent().getStringExtra("url")), null);
                Log.v("DVRcalc","In DVR will play: "+getIntent().getStringExtra("url"));
            }


            // Both false arguments keep the current position and state instead of resetting them.
            player.prepare(mediaSource, false, false);
            // Matches the playWhenReady set above, so the first pausePlayer call takes the pause
            // branch.
            isPlaying = true;

        }
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The type is inferred from the URI path: a .m3u8 path selects HLS, .mpd selects DASH,
        // .ism selects SmoothStreaming, and anything not recognised falls to the progressive
        // source.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            // Reached only for a type outside the four cases above; the exception then propagates
            // out of initializePlayer.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {

        // Same meter-or-null choice as buildDataSourceFactory, but for an HTTP-only factory.
        return ((MainApplication) getApplication())
                .buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Save or clear the VOD position, then release the player
        if (getIntent().getStringExtra("type").equals("vod")) {
            int prgValue = prgProgram.getProgress();
            // Saves only a position of at least 5 ms that is more than 30 s from the end. For a
            // 3,600,000 ms title, 600,000 is saved, while 3,580,000 (20 s left) or 3 clears the
            // entry instead.
            if(prgValue>=5 && (prgProgram.getMax()-prgValue)>30000 ){
                // The position is sent as a decimal string of milliseconds.
                ServiceManager.serviceSaveVodLocation(Globals.mAccount.mID, Globals.g_currentVod.mID, String.valueOf(prgValue), this);
            }else{
                ServiceManager.serviceRemoveSavedVodLocation(Globals.mAccount.mID, Globals.g_currentVod.mID,this);
            }
        }
        if (player != null) {
            // Released on every pause; onResume builds a new player if the progress loop had
            // started.
            player.release();
            player = null;
        }

        // Clears the pending auto-hide, progress ticks and load timeout, so none of them fires on
        // a paused activity or after the player is gone.
        mHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        mPlayerLoadTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /*
    * Functions for player control bar animation
    * */

/**
 * Show and hide bottom commands
 */

    public void bottomBarAnimation(){
        // Show bottom bar here
        layoutBottomBar.setVisibility(View.VISIBLE);
        // Load animation
        Animation slideIn = AnimationUtils.loadAnimation(VodTVActivity.this,R.anim.slide_top_bottombar);
        // Listener for animation
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimatingBottomView = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimatingBottomView = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Set animation
        layoutBottomBar.startAnimation(slideIn);

        // Focus goes to the pause button, so a D-pad centre press toggles playback straight away.
        layoutBottomPause.requestFocus();
        // Each show schedules its own hide; onClick cancels it when the user hides the bar first.
        mHandler.sendEmptyMessageDelayed(3, 10000);// Hide bottom bar after 10 seconds
    }

    public void bottomBarHideAnimation(){
        // Hide bottom bar here
        Animation slideOut = AnimationUtils.loadAnimation(VodTVActivity.this,R.anim.slide_bottom_bottombar);
        // Set animation
        layoutBottomBar.startAnimation(slideOut);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimatingBottomView = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only when the slide-out finishes, so the bar stays visible while it
                // moves; clearAnimation then drops the finished animation.
                layoutBottomBar.setVisibility(View.GONE);
                layoutBottomBar.clearAnimation();
                isAnimatingBottomView = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void pausePlayer()
    {
        if (player == null) // still authenticating
            return;

        // The toggle follows isPlaying rather than the player's own state. A drag of the seek bar
        // ends in the resume branch, so the button shows Pause again.
        if (isPlaying) {
            imgVodPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            txtVodPause.setText("Resume");
            isPlaying = false;
            player.setPlayWhenReady(false);
        } else { // Resume player here
            imgVodPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            txtVodPause.setText("Pause");
            isPlaying = true;
            player.setPlayWhenReady(true);
        }
    }

    public void vodPlayNextPrev(String buttonType) {
        if (player == null) // the episode before is still authenticating
            return;
        boolean nextPrevSuccess = false;
        if ( buttonType.equals("next")) { // Next button clicked case
            // Bounds come from g_episodeVods: with 5 episodes at index 4, next shows the
            // last-episode toast and changes nothing.
            if (Globals.g_currentEpisodeIndex + 1 < Globals.g_episodeVods.size()) { // In limit
                Globals.g_currentEpisodeIndex++;
                nextPrevSuccess = true;
            } else { // Last episode
                Toast.makeText(this, getResources().getString(R.string.last_episode), Toast.LENGTH_SHORT).show();
            }
        } else { // Prev Button clicked
            // At index 0, previous shows the first-episode toast and leaves the current episode
            // playing.
            if (Globals.g_currentEpisodeIndex - 1 >= 0) { // In limit
                Globals.g_currentEpisodeIndex--;
                nextPrevSuccess = true;
            } else { // First episode
                Toast.makeText(this, getResources().getString(R.string.first_episode), Toast.LENGTH_SHORT).show();
            }
        }
        if (nextPrevSuccess) { // Reset for next connection
            // The old player is released and the progress loop is stopped before the episode's
            // fields are reset, so no tick writes the old position onto the cleared bar.
            player.release();
            player = null;
            // g_currentVod is replaced only after the index has moved, so authentication and the
            // saved-location seek in updateProgress use the new episode.
            Globals.g_currentVod = Globals.g_episodeVods.get(Globals.g_currentEpisodeIndex);
            // Reset progress handler
            progressHandler.removeCallbacksAndMessages(null);
            // Reset field values on EPG bar
            txtBottomEPGName.setText(Globals.g_currentVod.mName);
            txtTimeStart.setText("--:--");
            txtTimeEnd.setText("--:--");
            txtTimeRemain.setText("");
            prgProgram.setProgress(0);
            // Reset flag for progress handler
            startedProgressHandler = false;
            // Authenticate the episode as the first one was; its 202 starts a new player
            ServiceManager.serviceAuthenticateVOD(Globals.g_currentVod.mID, this);
        }
    }

    public void changeAudio(View view){

        if (TrackSelectionDialog.willHaveContent(trackSelector)) {
            isShowingTrackSelectionDialog = true;
            // Dismissing the dialog calls dismissedAudioDialog, which clears the flag and restores
            // the same system UI flags.
            TrackSelectionDialog trackSelectionDialog = TrackSelectionDialog.createForTrackSelector(trackSelector,dismissedDialog -> dismissedAudioDialog());
            trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
            // Sticky immersive flags keep the system bars hidden while the dialog has focus.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            // Clears FLAG_NOT_FOCUSABLE on the activity window so it can take key focus again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            // Shown when the dialog reports it would have no content.
            Toast.makeText(this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

        }
    }

    public void dismissedAudioDialog(){
        isShowingTrackSelectionDialog =false;
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Event handling methods
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.player_view: // Full Screen player view clicked
            case R.id.relPlayerMain:
                // A tap during either animation lands in this branch and does nothing, so the bar
                // is never hidden and shown at the same time.
                if(layoutBottomBar.getVisibility() == View.VISIBLE || isAnimatingBottomView){
                    if (!isAnimatingBottomView){
                        bottomBarHideAnimation(); // Hide animation
                        // Cancels the pending auto-hide so it cannot start a second slide-out
                        // later.
                        mHandler.removeMessages(3);
                    }
                } else {
                    bottomBarAnimation(); // Show animation
                }
                break;
            case R.id.layoutBottomHome: // Go back movie list
                finish();
                break;
            case R.id.layoutBottomPause:
                pausePlayer(); // Pause and resume
                break;
            case R.id.layoutBottomNext:
                vodPlayNextPrev("next"); // Go to play the next episode
                break;
            case R.id.layoutBottomPrev:
                vodPlayNextPrev("previous"); // Go to play the previous episode
                break;
            default:
                break;
        }
    }

    /**
     * Message 3 is the bar auto-hide, posted by bottomBarAnimation after 10 s and by the seek bar
     * after 5 s; removing it cancels the hide.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:     // Message handling to hide bottom bar
                    bottomBarHideAnimation();
                    break;
            }
        }
    };

    /**
     * Message 0 is one tick of the position loop. Each updateProgress call posts the next one, so
     * removing message 0 stops the loop.
     */
    private final Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // After update progress, recursively call updateProgress method
                    updateProgress();
                    break;
                default:
                    Log.e("Progress Handler", "Error...");
                    break;
            }
        }
    };

    /**
     * Message 0 fires when loading takes longer than g_playerLoadTimeout. It is cancelled in
     * onPlayerStateChanged as soon as playback is ready or paused.
     */
    private final Handler mPlayerLoadTimeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(VodTVActivity.this, getResources().getString(R.string.player_load_timeout), Toast.LENGTH_SHORT).show();
                    // On timeout the user sees a toast and the activity closes; onPause then
                    // clears the remaining handlers.
                    finish();
                    break;
                default:
                    Log.e("Progress Handler", "Error...");
                    break;
            }
        }
    };

    // Player Listener events

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // At the end of playback the saved VOD location is cleared. A show with a further episode
        // advances automatically; anything else, a recording too, closes the player.
        if(playbackState == Player.STATE_ENDED) {
            if (getIntent().getStringExtra("type").equals("vod")) {
                    ServiceManager.serviceRemoveSavedVodLocation(Globals.mAccount.mID, Globals.g_currentVod.mID,this);
            }
            // With 3 episodes at index 1, playback moves to index 2; at index 2 the activity
            // finishes.
            if (getIntent().getStringExtra("type").equals("vod") && Globals.g_currentVod.mIsMovie.equals("show") && Globals.g_currentEpisodeIndex + 1 < Globals.g_episodeVods.size()) { // Play the next episode
                vodPlayNextPrev("next");
            } else {
                finish();
            }
        }
        // Hides the loader and cancels the timeout; the first READY also starts the progress loop.
        if (playWhenReady && (playbackState == Player.STATE_READY)) {
            exoPlayerPlaying = true;
            mPlayerLoadTimeoutHandler.removeMessages(0);
            loadingIndicator.setVisibility(View.GONE);

            if(!startedProgressHandler){
                updateProgress();
            }

        }else if(playWhenReady) {
            // Wanting to play without being ready means buffering or idle, so the loader shows and
            // the timeout starts again. STATE_ENDED with playWhenReady true also reaches this
            // branch after the handling above.
            loadingIndicator.setVisibility(View.VISIBLE);
            exoPlayerPlaying = false;
            // Reset timeout timer while the player is buffering
            resetPlayerLoadTimeoutTimer();
        } else{
            // A paused player is not closed by the load timeout
            exoPlayerPlaying = false;
            mPlayerLoadTimeoutHandler.removeMessages(0);
        }
    }

    public void resetPlayerLoadTimeoutTimer(){
        mPlayerLoadTimeoutHandler.removeMessages(0);
        // Because it restarts on each buffering report, the activity closes only when
        // g_playerLoadTimeout milliseconds pass after the last such report without reaching READY
        // or a pause.
        mPlayerLoadTimeoutHandler.sendEmptyMessageDelayed(0, Globals.g_playerLoadTimeout);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(PlaybackException e) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    public void onSeekProcessed() {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Only D-pad down on key press acts, and only to slide the bar in when it is
                    // hidden.
                    if (layoutBottomBar.getVisibility() != View.VISIBLE) {
                        bottomBarAnimation(); // Display bottom bar here
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                default:
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves every key to default handling, so focus movement and clicks on
        // the bar's buttons still work.
        return false;
    }

    @Override
    public void onSuccessLoad(int type) {
        switch (type){
            case 200:
                break;
            case 202:
                // initializePlayer does nothing while a player exists, so a repeated 202 does not
                // restart playback.
                initializePlayer();
                break;
            case 401:
                Utils.clearPreference(this);
                Intent intent = new Intent(this, LoginActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing LoginActivity in
                // the task are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 999:
                Toast.makeText(this, getResources().getString(R.string.login_no_internet), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 400:
                break;
        }
    }

    /**
     * Show progress dialog
     */
    @Override
    public void showDialog() {

    }

    /**
     * Hide progress dialog
     */
    @Override
    public void hideDialog() {

    }

    public void updateProgress(){

        // If it is a VOD, seek to the saved position on the first update
        if(!startedProgressHandler && getIntent().getStringExtra("type").equals("vod") && Globals.g_currentVod != null && Globals.g_currentVod.mLocation != null) {
            // mLocation must be a decimal int string of milliseconds for Integer.parseInt.
            player.seekTo(Integer.parseInt(Globals.g_currentVod.mLocation));
        }
        // Set before the tick, so later READY reports do not call this method again.
        startedProgressHandler = true;

        if (canUpdateProgress) {
            // Skips the bar while no player exists or the duration is 0, but the repost below
            // still runs, so the loop keeps going.
            if(player != null && player.getDuration() != 0) {
                // Both values are milliseconds cast to int; for example, a 90-minute title gives a
                // max of 5,400,000.
                prgProgram.setMax((int)player.getDuration()); // progress bar max
                long vodProcess = player.getCurrentPosition();
                prgProgram.setProgress((int)vodProcess);
            }
        }
        progressHandler.sendEmptyMessageDelayed(0,1000); // Send message to call updateprogress after 1sec
    }
}
