/*
 * Events a music download reports: success, percent progress, failure, pause and cancellation.
 */
package com.pririvan.dnewmusicplayer.ddownload

interface DownloadCallback {
    fun onDownloadSuccess()

    fun onDownloadProgress(progress: Int)

    fun onDownloadFailed()

    fun onDownloadPaused()

    fun onDownloadCanceled()
}
