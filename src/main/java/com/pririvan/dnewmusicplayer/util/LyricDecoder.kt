package com.pririvan.dnewmusicplayer.util

/**
 * QQ's lyric service answers JSONP, as in MusicJsonCallback({...}); the JSON object inside is kept.
 */
object LyricDecoder {
    @JvmStatic
    fun decode(response: String): String {
        val start = response.indexOf('{')
        val end = response.lastIndexOf('}')
        return if (start < 0 || end < start) response else response.substring(start, end + 1)
    }
}
