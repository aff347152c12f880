/*
 * Holds the PlaybackState enum, whose only value is Paused.
 */
package com.garvevik.nebula;

/**
 * The playback states that InterstitialHelperBase.AudioServiceReceiver reads from a broadcast.
 */
public class AudioPlayer {
    public enum PlaybackState {
        Paused
    }
}
