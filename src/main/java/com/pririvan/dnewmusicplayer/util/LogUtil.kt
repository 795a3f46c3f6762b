package com.pririvan.dnewmusicplayer.util

import android.util.Log

/**
 * Log lines under a class's tag; the messages given are joined into one line.
 */
object LogUtil {
    @JvmStatic
    fun tag(type: Class<*>): String = "D" + type.simpleName

    @JvmStatic
    fun log(tag: String, vararg messages: Any?) {
        Log.i(tag, messages.joinToString(""))
    }

    @JvmStatic
    fun debug(tag: String, vararg messages: Any?) {
        Log.d(tag, messages.joinToString(""))
    }

    @JvmStatic
    fun error(tag: String, vararg messages: Any?) {
        Log.e(tag, messages.joinToString(""))
    }
}
