/*
 * Builds the ExoPlayer data source factories for playback. The HTTP factory sends a user agent
 * made by Util.getUserAgent from the context and "OTT", and the same bandwidth meter listens to
 * both factories' transfers. The DefaultDataSource factory serves local and other non-HTTP
 * addresses itself and hands HTTP ones to that HTTP factory.
 */
package com.velmedor.mobile.tepatv;

import android.app.Application;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class MainApplication extends Application {

    // "TV" while the live player plays the channel, "DVR" while DVRActivity plays recordings.
    public String DVR_or_TV = "TV";

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSource.Factory(this, buildHttpDataSourceFactory(bandwidthMeter))
                .setTransferListener(bandwidthMeter);
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, "OTT"))
                .setTransferListener(bandwidthMeter);
    }
}
