/*
 * Holds a category's id, name and image with its movie and show lists.
 */
package com.velmedor.mobile.tepatv.model;

import java.util.List;

public class CategoryModel {
    public String mID;
    public String mName;
    public String mImage;

    /**
     * Not initialized, so both lists stay null until assigned.
     */
    public List<VodModel> mMovies;
    public List<ShowModel> mShows;

}
