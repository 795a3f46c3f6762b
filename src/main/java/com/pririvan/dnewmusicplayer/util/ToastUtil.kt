package com.pririvan.dnewmusicplayer.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short toasts. They are posted to the main thread, since players and downloads call from their own
 * threads; a null context shows nothing.
 */
object ToastUtil {
    @JvmStatic
    fun show(context: Context?, text: String) {
        val appContext = context?.applicationContext ?: return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun showError(context: Context?) = show(context, "Something went wrong, please try again")

    @JvmStatic
    fun showPlaying(context: Context?, songName: String?) = show(context, "Playing: $songName")

    @JvmStatic
    fun showInvalidSong(context: Context?) = show(context, "This song file does not exist")
}
