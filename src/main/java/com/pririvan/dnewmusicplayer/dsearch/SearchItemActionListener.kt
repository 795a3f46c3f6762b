/*
 * Callbacks for a row's audition and download icons, each given the tapped view and the row
 * position.
 */
package com.pririvan.dnewmusicplayer.dsearch

import android.view.View

interface SearchItemActionListener {
    fun onAuditionClick(v: View, position: Int)
    fun onDownloadClick(v: View, position: Int)
}
