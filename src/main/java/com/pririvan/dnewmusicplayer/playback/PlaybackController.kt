package com.pririvan.dnewmusicplayer.playback

import android.support.v4.media.session.MediaSessionCompat

/**
 * Contract for a player: set the item to play, then drive it with seek, repeat and shuffle. State,
 * song and completion changes go to the Callback given to setCallback, which accepts null.
 */
interface PlaybackController {
    fun setQueueItem(queueItem: MediaSessionCompat.QueueItem)
    fun setCallback(callback: Callback?)
    val position: Long

    val state: Int

    val isPlaying: Boolean

    val isPrepared: Boolean

    fun seekTo(position: Long)

    fun release()

    fun setRepeatMode(repeatMode: Int)

    fun setShuffle(shuffle: Boolean)

    /**
     * A Callback for changes in playback information received from a `PlaybackController`.
     */
    interface Callback {
        /**
         * Playback state has changed.
         * @param state new state.
         */
        fun onStateChanged(state: Int)

        /**
         * The current song has changed.
         * @param songName name of current song.
         */
        fun onSongChanged(songName: String)

        /**
         * Playback has completed.
         */
        fun onCompletion()
    }
}
