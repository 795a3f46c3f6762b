/*
 * The engine reports each state change to onStateChanged, which rebuilds the PlaybackStateCompat,
 * reports start, stop or idle to the event listener and refreshes the notification. The session's
 * transport controls arrive in SessionCallback, which moves the metadata manager's index and calls
 * playCurrent to load that item into the engine. A finished track moves one item on in the same
 * way. durationReported makes the metadata manager publish the real duration once per track, on
 * the first STATE_PLAYING.
 */
package com.pririvan.dnewmusicplayer.playback

import android.content.res.Resources
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.pririvan.dnewmusicplayer.engine.PlaybackEngine

/**
 * Drives the engine through the metadata manager's queue for the media session, and publishes the
 * playback state to its event listener (the service). The service hands in its resources too; the
 * texts the controller needs come from the metadata manager.
 */
class PlaybackManager(
    private var eventListener: PlaybackEventListener?,
    @Suppress("UNUSED_PARAMETER") resources: Resources,
    private val engine: PlaybackEngine,
    private val metadataManager: MetadataManager,
    private val notificationManager: MediaNotificationManager
) : PlaybackController.Callback {
    private var statusMessage: String? = null
    private var durationReported = false
    val player: PlaybackController
        get() = engine
    val sessionCallback: MediaSessionCompat.Callback = SessionCallback()

    interface PlaybackEventListener {
        fun onPlaybackStart()
        fun onPlaybackStop()
        fun onPlaybackIdle()
        fun onPlaybackStateChanged(playbackStateCompat: PlaybackStateCompat)
    }

    init {
        // Registering here means the engine's callbacks reach this manager as soon as it exists.
        engine.setCallback(this)
    }

    fun setEventListener(listener: PlaybackEventListener?) {
        eventListener = listener
    }

    fun pausePlayback() {
        engine.pause()
    }

    /**
     * Shown as the playback state's error text; null clears it.
     */
    fun setStatusMessage(message: String?) {
        statusMessage = message
        refreshPlayback()
    }

    fun refreshPlayback() {
        val builder = PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(engine.state, engine.position, 1f)
        statusMessage?.let { builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, it) }
        metadataManager.currentItem?.let { builder.setActiveQueueItemId(it.queueId) }
        eventListener?.onPlaybackStateChanged(builder.build())
    }

    private fun playCurrent() {
        val item = metadataManager.currentItem ?: return
        // Reset so the new track's first STATE_PLAYING republishes metadata with its own duration,
        // and so an old error text does not stay on the new track.
        durationReported = false
        statusMessage = null
        engine.setQueueItem(item)
    }

    override fun onStateChanged(state: Int) {
        refreshPlayback()
        val description = metadataManager.currentItem?.description
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                if (!durationReported) {
                    durationReported = true
                    metadataManager.durationReady()
                }
                eventListener?.onPlaybackStart()
                notificationManager.update(description?.title, description?.subtitle)
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                eventListener?.onPlaybackStop()
                notificationManager.update(description?.title, description?.subtitle)
            }
            // Stop and error tell the listener both stop and idle, and leave the notification as
            // it was.
            PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> {
                eventListener?.onPlaybackStop()
                eventListener?.onPlaybackIdle()
            }
        }
    }

    override fun onSongChanged(songName: String) {
        metadataManager.updateMetadata()
    }

    override fun onCompletion() {
        // At the end of a track the next item plays; in a queue of 3 at index 2, skip(1) wraps to
        // index 0.
        if (metadataManager.skip(1)) playCurrent()
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // A paused engine resumes where it stopped. Otherwise, if nothing is playing and a
            // queue exists or can be built, the current item starts from its beginning.
            if (engine.state == PlaybackStateCompat.STATE_PAUSED) {
                engine.play()
            } else if (!engine.isPlaying && metadataManager.ensureQueue()) {
                playCurrent()
            }
        }

        override fun onPause() = pausePlayback()

        override fun onStop() = engine.stop()

        override fun onSkipToNext() {
            if (metadataManager.skip(1)) playCurrent()
        }

        override fun onSkipToPrevious() {
            if (metadataManager.skip(-1)) playCurrent()
        }

        override fun onSkipToQueueItem(id: Long) {
            if (metadataManager.setCurrentById(id)) playCurrent()
        }

        override fun onSeekTo(pos: Long) {
            engine.seekTo(pos)
            refreshPlayback()
        }

        override fun onSetRepeatMode(repeatMode: Int) = engine.setRepeatMode(repeatMode)

        /**
         * Any shuffle mode other than SHUFFLE_MODE_NONE turns shuffle on, so skips pick random
         * items.
         */
        override fun onSetShuffleMode(shuffleMode: Int) =
            engine.setShuffle(shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE)
    }

    companion object {
        /**
         * The actions the session advertises as supported, combined bit by bit.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_SET_REPEAT_MODE or PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
    }
}
