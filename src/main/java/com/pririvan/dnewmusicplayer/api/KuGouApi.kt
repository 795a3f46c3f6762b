package com.pririvan.dnewmusicplayer.api

import com.google.gson.reflect.TypeToken
import com.pririvan.dnewmusicplayer.DMyApplication
import com.pririvan.dnewmusicplayer.kugou.KuGouSearch
import com.pririvan.dnewmusicplayer.util.DGsonUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * KuGou's and QQ's music web services. Each base URL is read from a system property, whose default
 * is the real service. Callbacks run on OkHttp's threads.
 */
object KuGouApi {
    private val searchBase get() = System.getProperty("kugou.search.base", "http://mobilecdn.kugou.com")
    private val songBase get() = System.getProperty("kugou.song.base", "http://m.kugou.com")
    private val qqBase get() = System.getProperty("qq.music.base", "https://c.y.qq.com")

    interface KuGouSearchCallback {
        fun onSuccess(list: ArrayList<KuGouSearch>)
        fun onFailure(e: Exception, list: ArrayList<KuGouSearch>?)
    }

    interface KuGouInfoCallback {
        fun onSuccess(response: Response)
        fun onFailure(e: Exception)
    }

    /**
     * One page of KuGou's song search, page counted from 1.
     */
    fun searchSongs(page: Int, pageSize: Int, keyword: String, callback: KuGouSearchCallback) {
        val url = "$searchBase/api/v3/search/song?format=json&keyword=${encode(keyword)}" +
                "&page=$page&pagesize=$pageSize&showtype=1"
        get(url, object : KuGouInfoCallback {
            override fun onSuccess(response: Response) {
                val list: ArrayList<KuGouSearch>
                try {
                    val info = JSONObject(response.body!!.string()).getJSONObject("data").getJSONArray("info")
                    list = DGsonUtils.fromJson(info.toString(), object : TypeToken<ArrayList<KuGouSearch>>() {})
                } catch (e: Exception) {
                    callback.onFailure(e, null)
                    return
                }
                callback.onSuccess(list)
            }

            override fun onFailure(e: Exception) = callback.onFailure(e, null)
        })
    }

    /**
     * Play URL, length, cover and names of the song with this hash.
     */
    fun getSongInfo(hash: String?, callback: KuGouInfoCallback) =
        get("$songBase/app/i/getSongInfo.php?cmd=playInfo&hash=${encode(hash)}", callback)

    /**
     * LRC text of the song with this hash.
     */
    fun getLyric(hash: String?, callback: KuGouInfoCallback) =
        get("$songBase/app/i/krc.php?cmd=100&hash=${encode(hash)}", callback)

    fun searchQq(keyword: String, page: Int, pageSize: Int, callback: KuGouInfoCallback) =
        get("$qqBase/soso/fcgi-bin/client_search_cp?format=json&w=${encode(keyword)}&p=$page&n=$pageSize", callback)

    /**
     * QQ's lyric answer for the song with this songmid, as LyricDecoder reads it.
     */
    fun getQqLyric(songmid: String?, callback: KuGouInfoCallback) =
        get("$qqBase/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=${encode(songmid)}&format=json&nobase64=1", callback)

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    private fun get(url: String, callback: KuGouInfoCallback) {
        val request = Request.Builder().url(url).header("Referer", "https://y.qq.com/").build()
        DMyApplication.getHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(e)

            override fun onResponse(call: Call, response: Response) = callback.onSuccess(response)
        })
    }
}
