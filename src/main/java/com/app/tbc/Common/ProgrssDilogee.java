package com.app.tbc.Common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner. The latest one created is the one the static show/hide act on.
 */
public class ProgrssDilogee {

    private static Dialog dialog;

    public ProgrssDilogee(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
    }

    public static void show_dialog() {
        dialog.show();
    }

    /** May be called from any thread, and when nothing is showing. */
    public static void hide_diloge() {
        final Dialog d = dialog;
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (d != null && d.isShowing()) {
                    d.dismiss();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run();
        } else {
            new Handler(Looper.getMainLooper()).post(hide);
        }
    }
}
