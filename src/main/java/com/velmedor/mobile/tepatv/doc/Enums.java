/*
 * Groups the shared enums. MODE is the screen state kept in Globals.e_mode, which the adapters
 * read and set to move between shows, episodes and VOD info.
 */
package com.velmedor.mobile.tepatv.doc;

public class Enums {
    public enum SortType {
        NAME_ASCENDING,
        NAME_DESCENDING,
        NUMBER_ASCENDING,
        NUMBER_DESCENDING,
        GROUP_ASCENDING,
        GROUP_DESCENDING
    }

    public enum MODE {
        NONE,
        CHANNEL,
        MOVIE,
        SHOW,
        MOVIECATEGORY,
        SHOWCATEGORY,
        EPISODE,
        EPISODEDETAILS,
        VODINFO
    }

    public enum VodType {
        MOVIE,
        SHOW
    }

    public enum DeviceType {
        Box,
        Mobile
    }
}
