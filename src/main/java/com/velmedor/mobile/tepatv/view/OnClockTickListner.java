/*
 * Pair of callbacks taking an android.text.format.Time, one for minute ticks and one for second
 * ticks.
 */
package com.velmedor.mobile.tepatv.view;

import android.text.format.Time;

public interface OnClockTickListner {
    void OnMinuteTick(Time time);
    void OnSecondTick(Time time);
}
