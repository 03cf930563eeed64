/*
 * Describes one video item as strings plus a favorite flag that starts false.
 */
package com.velmedor.mobile.tepatv.model;

public class VodModel {
    public String mID;
    public String mName;
    public String mImage;
    public String mCategory;
    public String mSubCategory;
    public String mEpisode;
    public String mSeason;
    public String mLink;
    public String mAge;
    /**
     * Kept as text; VodInfoFragment formats it when numeric and parses it as a float before play.
     */
    public String mPrice;
    public String mDescription;
    public String mLocation;
    public String mYear;
    /**
     * Compared with "show" to pick image placeholders.
     */
    public String mIsMovie;
    public boolean isFav = false;
}
