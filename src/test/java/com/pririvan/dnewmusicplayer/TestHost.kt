package com.pririvan.dnewmusicplayer

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pririvan.dnewmusicplayer.ddownload.DDownloadMusicService
import com.pririvan.dnewmusicplayer.model.FreeMusic
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener
import cn.bmob.v3.resetBmob
import musicapi.MusicApiStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The host's part that a device and the network play for the app: services bound on request,
 * media the player can open, and the music web API's stand-in with KuGouApi pointed at it.
 */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication() as DMyApplication
    val api: MusicApiStandIn by lazy { MusicApiStandIn.start(0) }

    /**
     * Points KuGouApi's three services at baseUrl.
     */
    fun pointApiAt(baseUrl: String) = listOf("kugou.search.base", "kugou.song.base", "qq.music.base")
        .forEach { System.setProperty(it, baseUrl) }

    lateinit var player: DSimpleBackgroundPlayService

    fun start() {
        pointApiAt(api.baseUrl)
        resetBmob()
        DMyApplication.appConfig = FreeMusic()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
        player = bind(create(DSimpleBackgroundPlayService::class.java))
        bind(create(DDownloadMusicService::class.java))
    }

    /**
     * Answers the app's bindService calls for this service, as Android would.
     */
    fun <T : Service> bind(service: T, action: String? = null): T {
        val intent = Intent(app, service.javaClass).setAction(action)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, service.javaClass), service.onBind(intent)
        )
        return service
    }

    fun <T : Service> create(type: Class<T>): T = Robolectric.buildService(type).create().get()

    /**
     * Saves the config row and starts the app again, which fetches it.
     */
    fun startWith(config: FreeMusic) {
        config.save(object : SaveListener<String>() {
            override fun done(result: String?, e: BmobException?) {}
        })
        app.onCreate()
    }

    private var lastTap = 0L

    /**
     * Taps a row as a person would: more than a second after the last tap, which ClickThrottle drops.
     * The clock is read after the tap, as ClickThrottle reads it inside the tap.
     */
    fun tap(view: View) {
        Thread.sleep(maxOf(0, lastTap + 1001 - System.currentTimeMillis()))
        view.performClick()
        lastTap = System.currentTimeMillis()
    }

    /**
     * A downloaded song in the folder under DownloadMusic.
     */
    fun songFile(folder: String, name: String) =
        File(Environment.getExternalStorageDirectory(), "DownloadMusic/$folder/$name").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(64))
        }

    /**
     * Runs the main looper until the condition holds, giving OkHttp's threads time to answer.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in 10 s")
    }

    /**
     * The texts that a person sees on the screen, one line each.
     */
    fun screenText(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }
}
