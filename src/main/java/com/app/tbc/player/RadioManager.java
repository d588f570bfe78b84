package com.app.tbc.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The app's handle on RadioService: binds to it and passes the player commands on.
 */
public class RadioManager {

    private static RadioManager instance;

    private final Context context;
    private RadioService service;
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof RadioService.LocalBinder) {
                service = ((RadioService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    public static RadioManager with(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new RadioManager(app);
        }
        return instance;
    }

    public void bind() {
        bound = context.bindService(new Intent(context, RadioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
            service = null;
        }
    }

    public void play(String streamUrl) {
        if (service != null) {
            service.play(streamUrl);
        }
    }

    public void playOrPause(String streamUrl) {
        if (service != null) {
            service.playOrPause(streamUrl);
        }
    }

    public void stop() {
        if (service != null) {
            service.stop();
        }
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }
}
