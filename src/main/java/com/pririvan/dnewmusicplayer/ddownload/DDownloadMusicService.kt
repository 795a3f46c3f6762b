/*
 * Runs one music download at a time as a bound foreground service, and separately fetches album
 * covers without tracking them. A client gets DownloadBinder from onBind and calls startDownload.
 * That call records the activity, starts a MusicDownloadTask with the callback object, posts
 * notification 1 and opens a progress dialog on that activity. The task reports back through the
 * callback, which updates or clears notification 1 and the dialog. The url and downloadTask fields
 * are shared state: while url is set, further startDownload calls are ignored.
 */
package com.pririvan.dnewmusicplayer.ddownload

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.pririvan.dnewmusicplayer.DMyApplication
import com.pririvan.dnewmusicplayer.MainActivity
import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.dfeedback.DFeedbackDialogFragment
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DWebActivity
import com.pririvan.dnewmusicplayer.model.Music
import com.pririvan.dnewmusicplayer.util.FileHelper
import com.pririvan.dnewmusicplayer.util.LogUtil
import com.pririvan.dnewmusicplayer.util.NetworkUtils
import com.pririvan.dnewmusicplayer.util.RandomChance

import java.io.File
import java.io.IOException

import okhttp3.Request

class DDownloadMusicService : Service() {
    /**
     * The activity passed to startDownload. showProgressDialog builds the dialog on it, so it must
     * be set before that call.
     */
    private var context: Context? = null
    /**
     * Marks a download in progress. It is set by startDownload and cleared only by
     * onDownloadSuccess and onDownloadFailed.
     */
    private var url: String? = null
    private var downloadTask: MusicDownloadTask? = null
    private var progressDialog: ProgressDialog?=null
    private var activity: AppCompatActivity?=null
    private val logTag = LogUtil.tag(DDownloadMusicService::class.java)
    /**
     * Handed to every MusicDownloadTask. Its methods keep notification 1, the dialog and the busy
     * markers in step with the task.
     */
    private val callback = object : DownloadCallback {
        override fun onDownloadSuccess() {
            downloadTask = null
            url = null
            // The dialog is dismissed only while its activity is not finishing.
            activity?.let {
                if(!it.isFinishing){
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog?.dismiss()
                    }
                }
            }
            stopForeground(true)
            Toast.makeText(this@DDownloadMusicService, "Download Success", Toast.LENGTH_SHORT).show()
            // Id 1 is the id used by startForeground and by progress updates, so this removes the
            // last progress notice.
            getSystemNotificationManager().cancel(1)
            activity?.let {
                if(!it.isFinishing){
                    if(!it.isDestroyed)
                    if (it is DWebActivity) {
                        it.finish()
                    }
                }
            }
            // RandomChance returns true with chance one in feedbackProbability, so a value of 5
            // shows the feedback dialog after about 20% of successful downloads, and only when a
            // network is available.
            if (RandomChance.rollChance(DMyApplication.appConfig.feedbackProbability)
                    && NetworkUtils.isNetworkAvailable(applicationContext)) {
                DFeedbackDialogFragment().show(
                    activity?.supportFragmentManager,
                    "DFeedbackDialogFragment"
                )
            }
        }

        override fun onDownloadProgress(progress: Int) {
            // Each update reposts notification 1, replacing the previous percentage.
            getSystemNotificationManager().notify(1, createNotification("Downloading...", progress))
            progressDialog?.progress = progress
        }

