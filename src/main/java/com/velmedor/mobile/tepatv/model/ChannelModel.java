/*
 * Describes a live channel with number, name, images, language, stream address and DVR settings,
 * plus a favorite flag.
 */
package com.velmedor.mobile.tepatv.model;

public class ChannelModel {
    public String mID;
    public String mChannelNumber;
    public String mName;
    public String mImage;
    public String mThumbImage;
    public String mLanguage;
    public String mDvrDir;
    public String mStreamAddress;
    /**
     * Defaults to "0", and DVR and favorite both start false.
     */
    public String mTranscodeLevels = "0";

    public boolean mDvrEnabled = false;

    public boolean isFav = false;
}
