package com.pririvan.dnewmusicplayer.util

/**
 * Lyric text as it is written to the lyric file: QQ sends its punctuation and line breaks as HTML
 * character references (&#58; for ':'), which become characters again, and CRLF becomes LF.
 */
object TextUtil {
    private val characterReference = Regex("&#(\\d+);")

    @JvmStatic
    fun normalize(text: String): String = characterReference
        .replace(text) { String(Character.toChars(it.groupValues[1].toInt())) }
        .replace("\r\n", "\n")
}
