/*
 * Wraps a full-screen PopupWindow built from the VOD choice layout and exposes its movie and show
 * buttons so the caller can attach click handlers. showAtLocation centers it on the given view's
 * window, and hide dismisses it.
 */
package com.velmedor.mobile.tepatv.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmedor.mobile.tepatv.R;

public class PopupVodChoiceDialog {
    public View parent;
    public PopupWindow popupWindow;

    public Button btnMovie;
    public Button btnShow;
    public TextView m_ctrl_txtError;

    public PopupVodChoiceDialog(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent = layoutInflater.inflate(R.layout.popup_select_vod,null);

        popupWindow = new PopupWindow(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside the content do not dismiss the popup.
        popupWindow.setOutsideTouchable(false);

        btnMovie = parent.findViewById(R.id.bntPopupMovie);
        btnShow = parent.findViewById(R.id.bntPopupShow);
    }

    public void showAtLocation(View view, int x, int y) {
        // With center gravity, x and y are offsets from the centered position, not absolute
        // coordinates.
        popupWindow.showAtLocation(view, Gravity.CENTER, x, y);
    }

    public void hide() {
        popupWindow.dismiss();
    }

    public boolean isVisible() {
        return popupWindow.isShowing();
    }
}
