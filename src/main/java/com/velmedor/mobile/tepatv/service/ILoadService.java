/*
 * Callback for service requests: hooks to show and hide a loading indicator, and a success notice
 * with an int code.
 */
package com.velmedor.mobile.tepatv.service;

public interface ILoadService {
    public void showDialog();
    public void hideDialog();
    public void onSuccessLoad(int code);

}
