package com.pririvan.dnewmusicplayer

import android.app.Application
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.google.android.gms.ads.InterstitialAd
import com.pririvan.dnewmusicplayer.model.FreeMusic
import com.pririvan.dnewmusicplayer.playback.PlayMode
import com.pririvan.dnewmusicplayer.util.LogUtil
import okhttp3.OkHttpClient

/**
 * Holds what every screen shares: the config row fetched from Bmob, the interstitial, the play mode
 * and one HTTP client.
 */
class DMyApplication : Application() {

    companion object {
        /**
         * The fallbacks of FreeMusic until a fetched row replaces them.
         */
        var appConfig = FreeMusic()
        lateinit var interstitialAd: InterstitialAd
        /**
         * This package's name, also the id of the download notification channel.
         */
        var appPackage: String? = null
        var playMode = PlayMode.QUEUE
        private val client by lazy { OkHttpClient() }

        fun getHttpClient(): OkHttpClient = client
    }

    override fun onCreate() {
        super.onCreate()
        appPackage = packageName
        interstitialAd = InterstitialAd(this)
        BmobQuery<FreeMusic>().findObjects(object : FindListener<FreeMusic>() {
            override fun done(result: List<FreeMusic>?, e: BmobException?) {
                if (e == null && !result.isNullOrEmpty()) {
                    appConfig = result[0]
                } else {
                    LogUtil.log("bmob", "config not fetched: ", e?.message)
                }
            }
        })
    }
}
