/*
 * Holds one program-guide entry as strings; mFileStartTime is the only numeric field.
 */
package com.velmedor.mobile.tepatv.model;

public class EpgModel{
    public String mNo;
    public String mName;
    public String mEventType;
    public String mLanguage;
    public String mDisplayTime;
    public String mFilepath;
    public String mDuration;
    public String mDescription;
    public String mShowTime;
    public String mStartToEndTime;

    public int mFileStartTime;
}
