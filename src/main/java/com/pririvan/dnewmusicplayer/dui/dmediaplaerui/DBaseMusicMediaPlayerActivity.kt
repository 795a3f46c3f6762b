/*
 * A base for screens with a now-playing panel. It starts and binds DSimpleBackgroundPlayService,
 * registers itself as the service's PlaybackListener, and wires the panel's views to the service's
 * controls once the subclass has set its layout. Each listener callback posts its view update with
 * runOnUiThread. Subclasses hand a playlist to the service and then call playMusic, and may
 * override onDownloadRequested.
 */
package com.pririvan.dnewmusicplayer.dui.dmediaplaerui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.pririvan.dnewmusicplayer.DMyApplication
import com.pririvan.dnewmusicplayer.DSimpleBackgroundPlayService
import com.pririvan.dnewmusicplayer.ImageLoader
import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.model.Music
import com.pririvan.dnewmusicplayer.playback.PlayMode
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener
import com.pririvan.dnewmusicplayer.util.ToastUtil

/**
 * Binds DSimpleBackgroundPlayService and shows what it plays in the now-playing view of the
 * screen's layout: a bar that opens a larger view with previous, play mode, seek and download.
 */
open class DBaseMusicMediaPlayerActivity : AppCompatActivity(), PlaybackListener {

    /**
     * Null until the player service connects.
     */
    var playService: DSimpleBackgroundPlayService.LocalBinder? = null
        private set
    /**
     * True while the large now-playing view is visible; a tap on the bar toggles it.
     */
    var isNowPlayingShown = false
        private set
    /**
     * Records whether bindService succeeded, so onDestroy only unbinds a connection that exists;
     * unbinding one that was never bound throws.
     */
    private var bound = false
    private var nowPlayingFull: View? = null
    private var coverView: ImageView? = null
    private var songView: TextView? = null
    private var singerView: TextView? = null
    private var playPauseButton: Button? = null
    private var playModeButton: Button? = null
    private var seekBar: SeekBar? = null

    private val playConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val playBinder = binder as DSimpleBackgroundPlayService.LocalBinder
            playService = playBinder
            // Removing before adding keeps a repeated connection from adding this activity a
            // second time.
            playBinder.service.removeListener(this@DBaseMusicMediaPlayerActivity)
            playBinder.service.addListener(this@DBaseMusicMediaPlayerActivity)
            // Shows the song already playing, for example when this screen opens during playback.
            playBinder.service.currentMusic?.let { showMusic(it) }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            playService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, DSimpleBackgroundPlayService::class.java)
        // Starting the service as well as binding it keeps it running after this activity unbinds
        // in onDestroy.
        startService(intent)
        bound = bindService(intent, playConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * onPostCreate runs after the subclass's onCreate has set its layout, so the views can be
     * found here. A layout without now_playing_bar gets none of this wiring.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val bar = findViewById<View>(R.id.now_playing_bar) ?: return
        nowPlayingFull = findViewById(R.id.now_playing_full)
        coverView = findViewById(R.id.iv_now_playing_cover)
        songView = findViewById(R.id.tv_now_playing_song)
        singerView = findViewById(R.id.tv_now_playing_singer)
        playPauseButton = findViewById(R.id.btn_play_pause)
        playModeButton = findViewById(R.id.btn_play_mode)
        seekBar = findViewById(R.id.sb_progress)
        bar.setOnClickListener { if (isNowPlayingShown) hideNowPlaying() else showNowPlaying() }
        playPauseButton?.setOnClickListener { togglePlayPause() }
        findViewById<View>(R.id.btn_next).setOnClickListener { playService?.service?.playNextTrack(false) }
        findViewById<View>(R.id.btn_previous).setOnClickListener { playService?.service?.playPrevious() }
        findViewById<View>(R.id.btn_download).setOnClickListener { onDownloadRequested() }
        playModeButton?.text = DMyApplication.playMode.name
        playModeButton?.setOnClickListener {
            // Cycles through the modes by ordinal: QUEUE (0), RANDOM (1), SINGLE (2), then (2 + 1)
            // % 3 = 0 gives QUEUE again. The choice is kept in DMyApplication.playMode, so every
            // screen starts from it.
            val mode = PlayMode.values()[(DMyApplication.playMode.ordinal + 1) % PlayMode.values().size]
            DMyApplication.playMode = mode
            playModeButton?.text = mode.name
            playService?.service?.setPlayMode(mode)
        }
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(bar: SeekBar) {}

            // Seeking only when the drag ends sends one seek per gesture. Progress is in
            // milliseconds because showMusic sets max to duration * 1000.
            override fun onStopTrackingTouch(bar: SeekBar) {
                playService?.service?.seekTo(bar.progress)
            }
        })
    }

    override fun onDestroy() {
        playService?.service?.removeListener(this)
        if (bound) {
            unbindService(playConnection)
        }
        super.onDestroy()
    }

    /**
     * Plays entry index of the playlist that the caller has just handed to the service. Callable
     * from any thread.
     */
    fun playMusic(music: Music, index: Int) {
        // Posted to the main thread because it touches views. playAt takes the index into the list
        // the service already holds.
        runOnUiThread {
            playService?.service?.playAt(index)
            showMusic(music)
        }
    }

    fun hideNowPlaying() {
        nowPlayingFull?.visibility = View.GONE
        isNowPlayingShown = false
    }

    private fun showNowPlaying() {
        nowPlayingFull?.visibility = View.VISIBLE
        isNowPlayingShown = true
    }

    /**
     * The songs of the download screens are on this device already.
     */
    open fun onDownloadRequested() {
        ToastUtil.show(this, "This song is downloaded already")
    }

    private fun togglePlayPause() {
        val service = playService?.service ?: return
        // When the service is neither paused nor playing, the tap does nothing.
        if (service.state == DSimpleBackgroundPlayService.PlayerState.STATE_PAUSED) {
            service.resume()
        } else if (service.isPlaying) {
            service.pause()
        }
    }

    private fun showMusic(music: Music) {
        songView?.text = music.songName
        singerView?.text = music.singerName
        // Multiplied by 1000 to match the millisecond positions of onBufferingUpdate: a duration
        // of 240 gives a max of 240000.
        seekBar?.max = music.duration * 1000
        coverView?.let {
            // The local album image is preferred; imageUrl is used only when albumLocalPath is
            // null, and the placeholder shows while loading.
            ImageLoader.with(this).load(music.albumLocalPath ?: music.imageUrl)
                .placeholder(R.drawable.d_ic_music_default_cover).centerCrop().into(it)
        }
    }

    /**
     * The service reports the play position here, in milliseconds.
     */
    override fun onBufferingUpdate(progress: Int) = runOnUiThread { seekBar?.progress = progress }

    override fun onPrepared() = runOnUiThread { playPauseButton?.text = "Pause" }

    override fun onStopped() = runOnUiThread { playPauseButton?.text = "Play" }

    /**
     * The buffered share of the song, in percent.
     */
    override fun onPlayStateChanged(playState: Int) = runOnUiThread {
        // Integer division comes first: with max 240000, max / 100 is 2400, so a value of 50 sets
        // 120000, half the bar.
        seekBar?.let { it.secondaryProgress = it.max / 100 * playState }
    }

    override fun onMusicChanged(music: Music) = runOnUiThread {
        showMusic(music)
        // A new song has started, so the button offers Pause.
        playPauseButton?.text = "Pause"
    }
}
