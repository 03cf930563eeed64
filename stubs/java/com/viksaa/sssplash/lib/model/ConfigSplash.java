// Stand-in for the AwesomeSplash library (com.viksaa.sssplash), which no package registry serves:
// the splash settings, with the setters SplashActivity calls and the getters AwesomeSplash reads.
package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

public class ConfigSplash {

    private int mBackgroundColor;
    private int mAnimCircularRevealDuration;
    /**
     * Both reveal flags are stored with no getter, so in this stub they change nothing, whereas
     * the library uses them to choose where its background reveal starts.
     */
    private int mRevealFlagX;
    private int mRevealFlagY;
    private int mLogoSplash;
    private int mAnimLogoSplashDuration;
    private Techniques mAnimLogoSplashTechnique;
    private String mTitleSplash;
    private int mTitleTextColor;
    private float mTitleTextSize;
    private int mAnimTitleDuration;
    private Techniques mAnimTitleTechnique;
    private String mTitleFont;

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public int getAnimCircularRevealDuration() {
        return mAnimCircularRevealDuration;
    }

    public void setAnimCircularRevealDuration(int animCircularRevealDuration) {
        mAnimCircularRevealDuration = animCircularRevealDuration;
    }

    public void setRevealFlagX(int revealFlagX) {
        mRevealFlagX = revealFlagX;
    }

    public void setRevealFlagY(int revealFlagY) {
        mRevealFlagY = revealFlagY;
    }

    public int getLogoSplash() {
        return mLogoSplash;
    }

    public void setLogoSplash(int logoSplash) {
        mLogoSplash = logoSplash;
    }

    public int getAnimLogoSplashDuration() {
        return mAnimLogoSplashDuration;
    }

    public void setAnimLogoSplashDuration(int animLogoSplashDuration) {
        mAnimLogoSplashDuration = animLogoSplashDuration;
    }

    public Techniques getAnimLogoSplashTechnique() {
        return mAnimLogoSplashTechnique;
    }

    public void setAnimLogoSplashTechnique(Techniques animLogoSplashTechnique) {
        mAnimLogoSplashTechnique = animLogoSplashTechnique;
    }

    public String getTitleSplash() {
        return mTitleSplash;
    }

    public void setTitleSplash(String titleSplash) {
        mTitleSplash = titleSplash;
    }

    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    public void setTitleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
    }

    public float getTitleTextSize() {
        return mTitleTextSize;
    }

    public void setTitleTextSize(float titleTextSize) {
        mTitleTextSize = titleTextSize;
    }

    public int getAnimTitleDuration() {
        return mAnimTitleDuration;
    }

    public void setAnimTitleDuration(int animTitleDuration) {
        mAnimTitleDuration = animTitleDuration;
    }

    public Techniques getAnimTitleTechnique() {
        return mAnimTitleTechnique;
    }

    public void setAnimTitleTechnique(Techniques animTitleTechnique) {
        mAnimTitleTechnique = animTitleTechnique;
    }

    public String getTitleFont() {
        return mTitleFont;
    }

    public void setTitleFont(String titleFont) {
        mTitleFont = titleFont;
    }
}
