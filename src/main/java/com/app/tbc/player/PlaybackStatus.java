/*
 * String constants for player states; each value is the state name prefixed with
 * "PlaybackStatus_", so the values stay distinct when compared as strings.
 */
package com.app.tbc.player;

public class PlaybackStatus {
   public static final String PLAYING = "PlaybackStatus_PLAYING";
   public static final String PAUSED = "PlaybackStatus_PAUSED";
   public static final String STOPPED = "PlaybackStatus_STOPPED";
   public static final String LOADING = "PlaybackStatus_LOADING";
   public static final String ERROR = "PlaybackStatus_ERROR";
   public static final String IDLE = "PlaybackStatus_IDLE";
}
