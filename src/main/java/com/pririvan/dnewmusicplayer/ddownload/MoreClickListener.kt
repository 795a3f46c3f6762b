/*
 * Gets a row's Music and position when its more button is tapped.
 */
package com.pririvan.dnewmusicplayer.ddownload

import com.pririvan.dnewmusicplayer.model.Music

interface MoreClickListener {
    fun onMoreClick(music: Music, position: Int)
}
