package com.pririvan.dnewmusicplayer.dsearch

/**
 * One song of QQ's search answer (data.song.list); Gson fills it by these names.
 */
class Qq {
    var songmid: String? = null
    var albummid: String? = null
    var songname: String? = null
    var singer: List<Singer>? = null

    class Singer {
        var name: String? = null
    }
}
