/*
 * Plain holder for a user's id, name, email, password and token.
 */
package com.velmedor.mobile.tepatv.model;

public class UserModel {
    public String mID;
    public String mName;
    public String mEmail;
    public String mPassword;
    public String mToken;
}
