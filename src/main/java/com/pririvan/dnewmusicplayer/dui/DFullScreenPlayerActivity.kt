/*
 * Connects a MediaBrowserCompat to DMusicBrowserService while the activity is started, and builds
 * a media controller from the session token once connected. It mirrors the session's metadata and
 * playback state into a title, an artist and a play/pause button. The button sends pause or play
 * through the controller's transport controls, so the service does the actual playing.
 */
package com.pririvan.dnewmusicplayer.dui

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.pririvan.dnewmusicplayer.DMusicBrowserService
import com.pririvan.dnewmusicplayer.R

/**
 * The media session's activity: shows what DMusicBrowserService plays, with play/pause.
 */
class DFullScreenPlayerActivity : AppCompatActivity(), MediaBrowserProvider {
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var playPauseButton: Button

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) = showMetadata(metadata)

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) = showState(state)
    }

    /**
     * Lazy so the browser is built once the activity exists as a Context. The same instance serves
     * every onStart/onStop connect and disconnect pair.
     */
    override val mediaBrowser: MediaBrowserCompat by lazy {
        MediaBrowserCompat(this, ComponentName(this, DMusicBrowserService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    val controller = MediaControllerCompat(this@DFullScreenPlayerActivity, mediaBrowser.sessionToken)
                    // Setting it as the activity's controller lets the click handler and onStop
                    // find it with getMediaController.
                    MediaControllerCompat.setMediaController(this@DFullScreenPlayerActivity, controller)
                    controller.registerCallback(controllerCallback)
                    // The callback only reports later changes, so the current metadata and state
                    // are shown right away.
                    showMetadata(controller.metadata)
                    showState(controller.playbackState)
                }
            }, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.d_activity_full_screen_player)
        titleView = findViewById(R.id.tv_title)
        artistView = findViewById(R.id.tv_artist)
        playPauseButton = findViewById(R.id.btn_play_pause)
        playPauseButton.setOnClickListener {
            // Before the browser has connected there is no controller, and the tap is ignored.
            val controller = MediaControllerCompat.getMediaController(this) ?: return@setOnClickListener
            if (controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                controller.transportControls.pause()
            } else {
                controller.transportControls.play()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mediaBrowser.connect()
    }

    override fun onStop() {
        // Unregisters while the controller can still be reached, before the connection goes away.
        MediaControllerCompat.getMediaController(this)?.unregisterCallback(controllerCallback)
        mediaBrowser.disconnect()
        super.onStop()
    }

    private fun showMetadata(metadata: MediaMetadataCompat?) {
        titleView.text = metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        artistView.text = metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    }

    private fun showState(state: PlaybackStateCompat?) {
        playPauseButton.text = if (state?.state == PlaybackStateCompat.STATE_PLAYING) "Pause" else "Play"
    }
}
