/*
 * Events a player reports: buffering progress, preparation, stop, play state changes and track
 * changes.
 */
package com.pririvan.dnewmusicplayer.playback.listener

import com.pririvan.dnewmusicplayer.model.Music

interface PlaybackListener {
    fun onBufferingUpdate(progress: Int)
    fun onPrepared()
    fun onStopped()
    fun onPlayStateChanged(playState: Int)
    fun onMusicChanged(music: Music)
}
