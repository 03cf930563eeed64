/*
 * Plain holder for a show's id, name, image, description and age.
 */
package com.velmedor.mobile.tepatv.model;

public class ShowModel {
    public String mID;
    public String mName;
    public String mImage;
    public String mDescription;
    public String mAge;

}
