// Stand-in for the AwesomeSplash library (com.viksaa.sssplash), which no package registry serves;
// written from its caller SplashActivity. It shows the configured background, then animates the logo
// and then the title with the configured YoYo techniques and durations, and calls animationsFinished().
package com.viksaa.sssplash.lib.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public abstract class AwesomeSplash extends Activity {

    private ConfigSplash mConfigSplash;
    private ImageView mLogo;
    private TextView mTitle;

    public abstract void initSplash(ConfigSplash configSplash);

    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfigSplash = new ConfigSplash();
        initSplash(mConfigSplash);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(mConfigSplash.getBackgroundColor(), getTheme()));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);

        mLogo = new ImageView(this);
        mLogo.setImageResource(mConfigSplash.getLogoSplash());
        mLogo.setVisibility(View.INVISIBLE);
        column.addView(mLogo);

        mTitle = new TextView(this);
        mTitle.setText(mConfigSplash.getTitleSplash());
        mTitle.setTextColor(getResources().getColor(mConfigSplash.getTitleTextColor(), getTheme()));
        mTitle.setTextSize(mConfigSplash.getTitleTextSize());
        mTitle.setTypeface(Typeface.createFromAsset(getAssets(), mConfigSplash.getTitleFont()));
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setVisibility(View.INVISIBLE);
        column.addView(mTitle);

        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The circular reveal duration serves here only as a delay before the logo appears, since
        // this stub shows the background at once and plays no reveal, unlike the library, which
        // reveals its background over that time.
        root.postDelayed(this::animateLogo, mConfigSplash.getAnimCircularRevealDuration());
    }

    private void animateLogo() {
        mLogo.setVisibility(View.VISIBLE);
        YoYo.with(mConfigSplash.getAnimLogoSplashTechnique())
                .duration(mConfigSplash.getAnimLogoSplashDuration())
                .onEnd(animator -> animateTitle())
                .playOn(mLogo);
    }

    private void animateTitle() {
        mTitle.setVisibility(View.VISIBLE);
        YoYo.with(mConfigSplash.getAnimTitleTechnique())
                .duration(mConfigSplash.getAnimTitleDuration())
                .onEnd(animator -> animationsFinished())
                .playOn(mTitle);
    }
}
