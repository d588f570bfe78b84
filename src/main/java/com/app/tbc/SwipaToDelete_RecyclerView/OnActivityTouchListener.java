/*
 * Callback that hands a raw touch MotionEvent to whoever implements it.
 */
package com.app.tbc.SwipaToDelete_RecyclerView;

import android.view.MotionEvent;

public interface OnActivityTouchListener {
    void getTouchCoordinates(MotionEvent touchevent);
}
