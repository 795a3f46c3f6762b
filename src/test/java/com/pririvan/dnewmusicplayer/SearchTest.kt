/*
 * Drives MainActivity's search tab against the local music API that TestHost.start points the app
 * at. Each search types a keyword, presses the button and waits until the list holds an exact
 * count. Those counts come from what TestHost.api serves: 20 for a full page, 1 for "Night Drive".
 * Rows then play when tapped or download through their icon, and paid songs answer with a toast
 * instead.
 */
package com.pririvan.dnewmusicplayer

import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.pririvan.dnewmusicplayer.dfeedback.DFeedbackActivity
import com.pririvan.dnewmusicplayer.model.FreeMusic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Search, play and download of online songs, through the search tab of MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestHost.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitFor { main.playService != null }
        list = main.findViewById(R.id.list)
    }

    /**
     * The count must match exactly, or waitFor fails after 10 s.
     */
    private fun search(keyword: String, count: Int) {
        main.findViewById<EditText>(R.id.et_search_qq).setText(keyword)
        main.findViewById<View>(R.id.btn_search_qq).performClick()
        TestHost.waitFor { list.adapter!!.itemCount == count }
    }

    /**
     * Only laid-out rows have a view holder, so this throws for a row that is off screen.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun searchFillsTheListAndLoadMoreAppendsTheNextPage() {
        search("陈雪凝", 20)
        assertEquals("Song 1", TestHost.screenText(row(0))[0])
        // Scrolling to the last of the 20 rows lets the list come to rest at its end, which asks
        // for the next page; that page adds 2 rows, for 22 in all.
        list.smoothScrollToPosition(19)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestHost.waitFor { list.adapter!!.itemCount == 22 }
    }

    @Test
    fun keyboardSearchWithEmptyInputUsesTheDefaultKeyword() {
        // The keyboard's search action with an empty field still searches, with a default keyword
        // that fills a whole page of 20.
        main.findViewById<EditText>(R.id.et_search_qq).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestHost.waitFor { list.adapter!!.itemCount == 20 }
    }

    @Test
    fun tappingARowPlaysItAndShowsItInTheNowPlayingBar() {
        search("Night Drive", 1)
        TestHost.tap(row(0))
        // The play URL is resolved after the tap, so the test waits for it before checking the
        // bar.
        TestHost.waitFor { TestHost.player.currentMusic?.playUrl?.endsWith(".mp3") == true }
        TestHost.waitFor { TestHost.screenText(main.findViewById(R.id.now_playing_bar)).contains("Night Drive") }
        assertEquals(DSimpleBackgroundPlayService.PlayerState.STATE_PLAYING, TestHost.player.state)
    }

    @Test
    fun downloadIconSavesTheSongAndItsCoverThenOffersFeedback() {
        // Saves a config row with feedbackProbability 1 and restarts the app so it fetches that
        // row; the feedback prompt then appears after the download.
        TestHost.startWith(FreeMusic().apply { feedbackProbability = 1 })
        search("Night Drive", 1)
        row(0).findViewById<View>(R.id.iv_music_list_download).performClick()
        val root = File(Environment.getExternalStorageDirectory(), "DownloadMusic")
        val song = File(root, "Music/Luna Park-Night Drive.mp3")
        TestHost.waitFor { ShadowToast.showedToast("Download Success") }
        assertEquals(201L * 1000 + 44, song.length())
        // The cover is saved under Album as "singer-song name", with no extension.
        TestHost.waitFor { File(root, "Album/Luna Park-Night Drive").length() > 0 }
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the looper once so that the button's activity start is recorded.
        TestHost.waitFor { true }
        assertEquals(DFeedbackActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun downloadIconSavesItsOwnRowWhilePlayingAnotherList() {
        search("Night Drive", 1)
        TestHost.tap(row(0))
        TestHost.waitFor { TestHost.player.state == DSimpleBackgroundPlayService.PlayerState.STATE_PLAYING }
        // A new search replaces the list while the first song still plays. The icon must download
        // its own row's song, not the playing one.
        search("陈雪凝", 20)
        row(0).findViewById<View>(R.id.iv_music_list_download).performClick()
        TestHost.waitFor { ShadowToast.showedToast("Download Success") }
        assertTrue(File(Environment.getExternalStorageDirectory(), "DownloadMusic/Music/陈雪凝-Song 1.mp3").exists())
    }

    @Test
    fun downloadOfAPaidSongAsksForTheVipVersion() {
        search("Paper Boats", 1)
        row(0).findViewById<View>(R.id.iv_music_list_download).performClick()
        TestHost.waitFor { ShadowToast.showedToast("Please download Vip version") }
    }

    @Test
    fun aPaidSongIsNotPlayed() {
        search("Paper Boats", 1)
        TestHost.tap(row(0))
        TestHost.waitFor { ShadowToast.showedToast("Please download Vip version") }
        // A paid song never becomes the current song; the player's currentMusic stays null.
        assertEquals(null, TestHost.player.currentMusic)
    }

    @Test
    fun anEmptyResultKeepsTheListAndSaysSo() {
        search("Night Drive", 1)
        main.findViewById<EditText>(R.id.et_search_qq).setText("No such song")
        main.findViewById<View>(R.id.btn_search_qq).performClick()
        TestHost.waitFor { ShadowToast.showedToast("Request music list error") }
        // After the empty result, the previous list stays on screen.
        assertEquals(listOf("Night Drive", "Luna Park"), TestHost.screenText(row(0)))
    }

    @Test
    fun aServerThatIsDownLeavesTheSpinnerInPlaceOfTheList() {
        // All three API bases point at a local port where no connection is expected to succeed.
        TestHost.pointApiAt("http://127.0.0.1:1")
        main.findViewById<View>(R.id.btn_search_qq).performClick()
        val spinner = main.findViewById<View>(R.id.pb_search_loading)
        // Gives the failing call time to finish off the main thread before the looper runs.
        Thread.sleep(500)
        TestHost.waitFor { spinner.visibility == View.VISIBLE && list.visibility == View.GONE }
        // The failure path leaves the spinner showing, with the list hidden and empty.
        assertEquals(0, list.adapter!!.itemCount)
    }
}
