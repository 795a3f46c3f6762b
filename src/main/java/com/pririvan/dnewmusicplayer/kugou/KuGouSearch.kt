/*
 * Holds one KuGou search result as mutable properties that Gson fills. JSON keys that begin with
 * digits reach legal property names through SerializedName.
 */
package com.pririvan.dnewmusicplayer.kugou

import com.google.gson.annotations.SerializedName

class KuGouSearch {
    /**
     * songName and songname are separate properties, so each spelling of the key fills its own
     * field; singerName and singername work the same way.
     */
    var songName: String? = null
    var songname: String? = null
    var singerName: String? = null
    var singername: String? = null
    var songname_original: String? = null

    /**
     * 下载地址
     */
    var url: String? = null
    var sqhash: String? = null
    var hash: String? = null
    /**
     * Starts as an empty string rather than null, unlike the other text fields.
     */
    var error: String = ""
    var extra: Extra? = null

    inner class Extra {
        /**
         * 有损320k的MD5
         */
        @SerializedName("320hash")
        var hash320: String? = null
        /**
         * The "128hash" key maps to the property named hash, beside hash320.
         */
        @SerializedName(value = "128hash")
        var hash: String? = null
        /**
         * 320k mp3文件大小
         */
        @SerializedName("320filesize")
        var fileSize320: String? = null
        /**
         * 128k mp3文件大小
         */
        @SerializedName("128filesize")
        var fileSize128: String? = null

        var sqhash: String? = null

        /**
         * Read as a Long, while the 320 and 128 sizes stay strings.
         */
        @SerializedName(value = "sqfilesize")
        var sqfilesize: Long? = null
    }

    var timeLength: Int = 0
    var imgUrl: String? = null
    var album_img: String? = null
    /**
     * 有损音质MD5
     */
    @SerializedName("320hash")
    var highHash: String? = null
}
