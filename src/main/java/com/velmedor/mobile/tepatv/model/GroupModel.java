/*
 * Puts channels under a group id, name and image; mChannels starts as an empty list, not null.
 */
package com.velmedor.mobile.tepatv.model;

import java.util.ArrayList;
import java.util.List;

public class GroupModel {
    public String mID;
    public String mName;
    public String mImage;
    public List<ChannelModel> mChannels = new ArrayList<>();
}
