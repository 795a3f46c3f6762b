/*
 * Covers the web screens: which pop-up addresses each browser screen forwards to DWebActivity, and
 * how DWebActivity names and saves a page download. popUp plays out a page opening a window. The
 * WebChromeClient's onCreateWindow receives a transport and fills it with a new WebView, and that
 * view's client decides on the address. A forwarded address shows up as the activity's next
 * started intent; an ignored one leaves none.
 */
package com.pririvan.dnewmusicplayer

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.Message
import android.support.v4.view.ViewPager
import android.webkit.WebView
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DMyFreeMp3sActivity
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DWebActivity
import com.pririvan.dnewmusicplayer.model.FreeMusic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.security.MessageDigest

/**
 * The web tab, the full-screen browser and DWebActivity, which hands page downloads to the
 * download service.
 */
@RunWith(RobolectricTestRunner::class)
class WebTest {

    @Before
    fun setUp() = TestHost.start()

    /**
     * The page opens a pop-up that goes to url; returns the screen started for it, if any.
     */
    private fun popUp(activity: Activity, webView: WebView, url: String): Intent? {
        // The client fills this transport with the WebView that will load the pop-up.
        val transport = webView.WebViewTransport()
        shadowOf(webView).webChromeClient!!.onCreateWindow(webView, false, true,
            Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = transport })
        val popUp = transport.webView
        shadowOf(popUp).webViewClient.shouldOverrideUrlLoading(popUp, url)
        // Returns null when the client kept the address from reaching any screen.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun webTabLoadsTheSiteShowsItsIntroductionOnceAndHandsSendtoPopUpsOn() {
        // Saves a config with the web tab shown and restarts the app so the tab exists.
        TestHost.startWith(FreeMusic().apply { isShowWebTab = true })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clears the starts made during setup, so popUp reports only a start caused by the pop-up.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val intro = ShadowDialog.getLatestDialog()
        // The first switch to the web tab shows its introduction dialog.
        assertTrue(intro.isShowing)
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 0
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        // Leaving the tab and coming back shows no new dialog.
        assertEquals(intro, ShadowDialog.getLatestDialog())

        // The web tab's fragment is the last one the manager holds.
        val webView = main.supportFragmentManager.fragments.last().view!!.findViewById<WebView>(R.id.webView)
        assertEquals("https://my-free-mp3s.com/", shadowOf(webView).lastLoadedUrl)
        // A pop-up to an ad address is not forwarded, while the song page's address opens
        // DWebActivity with the address in its "url" extra.
        assertNull(popUp(main, webView, "https://ads.example.com/x"))
        val web = popUp(main, webView, "https://sendto.club/song/1")!!
        assertEquals(DWebActivity::class.java.name, web.component!!.className)
        assertEquals("https://sendto.club/song/1", web.getStringExtra("url"))
    }

    @Test
    fun browserActivityHandsUnrefsPopUpsToDWebActivity() {
        val screen = Robolectric.buildActivity(DMyFreeMp3sActivity::class.java).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)
        assertEquals("https://my-free-mp3s.com/", shadowOf(webView).lastLoadedUrl)
        // The full-screen browser forwards the other address instead and ignores the one the web
        // tab forwards.
        assertNull(popUp(screen, webView, "https://sendto.club/song/1"))
        assertEquals("https://unrefs.me/a", popUp(screen, webView, "https://unrefs.me/a")!!.getStringExtra("url"))
    }

    @Test
    fun pageDownloadIsNamedFromItsContentDispositionAndSavedToWebDownload() {
        // The local API serves the song's audio under the MD5 hex of "singer-title" as its file
        // name.
        val hash = MessageDigest.getInstance("MD5").digest("Luna Park-Night Drive".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val url = TestHost.api.baseUrl + "/audio/$hash.mp3"
        val screen = Robolectric.buildActivity(DWebActivity::class.java, Intent().putExtra("url", url)).setup().get()
        // Idles once so the page load is recorded.
        TestHost.waitFor { true }
        val webView = screen.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The saved name comes from the Content-Disposition file name, not from the address.
        screen.onDownloadStart(url, "agent", "attachment; filename=\"Artist-Title.mp3\"", "audio/mpeg", 0)
        val song = File(Environment.getExternalStorageDirectory(), "DownloadMusic/WebDownload/Artist-Title.mp3")
        // The activity finishes once the download has been handed off.
        TestHost.waitFor { screen.isFinishing }
        assertEquals(201L * 1000 + 44, song.length())

        val untitled = Robolectric.buildActivity(DWebActivity::class.java, Intent().putExtra("url", url)).setup().get()
        TestHost.waitFor { true }
        untitled.onDownloadStart(url, "agent", "attachment; filename=\"Title.mp3\"", "audio/mpeg", 0)
        TestHost.waitFor { untitled.isFinishing }
        // A name with no dash still gets one, with nothing before it, so "Title.mp3" is saved as
        // "-Title.mp3".
        assertTrue(File(song.parentFile, "-Title.mp3").exists())
    }
}
