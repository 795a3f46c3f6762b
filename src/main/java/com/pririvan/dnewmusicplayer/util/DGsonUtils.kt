/*
 * Turns JSON text into the generic type that a TypeToken carries, using one shared Gson.
 */
package com.pririvan.dnewmusicplayer.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DGsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(json: String, type: TypeToken<T>): T = gson.fromJson(json, type.type)
}
