/*
 * Song model used for both local files and online tracks, where type says which kind it is and
 * platform names the source.
 */
package com.pririvan.dnewmusicplayer.model

class Music {
    var localPath: String? = null
    var songName: String? = null
    var albumLocalPath: String? = null
    var singerName: String? = null
    var imageUrl: String? = null
    var playUrl: String? = null
    var hash: String? = null
    var hash320: String? = null
    var duration: Int = 0
    var error: String? = null

    var songmid: String? = null
    var albumid: String? = null
    var albummid: String? = null
    var albumname: String? = null
    /**
     * type and platform both start as null, so readers must handle an unset source.
     */
    var type: SourceType? = null
    var platform: MusicPlatform? = null

    enum class SourceType {
        LOCAL,
        ONLINE
    }

    enum class MusicPlatform {
        QQ,
        KG
    }
}
