package com.pririvan.dnewmusicplayer.dui

import android.support.v4.media.MediaBrowserCompat

/**
 * A screen that holds a browser connected to DMusicBrowserService.
 */
interface MediaBrowserProvider {
    val mediaBrowser: MediaBrowserCompat?
}
