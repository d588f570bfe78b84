/*
 * Streams audio from a URL through a single MediaPlayer inside a bound Service. play() replaces
 * any existing player and prepares the new one asynchronously, and the MediaPlayer callbacks then
 * move playback to PLAYING, STOPPED or ERROR. Each change goes through setStatus, which records
 * the status and posts it on the default EventBus. The static instance field is set in onCreate
 * and cleared in onDestroy, which lets the static change_title and cancel_notiffcain reach the
 * running service to show or remove its ongoing notification.
 */
package com.app.tbc.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.app.tbc.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a radio stream. Each playback state change is posted on the default EventBus as a
 * PlaybackStatus string; the station being played is shown in a notification.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String CHANNEL_ID = "radio_playback";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set in onCreate and cleared in onDestroy. While it is null, change_title only stores the
     * title and cancel_notiffcain does nothing.
     */
    private static RadioService instance;
    /**
     * The last title passed to change_title, used by showNotification as the notification's text.
     */
    private static String title = "";

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private String streamUrl;
    /**
     * Mirrors the last status that was posted. playOrPause reads it to choose between resuming and
     * restarting, and change_title reads it to skip the notification after ERROR.
     */
    private String status = PlaybackStatus.IDLE;

    /**
     * Returned from onBind so that clients in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // stop() runs while instance is still set, so a live player is released and STOPPED is
        // posted before the notification is cancelled.
        stop();
        cancel_notiffcain();
        instance = null;
        super.onDestroy();
    }

    public void play(String url) {
        // Releasing first means repeated play calls never leave an earlier player running
        // alongside the new one.
        release();
        streamUrl = url;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // LOADING is posted before setDataSource, so an exception thrown there still produces the
        // sequence LOADING then ERROR.
        setStatus(PlaybackStatus.LOADING);
        try {
            mediaPlayer.setDataSource(url);
            // prepareAsync returns at once, and playback starts later in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            setStatus(PlaybackStatus.ERROR);
        }
    }

    /** Pauses while playing; otherwise resumes a paused stream of the same url or starts url. */
    public void playOrPause(String url) {
        // Resuming needs a live player, a PAUSED status and the same URL. For example, if A is
        // paused and playOrPause(B) is called, the second branch fails and play(B) builds a new
        // player. After stop or an error the player is null, so the call also restarts.
        if (isPlaying()) {
            mediaPlayer.pause();
            setStatus(PlaybackStatus.PAUSED);
        } else if (mediaPlayer != null && PlaybackStatus.PAUSED.equals(status) && url.equals(streamUrl)) {
            mediaPlayer.start();
            setStatus(PlaybackStatus.PLAYING);
        } else {
            play(url);
        }
    }

    public void stop() {
        // With no player, nothing is posted, so a second stop() sends no extra STOPPED event.
        if (mediaPlayer != null) {
            release();
            setStatus(PlaybackStatus.STOPPED);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Setting the field to null is what makes isPlaying, stop and the resume branch treat
            // the service as having no player.
            mediaPlayer = null;
        }
    }

    private void setStatus(String newStatus) {
        status = newStatus;
        // The bare status string is the event, so subscribers must listen for String events.
        EventBus.getDefault().post(newStatus);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setStatus(PlaybackStatus.PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setStatus(PlaybackStatus.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        setStatus(PlaybackStatus.STOPPED);
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel with the same id on
        // every call does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        // Marked ongoing so the user cannot swipe it away; cancel_notiffcain removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(title)
                .setOngoing(true);
        // Posting with the same id each time replaces the previous notification instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Shows (or updates) the notification with the station now playing; none after a stream error. */
    public static void change_title(String stationTitle) {
        title = stationTitle;
        // The notification is shown only when the service exists and its last status is not ERROR.
        if (instance != null && !PlaybackStatus.ERROR.equals(instance.status)) {
            instance.showNotification();
        }
    }

    /** Removes the playback notification. */
    public static void cancel_notiffcain() {
        if (instance != null) {
            ((NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }
}
