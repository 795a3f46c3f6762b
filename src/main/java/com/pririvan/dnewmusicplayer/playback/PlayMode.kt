package com.pririvan.dnewmusicplayer.playback

/**
 * What the player plays after a track: the next one, a random one, or the same one again.
 */
enum class PlayMode {
    QUEUE,
    RANDOM,
    SINGLE
}
