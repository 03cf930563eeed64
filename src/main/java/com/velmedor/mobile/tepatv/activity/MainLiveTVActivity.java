/*
 * Plays one live TV channel full screen with ExoPlayer and runs a bottom bar with program guide
 * text, an hour-long seek bar, pause, favorite, start-over and hour-by-hour recording playback.
 * When the application mode is "TV", onCreate binds the views and asks ServiceManager to
 * authenticate the channel. Replies arrive in onSuccessLoad: code 202 builds the player and
 * requests the guide, and code 200 shows the guide and starts a 5-second refresh loop. Globals
 * holds the current channel, stream URL and guide list, while epgIndex, liveDelay and
 * dvrPreviousCount hold the playback position. Four Handlers run the bar auto-hide, the refresh
 * loop and two timeouts that finish the activity.
 */
package com.velmedor.mobile.tepatv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.velmedor.mobile.tepatv.doc.Constants;
import com.velmedor.mobile.tepatv.doc.Globals;
import com.velmedor.mobile.tepatv.model.EpgModel;
import com.velmedor.mobile.tepatv.service.ILoadService;
import com.velmedor.mobile.tepatv.service.ServiceManager;
import com.velmedor.mobile.tepatv.util.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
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
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainLiveTVActivity extends FragmentActivity implements View.OnClickListener, Player.Listener, View.OnKeyListener, ILoadService {
    /**
     * Public intent action and extra keys; of the intent extras, the methods here read only
     * "abr_algorithm", in initializePlayer.
     */
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";


    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";
    public static final String EXTENSION_EXTRA = "extension";

    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";

    /**
     * Set in onCreate from the library's process-wide singleton before any data source factory is
     * built. buildDataSourceFactory passes it to MainApplication, and initializePlayer gives it to
     * the first player.
     */
    private static DefaultBandwidthMeter BANDWIDTH_METER;


    public String streamUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/m3u8s/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.m3u8";


    /**
     * Index into Globals.g_egpChannels of the guide entry shown in the bar. 0 is the program on
     * now, and only at 0 does the seek bar move and the clock-hour labels show. Hiding the bar
     * resets it to 0.
     */
    public int epgIndex = 0;
    /**
     * This is milliseconds behind the live edge chosen by seeking. It is subtracted from the live
     * progress, and is 0 again when start-over steps back to the live stream.
     */
    public long liveDelay = 0;
    /**
     * Stays -1 until a guide display or progress update sets it to the minutes left in the hour,
     * or, in recording mode, to duration minus position in whole minutes. startOver seeks in live
     * mode only when it is 0 or more, so start-over does nothing before the first update.
     */
    int minutesRemaining = -1;

    private Handler mainHandler;
    private PlayerView simpleExoPlayerView;
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private DataSource.Factory manifestDataSourceFactory;
    private long position;
    /**
     * Cleared while the user drags the seek bar so the 5-second refresh loop does not move the
     * thumb under the finger. It is set again on release.
     */
    public boolean canUpdateProgress = true;
    public boolean didInitializeUpdateShowInfo = false;


    public TextView txtTimeStart;
    public TextView txtTimeEnd;
    public TextView txtTimeRemain;
    public LinearLayout layoutEpgInfo;
    public LinearLayout layoutProgress;
    public LinearLayout layoutBottomHome;
    public LinearLayout layoutBottomDVR;
    public LinearLayout layoutBottomPrev;
    public LinearLayout layoutBottomPause;
    public LinearLayout layoutBottomStartOver;
    public LinearLayout layoutBottomFav;

    public ImageView imgPause;
    public TextView txtPause;

    public TextView txtBottomEPGDescription;
    public TextView txtBottomEPGName;
    public TextView txtBottomTime;
    public ImageView imgBottomLogo;
    public SeekBar prgProgram;

    public ImageView nextEpg;
    public ImageView previousEpg;

    public LinearLayout layoutBottomBar;
    public ImageView imgStar;
    public ProgressBar loadingIndicator;
    public RelativeLayout relMain;
    /**
     * Set while the audio track dialog is open and cleared by dismissedAudioDialog.
     */
    boolean isShowingTrackSelectionDialog = false;
    /**
     * True while the bar is sliding in or out; onClick ignores toggle taps during that time so two
     * animations never overlap.
     */
    boolean isAnimatingBottomView = false;
    /**
     * The app's own play or pause choice, which pausePlayer mirrors into setPlayWhenReady.
     * exoPlayerPlaying below instead follows the player's state callbacks and is true only when
     * the player is ready and wants to play.
     */
    public boolean isPlaying = false;
    public boolean resumeOnReturn = false;
    public boolean exoPlayerPlaying = false;

    /**
     * Number of whole hours stepped back from live; 0 means the live stream is playing.
     * playPrevious adds one and startOver takes one away, and playDvrRecording subtracts it from
     * the current hour to pick the recording.
     */
    int dvrPreviousCount = 0;

    /**
     * Message 3 hides the bottom bar. It is posted 10 s after the bar opens or a bar button is
     * used, and 5 s after a seek ends. It is removed while dragging and when the user hides the
     * bar by hand.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Handle messages
            switch (msg.what) {

                case 3:
                    bottomBarHideAnimation();
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Message 0 runs updateShowInfo with the current guide list, and that method posts the next
     * message itself, which forms the 5-second refresh loop. onDestroy removes any pending
     * message.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Handle messages
            if (msg.what == 0) {
                Log.e("Progress Handler", "Initiate from timer");
                updateShowInfo(Globals.g_egpChannels);
            } else
                Log.e("Progress Handler", "Error...");

        }
    };

    /**
     * Finishes the activity after Globals.g_playerInactiveTimeout ms pass without a click.
     * initView and every onClick restart the countdown through resetPlayerTimeoutTimer; D-pad
     * presses handled in onKey do not restart it.
     */
    private final Handler mPlayerTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Handle messages
            if (msg.what == 0) {
                finish();
            } else
                Log.e("Progress Handler", "Error...");

        }
    };

    /**
     * Fires when the player has wanted to play for Globals.g_playerLoadTimeout ms without becoming
     * ready. onPlayerStateChanged starts and cancels the timer.
     */
    private final Handler mPlayerLoadTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Handle messages
            if (msg.what == 0) {
                Toast.makeText(MainLiveTVActivity.this, getResources().getString(R.string.player_load_timeout), Toast.LENGTH_SHORT).show();
                finish();
            } else
                Log.e("Progress Handler", "Error...");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is always set, but the views are bound and the channel is requested only in
        // the "TV" branch below. In any other mode the screen shows the bare layout.
        setContentView(R.layout.activity_main);

        MainApplication mainApp = (MainApplication) getApplication();

        Log.v("Before OnCreate", "WHAAAA: " + mainApp.DVR_or_TV);
        if (mainApp.DVR_or_TV.equals("TV")) {
            mainHandler = new Handler();
            // The meter must exist before buildDataSourceFactory(true) on the next line, which
            // hands it to MainApplication.
            BANDWIDTH_METER = DefaultBandwidthMeter.getSingletonInstance(this);
            mediaDataSourceFactory = buildDataSourceFactory(true);
            // Built with the user agent "OTT", but buildMediaSource reads only
            // mediaDataSourceFactory.
            manifestDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "OTT"));


            // Views must be bound before the channel is authenticated, because the reply path
            // (initializePlayer, showCurrentEPG) writes to them.
            initView();


            // A channel plays when every channel is allowed or its ID is in g_allowedChannels.
            // Otherwise a notice dialog opens whose OK button finishes the activity, and no player
            // is ever built.
            if (Globals.g_allChannelsAllowed == false && !Globals.g_allowedChannels.contains(Globals.g_currentChannel.mID)) {


                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getResources().getString(R.string.notice)).setMessage(getResources().getString(R.string.channel_not_in_package))
                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
            } else {
                Log.v("Channel Info", "0...");
                // Passing this as the listener routes the reply to onSuccessLoad, where code 202
                // builds the player.
                ServiceManager.serviceAuthenticateChannel(Globals.g_currentChannel.mID, this);
                Log.v("Channel Info", "1...");

                Log.v("OnCreate", "WHAAAA");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // pausePlayer() toggles, so this resumes playback that onPause stopped; a pause the user
        // chose stays.
        if (player != null) {
            if(!isPlaying && resumeOnReturn)
            pausePlayer();
        }
        Log.v("OnResume", "WHAAAA");
        // Hide the system UI
        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19 (KitKat), so older devices get the same
        // flags without it.
        int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    class VodHolder {

        public ImageView imgVodLogo;
        public RelativeLayout relLayout;
    }


    /**
     * Binds every bottom-bar view and registers this activity as the click listener for the root,
     * the player view and six bar buttons, and as the key listener on the root. It also starts the
     * inactivity timeout, and it must run before initializePlayer, which uses the player view, the
     * seek bar and the star.
     */
    public void initView() {
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(false);
        loadingIndicator = findViewById(R.id.liveLoadingIndicator);

        layoutBottomBar = findViewById(R.id.layoutMainBottomBar);
        imgStar = findViewById(R.id.imgBottomFav);
        imgPause = findViewById(R.id.imgPlayPause);
        txtPause = findViewById(R.id.txtPlayLabel);
        layoutBottomHome = findViewById(R.id.layoutBottomHome);
        layoutBottomDVR = findViewById(R.id.layoutBottomDVR);
        layoutBottomPrev = findViewById(R.id.layoutBottomPrev);
        layoutBottomPause = findViewById(R.id.layoutBottomPause);
        layoutBottomStartOver = findViewById(R.id.layoutBottomStartOver);
        layoutBottomFav = findViewById(R.id.layoutBottomFav);
        txtBottomTime = findViewById(R.id.txtPlayerTime);
        imgBottomLogo = findViewById(R.id.imgBottomLogo);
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

        relMain = findViewById(R.id.relPlayerMain);
        relMain.setOnKeyListener(this);
        relMain.setOnClickListener(this);
        simpleExoPlayerView.setOnClickListener(this);
        layoutBottomHome.setOnClickListener(this);
        layoutBottomDVR.setOnClickListener(this);
        layoutBottomPrev.setOnClickListener(this);
        layoutBottomPause.setOnClickListener(this);
        layoutBottomStartOver.setOnClickListener(this);
        layoutBottomFav.setOnClickListener(this);


        Utils.setTime(this, txtBottomTime);


        resetPlayerTimeoutTimer();

        AspectRatioFrameLayout layout = findViewById(R.id.aspectFrameLayout);
        // 1.7777777 is 16 divided by 9, so the frame keeps a 16:9 shape.
        layout.setAspectRatio(1.7777777f);


        // In live mode the seek bar counts seconds within the current clock hour (max 3600), and
        // its thumb sits at minute*60+second of now. In recording mode updateShowInfo changes the
        // scale to the recording's length in milliseconds.
        prgProgram.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only the program on now can be seeked. While a later guide entry is shown, the
                // thumb snaps back to 0 and nothing seeks.
                if (epgIndex != 0) {
                    seekBar.setProgress(0);
                    return;
                }


                canUpdateProgress = true;


                mHandler.sendEmptyMessageDelayed(3, 5000);

                // Live: the distance between now and the chosen point becomes liveDelay. At
                // 14:20:00 minInSeconds is 1200, so dragging to 600 gives liveDelay = 600000 ms.
                // With a player duration of 3600000 ms the seek target is 3600000 - 600000 - 35500
                // = 2964500 ms.
                if (dvrPreviousCount <= 0) {
                    Calendar calendar = Calendar.getInstance();
                    int minuteNow = calendar.get(calendar.MINUTE);
                    int secondNow = calendar.get(calendar.SECOND);
                    int minInSeconds = minuteNow * 60 + secondNow;


                    liveDelay = (minInSeconds - seekBar.getProgress()) * 1000;
                    long timeElapsed = (player.getDuration() - liveDelay - 35500);
                    player.seekTo(timeElapsed);

                    Log.v("Exo Seek", "Live delay: " + liveDelay);
                } else {
                    // Recording mode: the bar's max is the recording duration in ms, so the
                    // progress is already a position to seek to.
                    long seek = seekBar.getProgress();
                    player.seekTo(seek);
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                if (epgIndex != 0) {
                    seekBar.setProgress(0);
                    return;
                }


                // Pauses the auto-hide and the refresh loop's progress writes until
                // onStopTrackingTouch restores them.
                mHandler.removeMessages(3);
                canUpdateProgress = false;


                Timeline timeline = player.getCurrentTimeline();
                Timeline.Window win = new Timeline.Window();
                win = timeline.getWindow(0, win);
                // C.TIME_UNSET means the window has no known start time. Both branches only log.
                if (win.windowStartTimeMs == C.TIME_UNSET) {

                    Log.v("Exo Seek", "Timeline: NOOOOOOOOOOOOOOO");
                    Log.v("Exo Seek", "Timeline: " + player.getCurrentTimeline().getWindow(0, new Timeline.Window()).windowStartTimeMs + " / Current: " + player.getCurrentPosition());
                } else
                    Log.v("Exo Seek", "Timeline: " + player.getCurrentTimeline().getWindow(0, new Timeline.Window()).windowStartTimeMs + " / Current: " + player.getCurrentPosition());

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (epgIndex != 0) {
                    seekBar.setProgress(0);
                    return;
                }


                // Live mode keeps the thumb from passing the present second. At 14:20:00 (1200 s)
                // a drag to 1500 is set back to 1200, and the listener is called again with 1200,
                // which passes.
                if (dvrPreviousCount <= 0) {
                    Calendar calendar = Calendar.getInstance();
                    int minuteNow = calendar.get(calendar.MINUTE);
                    int secondNow = calendar.get(calendar.SECOND);
                    int minInSeconds = minuteNow * 60 + secondNow;

                    if (progress > minInSeconds)
                        prgProgram.setProgress(minInSeconds);

                }

            }
        });


        // The thumbnail is used only when it holds "://", so it is an absolute URL. Otherwise the
        // image name is appended to Constants.imageUrl. Picasso loads the image asynchronously
        // into the bottom logo.
        String imgUrl = Constants.imageUrl + Globals.g_currentChannel.mImage;
        if (Globals.g_currentChannel.mThumbImage.length() > 0 && Globals.g_currentChannel.mThumbImage.contains("://"))
            imgUrl = Globals.g_currentChannel.mThumbImage;


        Picasso.with(getApplicationContext()).load(imgUrl).into(imgBottomLogo);
        Log.v("imgBottom", Constants.imageUrl + Globals.g_currentChannel.mImage);


    }

    public void setBottomBarInfo() {
    }


    // Internal methods
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((MainApplication) getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }


    /**
     * Runs on code 202 and builds the player only when none exists yet, so a repeated 202 reuses
     * the current player and only refreshes the star. The built player plays
     * Globals.g_currentStreamUrl.
     */
    private void initializePlayer() {


        Log.v("Initializing player", "playerrrrrrrrrr <<<");

        Intent intent = getIntent();
        boolean needNewPlayer = player == null;

        if (needNewPlayer) {
            boolean abrSuccess = false;
            ExoTrackSelection.Factory trackSelectionFactory = null;
            // Track selection choice: a missing extra or "default" picks adaptive, "random" picks
            // random, and any other value leaves abrSuccess false and reaches the adaptive
            // fallback below.
            String abrAlgorithm = intent.getStringExtra("abr_algorithm");
            if (abrAlgorithm != null && !"default".equals(abrAlgorithm)) {
                if ("random".equals(abrAlgorithm)) {
                    trackSelectionFactory = new RandomTrackSelection.Factory();
                    abrSuccess = true;
                }
            } else {
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                abrSuccess = true;
            }
            if (abrSuccess) {
                trackSelector =
                        new DefaultTrackSelector(this, trackSelectionFactory);
            } else {
                // Unknown algorithm: fall back to adaptive selection with the bandwidth meter
                ExoTrackSelection.Factory adaptiveTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory();
                trackSelector =
                        new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);
            }
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this);
            // Arguments are min buffer, max buffer, buffer before first playback and buffer after
            // a rebuffer, in ms: 32768, 65536, 3072 and 1024.
            DefaultLoadControl loadControl =
                    new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(32 * 1024, 64 * 1024, 3 * 1024, 1 * 1024)
                            .build();
            player =
                    new SimpleExoPlayer.Builder(
                            this,
                            renderersFactory).setTrackSelector(
                            trackSelector).setLoadControl(
                            loadControl).setBandwidthMeter(BANDWIDTH_METER).build();


            // Registers this activity for player callbacks; onPlayerStateChanged drives the
            // loading indicator, the load timeout and the exoPlayerPlaying flag.
            player.addListener(this);

            simpleExoPlayerView.setPlayer(player);
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            player.setPlayWhenReady(true);
            // Seconds in one hour, matching the live seek bar scale.
            prgProgram.setMax(3600);

        }

        if (needNewPlayer) {
            intent.getAction();

            Log.v("ExoChannel", "" + Uri.parse(Globals.g_currentStreamUrl).toString());
            MediaSource mediaSource =
                    buildMediaSource(Uri.parse(Globals.g_currentStreamUrl));
            Log.v("Channel Info", "After set URL");
            // Prepares without resetting position or state and asks for playback. isPlaying is set
            // true so the next pause button press pauses.
            player.prepare(mediaSource, false, false);
            player.setPlayWhenReady(true);
            isPlaying = true;

        }

        // Shows the filled star when the current channel is already a favorite.
        if (Globals.g_currentChannel.isFav)
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
        else
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
    }

    /**
     * Util.inferContentType looks at the URI's path, for example a ".m3u8" ending infers HLS and
     * ".mpd" infers DASH, and the matching ExoPlayer source factory is used. Every branch shares
     * mediaDataSourceFactory. Recording URLs end in "master.m3u8", so they take the HLS branch. A
     * type outside these four throws IllegalStateException to the caller.
     */
    private MediaSource buildMediaSource(Uri uri) {
        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return ((MainApplication) getApplication())
                .buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Records whether playback was running and pauses it only then. A user who had already
        // paused keeps resumeOnReturn false, so onResume leaves playback paused.
        if (player != null) {
            resumeOnReturn = isPlaying;
            if(isPlaying)
            pausePlayer();
        }


        Log.v("OnPause", "WHAAAA");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the player, then drops pending messages of three handlers so the
        // refresh loop and both timeouts do not run on the finished activity.
        if (player != null) {
            player.stop();
            player.release();
            Log.v("OnPause", "WHAAAA");
        }
        progressHandler.removeCallbacksAndMessages(null);
        mPlayerTimeoutHandler.removeCallbacksAndMessages(null);
        mPlayerLoadTimeoutHandler.removeCallbacksAndMessages(null);
        Log.v("OnDestroy", "WHAAAA");
    }

    /**
     * Shows the bar with a slide-in animation and posts the 10-second auto-hide.
     * isAnimatingBottomView is true from animation start to end.
     */
    public void bottomBarAnimation() {
        layoutBottomBar.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_top_bottombar);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        layoutBottomBar.startAnimation(animation);
        mHandler.sendEmptyMessageDelayed(3, 10000);
    }

    /**
     * Slides the bar out and, once the animation ends, removes it from layout. It also puts the
     * guide view back on the current program (epgIndex 0, next arrow bright, previous arrow
     * dimmed), so the next opening starts at "now".
     */
    public void bottomBarHideAnimation() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_bottombar);
        layoutBottomBar.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                isAnimatingBottomView = true;


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutBottomBar.setVisibility(View.GONE);
                layoutBottomBar.clearAnimation();

                epgIndex = 0;
                nextEpg.setAlpha(1.0f);
                previousEpg.setAlpha(0.4f);


                isAnimatingBottomView = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }


    /**
     * Requests the guide for the current channel; the list arrives in Globals.g_egpChannels and
     * onSuccessLoad(200) shows it.
     */
    public void loadEpgInfo() {
        ServiceManager.serviceLoadEpgInfo(Globals.g_currentChannel.mID, this);
    }

    /**
     * Toggles between play and pause and does nothing before the player exists. The icon and label
     * show the action the next press will take: after pausing they read "resume", and after
     * resuming they read "pause".
     */
    public void pausePlayer() {

        if (player == null)
            return;

        if (isPlaying) {
            imgPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            txtPause.setText(getString(R.string.main_bottom_resume));
            isPlaying = false;
            player.setPlayWhenReady(isPlaying);
        } else {
            imgPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            txtPause.setText(getString(R.string.main_bottom_pause));
            isPlaying = true;
            player.setPlayWhenReady(isPlaying);
        }

    }


    /**
     * Flips the favorite flag locally first and updates the star, then sends "1" to add or "0" to
     * remove. The local flag keeps the new value whatever the server replies.
     */
    public void starFav() {
        Globals.g_currentChannel.isFav = !Globals.g_currentChannel.isFav;
        if (Globals.g_currentChannel.isFav) {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            ServiceManager.serviceToggleFavoriteChannel(Globals.g_currentChannel.mID, "1", this);
        } else {
            imgStar.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
            ServiceManager.serviceToggleFavoriteChannel(Globals.g_currentChannel.mID, "0", this);
        }

    }

    /**
     * Live mode (dvrPreviousCount 0) jumps to the top of the current clock hour, but only after
     * minutesRemaining has been set. Recording mode moves one hour nearer to live.
     * onPlayerStateChanged also calls it when playback ends, which chains from one finished hour
     * to the next.
     */
    public void startOver() {

        if (dvrPreviousCount <= 0) {
            if (minutesRemaining >= 0) {
                Calendar calendar = Calendar.getInstance();
                int minuteNow = calendar.get(calendar.MINUTE);
                int secondNow = calendar.get(calendar.SECOND);
                int minInSeconds = minuteNow * 60 + secondNow;


                // The whole elapsed part of the hour becomes the delay. At 14:20:15 that is 1215
                // s, so liveDelay = 1215000 ms and the seek target is duration - 1215000 - 35500,
                // while the thumb goes to 0.
                liveDelay = minInSeconds * 1000;

                long timeElapsed = (player.getDuration() - liveDelay - 35500);


                prgProgram.setProgress(0);
                Log.v("Exo Seek", "Start over: " + liveDelay);
                player.seekTo(timeElapsed);
            }
        } else {
            // Stepping one hour forward; reaching 0 returns to the live stream and restores the
            // start-over icon and label with liveDelay 0. At 1 the label already reads "live",
            // because the next press returns to live.
            dvrPreviousCount--;

            player.stop();

            boolean live = false;

            if (dvrPreviousCount == 0) {
                ImageView img = findViewById(R.id.layoutBottomStartOverImageView);
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_startover));

                TextView txt = findViewById(R.id.layoutBottomStartOverTextLabel);
                txt.setText(getString(R.string.main_bottom_start));
                live = true;
                liveDelay = 0;
            }

            if (dvrPreviousCount == 1) {
                TextView txt = findViewById(R.id.layoutBottomStartOverTextLabel);
                txt.setText(getString(R.string.main_bottom_live));
            }

            final boolean finalLive = live;
            // The new player is built 100 ms later on a fresh Handler; playDvrRecording releases
            // the stopped player before building its replacement.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    playDvrRecording(finalLive);

                }
            }, 100);


        }


    }

    /**
     * Adds one hour of look-back, stops playback and turns the start-over button into a "next"
     * button. At count 1 its label reads "live", since one start-over press returns to the live
     * stream. Each press starts the recording for the clock hour that many hours back.
     */
    public void playPrevious() {
        if (player == null) // the channel is still authenticating
            return;
        dvrPreviousCount++;
        boolean initialReturnToLive = false;
        player.stop();

        ImageView img = findViewById(R.id.layoutBottomStartOverImageView);
        img.setImageDrawable(getResources().getDrawable(R.drawable.ic_next1));

        TextView txt = findViewById(R.id.layoutBottomStartOverTextLabel);
        txt.setText(getString(R.string.main_bottom_next));

        if (dvrPreviousCount == 1) {
            txt.setText(getString(R.string.main_bottom_live));
        }


        playDvrRecording(initialReturnToLive);


    }

    /**
     * This releases the player before and builds a new one on every call, assigning it to player
     * and trackSelector. changeAudio and the progress code then use the new ones.
     */
    public void playDvrRecording(boolean returnToLive) {
        // Counts back dvrPreviousCount hours. Calendar.add carries across midnight, so at 00:30
        // with a count of 1 the previous day's 23 o'clock is used.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH");
        calendar.add(Calendar.HOUR_OF_DAY, -dvrPreviousCount);

        // g_timezoneDifference must have a sign followed by at least two hour digits, or substring
        // throws. The hours and minutes shift the time: "+0530" gives -5 h -30 min and "-0500"
        // gives +5 h.
        if (!Globals.g_timezoneDifference.equals("+0000")) {
            int addHour;
            int addMinute = Integer.parseInt(Globals.g_timezoneDifference.substring(3));

            if (Globals.g_timezoneDifference.substring(0, 1).equals("+")) {
                addHour = 0 - Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
                addMinute = 0 - addMinute;
            } else {
                addHour = Integer.parseInt(Globals.g_timezoneDifference.substring(1, 3));
            }
            calendar.add(Calendar.HOUR_OF_DAY, addHour);
            calendar.add(Calendar.MINUTE, addMinute);
        }


        // Minutes are always written as "-00", so the name points at the start of an hour, in the
        // form yyyy-MM-dd_HH-00.
        String hour = fmt.format(calendar.getTime()) + "-00";


        // mTranscodeLevels picks the renditions in the playlist name: "2" lists low and hi, "3"
        // lists low, med and hi, and any other value uses the single "_hi.mp4" file. With ID 12
        // and level "2", the URL is mDvrDir + "/channel-12_" + the hour +
        // "_,low,hi,.mp4.urlset/master.m3u8".
        String transcodeVal = "_hi.mp4/master.m3u8";
        if (Globals.g_currentChannel.mTranscodeLevels.equals("2"))
            transcodeVal = "_,low,hi,.mp4.urlset/master.m3u8";
        else if (Globals.g_currentChannel.mTranscodeLevels.equals("3"))
            transcodeVal = "_,low,med,hi,.mp4.urlset/master.m3u8";

        String fileUrl = "";
        if (!returnToLive) {
            fileUrl = Globals.g_currentChannel.mDvrDir + "/channel-" + Globals.g_currentChannel.mID + "_" + hour + transcodeVal;
            Log.v("Timeshift", "Play recording: " + fileUrl);
        } else {
            // Returning to live plays the channel's own stream URL instead of a recording.
            fileUrl = Globals.g_currentStreamUrl;
            Log.v("Timeshift", "Will return to live");
        }


        Intent intent = getIntent();
        ExoTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();


        // Every call replaces trackSelector, so the audio dialog later works on the new player's
        // tracks.
        trackSelector =
                new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this);

        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(32 * 1024, 64 * 1024, 3 * 1024, 1 * 1024)
                        .build();

        // The old player is released before the field is overwritten so it does not keep decoders
        // and its listener registration.
        if (player != null)
            player.release();
        player =
                new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();


        player.addListener(this);

        simpleExoPlayerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // Resets the bar to the one-hour scale; in recording mode the refresh loop then sets the
        // max to the recording duration once it is known.
        prgProgram.setMax(3600);

        intent.getAction();


        MediaSource mediaSource = buildMediaSource(Uri.parse(fileUrl));
        player.prepare(mediaSource, false, false);
        player.setPlayWhenReady(true);
        isPlaying = true;
    }


    @Override
    public void onClick(View view) {
        // Every click restarts the inactivity timeout, so taps on any bar control keep the
        // activity open.
        Log.v("TappedRelPlayerMain", "onClick");
        resetPlayerTimeoutTimer();

        switch (view.getId()) {
            case R.id.relPlayerMain:
            case R.id.player_view:

                Log.v("TappedRelPlayerMain", "Visible: " + layoutBottomBar.getVisibility());
                // Tapping the video toggles the bar, and taps during an animation are ignored. A
                // manual hide also drops the pending auto-hide so it does not run again on a
                // hidden bar.
                if (layoutBottomBar.getVisibility() != View.VISIBLE) {


                    if (!isAnimatingBottomView) {
                        bottomBarAnimation();
                    }


                } else {


                    if (!isAnimatingBottomView) {
                        bottomBarHideAnimation();
                        mHandler.removeMessages(3);
                    }


                }
                break;

            case R.id.layoutBottomPause:
                // Pause, favorite and previous restart the 10-second auto-hide so the bar stays
                // open while in use; start-over does not restart it.
                pausePlayer();
                resetBarTimer();
                break;

            case R.id.layoutBottomFav:
                starFav();
                resetBarTimer();
                break;

            case R.id.layoutBottomPrev:
                resetBarTimer();
               playPrevious();
                break;

            case R.id.layoutBottomStartOver:
                startOver();
                break;

            case R.id.layoutBottomDVR:

                // Recording browsing opens only for channels with mDvrEnabled. The application
                // mode is switched to "DVR" before DVRActivity starts.
                if (Globals.g_currentChannel.mDvrEnabled) {
                    Intent intent = new Intent(this, DVRActivity.class);
                    ((MainApplication) getApplication()).DVR_or_TV = "DVR";
                    startActivity(intent);
                } else
                    Toast.makeText(this, getResources().getString(R.string.main_dvr_not_available), Toast.LENGTH_SHORT).show();
                break;

            case R.id.layoutBottomHome:
                // Home returns to whatever screen started this activity.
                this.finish();
                break;
        }
    }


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

        // A finished stream, normally the end of an hour-long recording, calls startOver, which
        // moves one hour toward live or seeks to the start of the hour when live.
        if (playbackState == Player.STATE_ENDED) {
            Log.v("Timeshift DVR", "DVR file ended. Starting next one! " + dvrPreviousCount);
            startOver();

        }

        // The load timeout runs only while playback is wanted but not ready, and it is cleared
        // once ready or paused. If it expires, mPlayerLoadTimeoutHandler shows a toast and finishes.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            // exoPlayerPlaying is true only here, so the refresh loop writes progress only while
            // frames are actually playing. Any wanted-but-not-ready state, including buffering,
            // idle and ended, shows the loading spinner.
            exoPlayerPlaying = true;
            mPlayerLoadTimeoutHandler.removeMessages(0);
            loadingIndicator.setVisibility(View.GONE);
        } else if (playWhenReady) {
            resetPlayerLoadTimeoutTimer();
            exoPlayerPlaying = false;
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            // Player paused in any state

            exoPlayerPlaying = false;
            mPlayerLoadTimeoutHandler.removeMessages(0);
        }


    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {
        // Logs the cause for source, renderer and unexpected errors and takes no other action;
        // playback is not retried and other error types are not logged.
        ExoPlaybackException error = (ExoPlaybackException) playbackException;
        String TAG = "Exo ERROR";
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Log.e(TAG, "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;

            case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;

            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
        }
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
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // D-pad down opens the hidden bar. Returning false lets the key event continue to other
        // handlers, and key presses do not restart the inactivity timeout.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (layoutBottomBar.getVisibility() != View.VISIBLE)
                        bottomBarAnimation();
                    break;


            }

        }

        return false;
    }


    ///////////////////////////// INTERFACE FUNCTIONS ////////////////////////
    public void setEpgInfo() {
        // Shows the entry at epgIndex from the global guide list.
        showCurrentEPG(Globals.g_egpChannels);
    }

    @Override
    public void onSuccessLoad(int type) {
        // 200 shows the guide and starts the refresh loop; 400 only refreshes with whatever list
        // is already held; 401 clears preferences and opens LoginActivity with CLEAR_TOP; 999
        // shows the no-internet toast and finishes; 202 builds the player and then asks for the
        // guide. Other codes are ignored.
        switch (type) {
            case 200:
                setEpgInfo();
                updateShowInfo(Globals.g_egpChannels);
                break;

            case 400:
                updateShowInfo(Globals.g_egpChannels);
                break;

            case 401:
                Utils.clearPreference(this);
                Intent intent = new Intent(MainLiveTVActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case 999:
                Toast.makeText(MainLiveTVActivity.this, getResources().getString(R.string.login_no_internet), Toast.LENGTH_SHORT).show();
                finish();
                break;

            case 202:
                initializePlayer();
                loadEpgInfo();
                break;


        }
    }

    @Override
    public void showDialog() {

    }

    @Override
    public void hideDialog() {

    }


    /**
     * Opens the track selection dialog for the current trackSelector when it has tracks to list,
     * and otherwise shows the "please wait" toast. Dismissing the dialog calls
     * dismissedAudioDialog.
     */
    public void changeAudio(View v) {
        if (TrackSelectionDialog.willHaveContent(trackSelector)) {
            isShowingTrackSelectionDialog = true;
            TrackSelectionDialog trackSelectionDialog =
                    TrackSelectionDialog.createForTrackSelector(
                            trackSelector,
                            /* onDismissListener= */ dismissedDialog -> dismissedAudioDialog());

            trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
        } else {

            Toast.makeText(this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Restores sticky immersive full screen and clears FLAG_NOT_FOCUSABLE on the window after the
     * dialog closes.
     */
    public void dismissedAudioDialog() {
        isShowingTrackSelectionDialog = false;
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void showCurrentEPG(List<EpgModel> epgList) {
        // A list needs at least two entries; a single entry shows the no-info text and dims the
        // next arrow.
        if (epgList != null && epgList.size() > 1) {
            EpgModel epgNow = epgList.get(epgIndex);

            txtBottomEPGName.setText(epgNow.mName);
            txtBottomEPGDescription.setText(epgNow.mDescription);

        } else {
            txtBottomEPGName.setText(getResources().getString(R.string.main_bottom_noinfo));
            txtBottomEPGDescription.setText("");
            nextEpg.setAlpha(0.4f);
        }


        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");
        String currDate = fmt.format(calendar.getTime());

        Log.v("CurrentTime", currDate + " " + (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 1000);

        // The time labels describe the current clock hour, not the guide entry. At 14:20:15 they
        // read "14:00" and "15:00", 40 minutes remain, and the thumb goes to 1215 of 3600.
        SimpleDateFormat fmtDate = new SimpleDateFormat("HH");
        int minuteNow = calendar.get(calendar.MINUTE);
        int secondNow = calendar.get(calendar.SECOND);
        String dateStart = fmtDate.format(calendar.getTime()) + ":00";
        long unixdate = calendar.getTimeInMillis() + (1000 * 60 * 60);
        calendar.setTimeInMillis(unixdate);
        String dateEnd = fmtDate.format(calendar.getTime()) + ":00";

        int minInSeconds = minuteNow * 60 + secondNow;

        txtTimeStart.setText(dateStart);
        txtTimeEnd.setText(dateEnd);

        minutesRemaining = 60 - minuteNow;
        txtTimeRemain.setText(Integer.toString(minutesRemaining) + " " + getString(R.string.main_bottom_remaining));

        if (epgIndex == 0) {
            prgProgram.setMax(3600);
            prgProgram.setProgress(minInSeconds);
        }
    }

    /**
     * Moves through the guide with the previous and next arrows; lists with fewer than two entries
     * are ignored. Previous stops at 0 and next stops at the last index, and the arrow at an end
     * is dimmed to 0.4.
     */
    public void loadNextPrevEPG(View v) {
        if (v == previousEpg || v == nextEpg) {
            if (Globals.g_egpChannels.size() <= 1)
                return;

            resetBarTimer();

            Calendar calendar = Calendar.getInstance();

            if (v == previousEpg) {
                if (epgIndex > 0) {
                    nextEpg.setAlpha(1.0f);
                    epgIndex--;

                    if (epgIndex == 0) {
                        previousEpg.setAlpha(0.4f);
                    }

                }

            } else if (v == nextEpg) {
                previousEpg.setAlpha(1.0f);
                prgProgram.setProgress(0);
                if (epgIndex < Globals.g_egpChannels.size() - 1)
                    epgIndex++;

                if (epgIndex == Globals.g_egpChannels.size() - 1) {
                    nextEpg.setAlpha(0.4f);

                }
            }

            if (epgIndex < Globals.g_egpChannels.size()) {
                EpgModel epgNow = Globals.g_egpChannels.get(epgIndex);
                txtBottomEPGName.setText(epgNow.mName);
                txtBottomEPGDescription.setText(epgNow.mDescription);


                SimpleDateFormat fmtDate = new SimpleDateFormat("HH");
                fmtDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                // mShowTime and mDuration are read as seconds since 1970 and formatted in GMT as
                // whole hours. mShowTime 7200 with mDuration 3600 shows "02:00" to "03:00".
                String dateStart = fmtDate.format(Integer.parseInt(epgNow.mShowTime) * 1000L) + ":00";
                String dateEnd = fmtDate.format((Integer.parseInt(epgNow.mShowTime) + Integer.parseInt(epgNow.mDuration)) * 1000L) + ":00";


                SimpleDateFormat fmtDateNow = new SimpleDateFormat("HH");

                int minuteNow = calendar.get(calendar.MINUTE);
                int secondNow = calendar.get(calendar.SECOND);
                String dateStartNow = fmtDateNow.format(calendar.getTime()) + ":00";
                long unixdate = calendar.getTimeInMillis() + (1000 * 60 * 60);
                calendar.setTimeInMillis(unixdate);
                String dateEndNow = fmtDateNow.format(calendar.getTime()) + ":00";

                int minInSeconds = minuteNow * 60 + secondNow;


                // Only the program on now gets live progress and clock-hour labels; later entries
                // show an empty bar and the "coming up" label.
                if (epgIndex == 0) {
                    prgProgram.setMax(3600);
                    prgProgram.setProgress(minInSeconds);
                } else {
                    prgProgram.setMax(3600);
                    prgProgram.setProgress(0);
                }

                if (epgIndex == 0) {
                    txtTimeStart.setText(dateStartNow);
                    txtTimeEnd.setText(dateEndNow);
                    minutesRemaining = 60 - minuteNow;
                    txtTimeRemain.setText(Integer.toString(minutesRemaining) + " " + getString(R.string.main_bottom_remaining));
                } else {
                    txtTimeStart.setText(dateStart);
                    txtTimeEnd.setText(dateEnd);
                    txtTimeRemain.setText(getString(R.string.main_bottom_comingup));
                }


            }
        }

    }

    /**
     * Refreshes the guide text and the seek bar every 5 s. The text changes only while the current
     * program is shown. The bar moves only while the player is playing, no drag is in progress and
     * epgIndex is 0.
     */
    public void updateShowInfo(List<EpgModel> epgList) {

        didInitializeUpdateShowInfo = true;

        Calendar calendar = Calendar.getInstance();
        boolean needReloadEPG = false;
        double currentTime = 0;

        if (epgList != null && epgList.size() > 0) {
            if (epgIndex < epgList.size()) {
                EpgModel epgNow = epgList.get(epgIndex);


                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                String date = df.format(calendar.getTime());
                date = date + " GMT";
                // Both ways give epoch seconds shifted by the local zone offset. The second
                // formats local wall-clock time, appends " GMT" and parses it back. In a UTC+2
                // zone, currentTime is the true epoch seconds plus 7200, and mShowTime + mDuration
                // are compared against that value.
                currentTime = (calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 1000;


                try {
                    SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
                    Date myDate = destFormat.parse(date);
                    currentTime = myDate.getTime() / 1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // This applies only while viewing the first entry and only if a second entry
                // exists. When the first entry has ended by now, the second entry is shown
                // instead and a fresh EPG load is requested at the end of this method.
                if (epgIndex == 0 && Long.parseLong(epgNow.mShowTime) + Long.parseLong(epgNow.mDuration) <= currentTime && epgIndex + 1 < epgList.size()) {
                    needReloadEPG = true;
                    epgNow = epgList.get(epgIndex + 1);
                }

                if (epgIndex == 0) {
                    txtBottomEPGName.setText(epgNow.mName);
                    txtBottomEPGDescription.setText(epgNow.mDescription);
                }
            }
        }

        Log.v("Progress Handler", "Inside");

        if (exoPlayerPlaying && canUpdateProgress && epgIndex == 0) {
            SimpleDateFormat fmtDate = new SimpleDateFormat("HH");

            int minuteNow = calendar.get(calendar.MINUTE);
            int secondNow = calendar.get(calendar.SECOND);
            String dateStart = fmtDate.format(calendar.getTime()) + ":00";
            long unixdate = calendar.getTimeInMillis() + (1000 * 60 * 60);
            calendar.setTimeInMillis(unixdate);
            String dateEnd = fmtDate.format(calendar.getTime()) + ":00";

            txtTimeStart.setText(dateStart);
            txtTimeEnd.setText(dateEnd);

            minutesRemaining = 60 - minuteNow;
            txtTimeRemain.setText(Integer.toString(minutesRemaining) + " " + getString(R.string.main_bottom_remaining));

            if (dvrPreviousCount <= 0) {
                int minInSeconds = minuteNow * 60 + secondNow;

                // Live progress lags the clock by liveDelay. At 14:30:00 with liveDelay 600000 ms
                // the thumb goes to 1800 - 600 = 1200. A negative result is clamped to 0 by the
                // SeekBar.
                int delay = (int) (liveDelay / 1000);
                minInSeconds = minInSeconds - delay;

                prgProgram.setMax(3600);
                prgProgram.setProgress(minInSeconds);
                Log.v("Progress Handler", "Setting progress to " + minInSeconds);
                Log.v("SeekText", "" + txtTimeRemain.getText());

            } else {
                if (player != null) {
                    // Only a positive duration is used, since an unknown duration is negative.
                    // With duration 3600000 ms and position 1230000 ms the bar uses milliseconds,
                    // and the remaining minutes are 60 - 20 = 40.
                    if (player.getDuration() > 0) {
                        prgProgram.setMax((int) player.getDuration());
                        prgProgram.setProgress((int) player.getCurrentPosition());

                        minutesRemaining = ((int) player.getDuration() / 1000 / 60) - ((int) player.getCurrentPosition() / 1000 / 60);
                        txtTimeRemain.setText(Integer.toString(minutesRemaining) + " " + getString(R.string.main_bottom_remaining));
                    }
                }
            }
        } else {
            Log.v("Progress Handler", "Why not? " + epgIndex + " and " + canUpdateProgress);
        }

        // After the current program ends, the guide is requested again so the list moves forward.
        // The reply reaches onSuccessLoad(200), which calls this method again.
        if (needReloadEPG) {
            loadEpgInfo();
        }
        // This method reschedules itself every 5 s through progressHandler. An outside call
        // replaces the pending message, so one loop runs at a time.
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessageDelayed(0, 5000);
    }


    /**
     * Sets the live clock-hour labels and progress from the clock alone. Unlike updateShowInfo, it
     * ignores liveDelay, epgIndex and recording mode.
     */
    public void updateProgressBar() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat fmtDate = new SimpleDateFormat("HH");

        int minuteNow = calendar.get(calendar.MINUTE);
        int secondNow = calendar.get(calendar.SECOND);
        String dateStart = fmtDate.format(calendar.getTime()) + ":00";
        long unixdate = calendar.getTimeInMillis() + (1000 * 60 * 60);
        calendar.setTimeInMillis(unixdate);
        String dateEnd = fmtDate.format(calendar.getTime()) + ":00";

        int minInSeconds = minuteNow * 60 + secondNow;

        prgProgram.setMax(3600);
        prgProgram.setProgress(minInSeconds);

        txtTimeStart.setText(dateStart);
        txtTimeEnd.setText(dateEnd);

        minutesRemaining = 60 - minuteNow;
        txtTimeRemain.setText(Integer.toString(minutesRemaining) + " " + getString(R.string.main_bottom_remaining));
    }

    /**
     * Removing first keeps only one pending hide, so each call restarts the 10-second countdown
     * instead of adding another.
     */
    public void resetBarTimer() {
        mHandler.removeMessages(3);
        mHandler.sendEmptyMessageDelayed(3, 10000);
    }

    /**
     * Remove then post, so only one timeout is ever pending and each user click pushes it back by
     * the full interval.
     */
    public void resetPlayerTimeoutTimer() {
        mPlayerTimeoutHandler.removeMessages(0);
        mPlayerTimeoutHandler.sendEmptyMessageDelayed(0, Globals.g_playerInactiveTimeout);
    }

    /**
     * Same remove-then-post pattern for the load timeout. onPlayerStateChanged calls it on each
     * wanted-but-not-ready state, so the countdown restarts at each such transition.
     */
    public void resetPlayerLoadTimeoutTimer() {
        mPlayerLoadTimeoutHandler.removeMessages(0);
        mPlayerLoadTimeoutHandler.sendEmptyMessageDelayed(0, Globals.g_playerLoadTimeout);
    }
}
