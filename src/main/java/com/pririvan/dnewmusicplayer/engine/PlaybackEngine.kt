/*
 * Wraps one MediaPlayer per queue item. setQueueItem releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. Every state change goes through setState,
 * which stores it and then tells the PlaybackListener first and the Callback second. isPrepared
 * guards each read of the MediaPlayer, because between release and onPrepared the player is null
 * or not yet prepared.
 */
package com.pririvan.dnewmusicplayer.engine

import android.media.MediaPlayer
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.pririvan.dnewmusicplayer.playback.PlaybackController
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener
import java.io.IOException

/**
 * Plays one queue item at a time with a MediaPlayer. State, song and completion go to the Callback;
 * preparation, stop and state changes also go to the app's PlaybackListener, if one is set.
 */
class PlaybackEngine : PlaybackController, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private var mediaPlayer: MediaPlayer? = null
    private var callback: PlaybackController.Callback? = null
    private var listener: PlaybackListener? = null
    /**
     * Kept here so that a repeat mode set between items also applies to the next MediaPlayer.
     */
    private var looping = false
    var shuffle = false
        private set
    override var state = PlaybackStateCompat.STATE_NONE
        private set
    override var isPrepared = false
        private set
    override val position: Long
        get() = if (isPrepared) mediaPlayer!!.currentPosition.toLong() else 0
    override val isPlaying: Boolean
        get() = isPrepared && mediaPlayer!!.isPlaying
    /**
     * In milliseconds, 0 until prepared.
     */
    val duration: Int
        get() = if (isPrepared) mediaPlayer!!.duration else 0

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    override fun setCallback(callback: PlaybackController.Callback?) {
        this.callback = callback
    }

    override fun setQueueItem(queueItem: MediaSessionCompat.QueueItem) {
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener(this)
        player.setOnCompletionListener(this)
        player.setOnErrorListener(this)
        player.isLooping = looping
        // The song is reported before preparation, so metadata is refreshed while the new player
        // buffers.
        callback?.onSongChanged(queueItem.description.title.toString())
        try {
            // The media URI is expected to be a file URI; only its path is passed to the player.
            player.setDataSource(queueItem.description.mediaUri!!.path)
            player.prepareAsync()
            // STATE_BUFFERING lasts until onPrepared moves to STATE_PLAYING; a setDataSource that
            // throws IOException ends in STATE_ERROR instead.
            setState(PlaybackStateCompat.STATE_BUFFERING)
        } catch (e: IOException) {
            setState(PlaybackStateCompat.STATE_ERROR)
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        isPrepared = true
        mp.start()
        listener?.onPrepared()
        setState(PlaybackStateCompat.STATE_PLAYING)
    }

    override fun onCompletion(mp: MediaPlayer) {
        callback?.onCompletion()
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        setState(PlaybackStateCompat.STATE_ERROR)
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would skip to the next item.
        return true
    }

    fun play() {
        // Before preparation this does nothing, and onPrepared starts playback itself.
        if (isPrepared && !isPlaying) {
            mediaPlayer!!.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
        }
    }

    fun pause() {
        if (isPlaying) {
            mediaPlayer!!.pause()
            setState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    fun stop() {
        // The player is released before the state change, so listeners that read position then see
        // 0.
        release()
        listener?.onStopped()
        setState(PlaybackStateCompat.STATE_STOPPED)
    }

    override fun seekTo(position: Long) {
        if (isPrepared) {
            mediaPlayer!!.seekTo(position.toInt())
        }
    }

    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
    }

    /**
     * REPEAT_MODE_ONE plays the item again and again.
     */
    override fun setRepeatMode(repeatMode: Int) {
        looping = repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE
        mediaPlayer?.isLooping = looping
    }

    override fun setShuffle(shuffle: Boolean) {
        this.shuffle = shuffle
    }

    private fun setState(state: Int) {
        this.state = state
        listener?.onPlayStateChanged(state)
        callback?.onStateChanged(state)
    }
}