        override fun onDownloadFailed() {
            url = null
            downloadTask = null
            activity?.let {
                if (!it.isFinishing) {
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog?.dismiss()
                    }
                }
            }
            stopForeground(true)
            // Any copy left by progress updates is cleared first, so the failure notice stays.
            getSystemNotificationManager().cancel(1)
            // A progress of -1 leaves out the percent text and the bar, because createNotification
            // adds them only for values above 0.
            getSystemNotificationManager().notify(1, createNotification("Download Failed", -1))
            Toast.makeText(this@DDownloadMusicService, "Download Failed", Toast.LENGTH_SHORT).show()
            if (activity is DWebActivity) {
                (activity as DWebActivity).finish()
            }
        }

        // Unlike success and failure, pause leaves url set and keeps the foreground notification.
        override fun onDownloadPaused() {
            downloadTask = null
            progressDialog?.dismiss()
            Toast.makeText(this@DDownloadMusicService, "Paused", Toast.LENGTH_SHORT).show()
        }

        override fun onDownloadCanceled() {
            downloadTask = null
            progressDialog?.dismiss()
            stopForeground(true)
            Toast.makeText(this@DDownloadMusicService, "Canceled", Toast.LENGTH_SHORT).show()
        }
    }
    private val binder = DownloadBinder()

    override fun onDestroy() {
        progressDialog?.let {
            if(it.isShowing){
                progressDialog?.dismiss()
            }
        }
        stopSelf()
        super.onDestroy()
    }

    /**
     * Returned by onBind; clients reach the service's methods through this object.
     */
    inner class DownloadBinder : Binder() {
        val service: DDownloadMusicService
            get() = this@DDownloadMusicService

        /**
         * Untracked download of the cover: no callback, notification or dialog. The file is named
         * "singer-song" in the album directory, where the download lists look it up. It is skipped
         * if the name resolves outside that directory, the file already exists or the URL is null
         * or blank.
         */
        fun downloadCover(music: Music) {
            val downloadDir = FileHelper.getAlbumDir()
            val fileName = music.singerName + "-" + music.songName
            val file = File(downloadDir, fileName)
            // Comparing canonical paths rejects names such as a singer of "../x" that would place
            // the file outside the album directory.
            if (!isInsideDirectory(File(downloadDir, "."), file)) {
                return
            }
            if (file.exists()) {
                return
            }
            val downloadUrl = music.imageUrl
            if (downloadUrl == null || downloadUrl.isBlank()) {
                return
            }
            // The network call runs on the AsyncTask's background thread. Errors are only logged,
            // and nothing is retried.
            object : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    val client = DMyApplication.getHttpClient()
                            .newBuilder()
                            .build()
                    val request = Request.Builder()
                            .url(downloadUrl)
                            .build()
                    try {
                        val response = client
                                .newCall(request).execute()
                        if (response == null || !response.isSuccessful) {
                            response.close()
                            return null
                        }
                        FileHelper.saveResponse(response, downloadDir, fileName, "")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtil.debug(logTag, e.message)
                    }
                    return null
                }
            }.execute()
        }

        fun startDownload(url: String, artistName: String, songName: String, fileExtension: String?, activity: AppCompatActivity?, savePath: String?) {
            context = activity
            this@DDownloadMusicService.activity = activity
            // Activity and context are replaced before this check, so a call made during a running
            // download only redirects that download's later dialog and finish handling to the new
            // activity.
            if (this@DDownloadMusicService.url == null) {
                this@DDownloadMusicService.url = url
                downloadTask = MusicDownloadTask(callback, artistName, songName, fileExtension, activity, savePath)
                downloadTask?.execute(url)
                // Progress 0 gives a notification with only the title, because createNotification
                // adds a bar only above 0.
                startForeground(1, createNotification("Downloading...", 0))
                Toast.makeText(this@DDownloadMusicService, "Downloading...", Toast.LENGTH_SHORT).show()
                showProgressDialog()
            }
        }
    }
    /**
     * A separator is appended to the base path so that a sibling such as "/music/album2/x" is not
     * treated as inside "/music/album". If either path cannot be resolved, the result is false.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            file.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    fun isDialogShowing():Boolean{
        if(progressDialog!=null&&progressDialog!!.isShowing)return true
        return false
    }
    fun dismissDialog(){
        progressDialog?.dismiss()
    }

    private fun getSystemNotificationManager(): NotificationManager {
        return getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * On API 26 and later, the channel whose id is appPackage is registered before building. The
     * builder below uses the same id.
     */
    private fun createNotification(title: String, progress: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createNotificationChannel()
            channel.setSound(null, null)
            getSystemNotificationManager().createNotificationChannel(channel)
        }
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0)
        val builder = NotificationCompat.Builder(this, DMyApplication.appPackage!!)
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(pi)
        builder.setContentTitle(title)
        // For example, 42 gives the text "42%" and a determinate bar at 42 of 100. Values of 0 or
        // less show only the title.
        if (progress > 0) {
            builder.setContentText("$progress%")
            builder.setProgress(100, progress, false)
        }
        return builder.build()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {    //  version >= 26
        val channel = NotificationChannel(DMyApplication.appPackage, "MP3 Download", NotificationManager.IMPORTANCE_LOW)
        channel.description = "MP3 Download"
        getSystemNotificationManager().createNotificationChannel(channel)
        return channel
    }

     /**
      * The dialog uses context, so it needs startDownload to have run first. It cannot be
      * cancelled by the user, and its 0 to 100 range matches the percentages given to
      * onDownloadProgress.
      */
     fun showProgressDialog() {
        progressDialog = ProgressDialog(context)
        progressDialog?.let {
            it.setTitle("downloading")
            it.setProgress(0)
            it.max = 100
            it.setCanceledOnTouchOutside(false)
            it.setCancelable(false)
            it.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            it.setProgressDrawable(context!!.resources.getDrawable(R.drawable.d_custom_progress_bar))
            it.show()
        }
    }
}
