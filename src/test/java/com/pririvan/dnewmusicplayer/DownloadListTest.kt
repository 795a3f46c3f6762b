/*
 * Robolectric tests of the My Download and My Web Download screens. Each test creates files in
 * TestHost's folders and opens a screen with launch, which waits until the screen has bound its
 * playback service. rows reads each visible row as its texts, title then singer, where
 * "Singer-Title.mp3" is split at the dash and a name without a dash gives only the title. more and
 * confirm drive a row's menu and the delete dialog. Playback is checked on TestHost.player.
 */
package com.pririvan.dnewmusicplayer

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pririvan.dnewmusicplayer.DSimpleBackgroundPlayService.PlayerState
import com.pririvan.dnewmusicplayer.ddownload.DMyDownloadActivity
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DMyWebDownloadActivity
import com.pririvan.dnewmusicplayer.dui.dmediaplaerui.DBaseMusicMediaPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * My Download and My Web Download: the downloaded songs, played, set as ringtone or deleted.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadListTest {

    @Before
    fun setUp() = TestHost.start()

    private fun <T : DBaseMusicMediaPlayerActivity> launch(type: Class<T>) =
        Robolectric.buildActivity(type).setup().get().also { screen -> TestHost.waitFor { screen.playService != null } }

    private fun Activity.rows(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.rv_download)
        // Only attached children are read, which is every row in these short lists. screenText
        // gives each row's texts in view order.
        return (0 until list.childCount).map { TestHost.screenText(list.getChildAt(it)) }
    }

    private fun Activity.row(position: Int) =
        findViewById<RecyclerView>(R.id.rv_download).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Opens the row's "more" menu and picks an entry: 0 ringtone, 1 delete.
     */
    private fun Activity.more(position: Int, entry: Int) {
        row(position).findViewById<View>(R.id.ib_more).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, entry, 0)
        // Idling runs what the pick posted, such as toasts, which ToastUtil posts to the main
        // looper.
        shadowOf(mainLooper).idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun myDownloadListsBothFoldersAndPlaysTheTappedSong() {
        TestHost.songFile("QQ", "Qi-First.mp3")
        TestHost.songFile("Music", "Mu-Second.mp3")
        TestHost.songFile("Music", "Solo.mp3")
        // notes.txt fails the music-extension filter and gets no row.
        TestHost.songFile("Music", "notes.txt")
        // The Album file has the song's file name without ".mp3", which ties it to Mu-Second as
        // that song's cover.
        val cover = TestHost.songFile("Album", "Mu-Second")
        val screen = launch(DMyDownloadActivity::class.java)
        // The QQ song comes first, then the Music songs. Solo has no dash, so its row shows only
        // the title.
        assertEquals(listOf(listOf("First", "Qi"), listOf("Second", "Mu"), listOf("Solo")), screen.rows())
        TestHost.tap(screen.row(1))
        TestHost.waitFor { TestHost.player.state == PlayerState.STATE_PLAYING }
        // Tapping one row loads all three listed songs as the playlist.
        assertEquals(3, TestHost.player.playlist.size)
        assertEquals("Second", TestHost.player.currentMusic.songName)
        assertEquals(cover.path, TestHost.player.currentMusic.albumLocalPath)
        screen.findViewById<View>(R.id.iv_right_icon).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun ringtoneAsksForTheWriteSettingsPermissionFirst() {
        val song = TestHost.songFile("Music", "Mu-Bell.mp3")
        val screen = launch(DMyDownloadActivity::class.java)
        val appOps = shadowOf(screen.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED means the write-settings permission is not granted, so the ringtone entry
        // must first start ACTION_MANAGE_WRITE_SETTINGS for a result.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.packageName, AppOpsManager.MODE_ERRORED)
        screen.more(0, 0)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.action)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.packageName, AppOpsManager.MODE_ALLOWED)
        // Granting the permission and returning the result makes the screen show the success
        // toast.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        TestHost.waitFor { ShadowToast.showedToast("The permission settings are successful, you can set the ringtone now") }

        // The second try sets the ringtone. The default ringtone uri then points at a media entry
        // titled Bell, the part of the file name after the dash.
        screen.more(0, 0)
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)
        screen.contentResolver.query(ringtone!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Bell", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)))
        }
        // Deleting the song also removes the ringtone's media row, so the query at the end finds
        // nothing.
        screen.more(0, 1)
        confirm()
        assertFalse(song.exists())
        assertEquals(0, screen.contentResolver.query(ringtone, null, null, null, null)!!.count)
    }

    @Test
    fun deleteRemovesAConfirmedSongButNotThePlayingOne() {
        val other = TestHost.songFile("Music", "Mu-One.mp3")
        val playing = TestHost.songFile("Music", "Mu-Two.mp3")
        val screen = launch(DMyDownloadActivity::class.java)
        // Row 1 is Mu-Two, which starts playing. Deleting row 0 removes Mu-One, and after that row
        // 0 is the playing song, whose deletion is refused.
        TestHost.tap(screen.row(1))
        TestHost.waitFor { TestHost.player.state == PlayerState.STATE_PLAYING }
        screen.more(0, 1)
        confirm()
        assertFalse(other.exists())
        screen.more(0, 1)
        confirm()
        assertTrue(ShadowToast.showedToast("This song is playing and cannot be deleted"))
        assertTrue(playing.exists())
        assertEquals(listOf(listOf("Two", "Mu")), screen.rows())
        assertEquals(1, TestHost.player.playlist.size)
    }

    @Test
    fun deleteFindsTheSongByItsFileWhenAnotherScreenFilledThePlaylist() {
        val mine = TestHost.songFile("Music", "Mu-One.mp3")
        TestHost.songFile("Music", "Mu-Two.mp3")
        val web = TestHost.songFile("WebDownload", "Ar-B.mp3")
        TestHost.songFile("WebDownload", "Ar-A.mp3")
        val downloads = launch(DMyDownloadActivity::class.java)
        // This fills the playlist from My Download with Mu-One and Mu-Two.
        TestHost.tap(downloads.row(1))
        TestHost.waitFor { TestHost.player.state == PlayerState.STATE_PLAYING }
        val webDownloads = launch(DMyWebDownloadActivity::class.java)
        // Row 1 is Ar-B, since Ar-A sorts first. The playlist keeps both its songs, which shows
        // that deletion matches by file and not by row position.
        webDownloads.more(1, 1)
        confirm()
        assertFalse(web.exists())
        assertEquals(2, TestHost.player.playlist.size)
        // Tapping Ar-A refills the playlist from the web screen with its one remaining song.
        TestHost.tap(webDownloads.row(0))
        TestHost.waitFor { TestHost.player.currentMusic.singerName == "Ar" }
        downloads.more(0, 1)
        confirm()
        assertFalse(mine.exists())
        // Deleting Mu-One, which is not in the current playlist, leaves Ar-A in place.
        assertEquals(1, TestHost.player.playlist.size)
    }

    @Test
    fun aScreenThatStartsAgainListensOnceAndNotAfterItIsGone() {
        val controller = Robolectric.buildActivity(DMyDownloadActivity::class.java).setup()
        TestHost.waitFor { controller.get().playService != null }
        // Stopping and restarting must not register the screen as a listener a second time.
        controller.pause().stop().restart().resume()
        // The private listener list is read by reflection, and === counts entries by identity.
        val listeners = DSimpleBackgroundPlayService::class.java.getDeclaredField("listeners")
            .apply { isAccessible = true }.get(TestHost.player) as List<*>
        assertEquals(1, listeners.count { it === controller.get() })
        controller.pause().stop().destroy()
        // Destroying the screen must remove it from the list.
        assertFalse(listeners.contains(controller.get()))
    }

    @Test
    fun myWebDownloadListsTheWebFolderPlaysAndDeletes() {
        val second = TestHost.songFile("WebDownload", "Ar-Second.mp3")
        val song = TestHost.songFile("WebDownload", "Ar-Web Song.mp3")
        TestHost.songFile("WebDownload", "Untitled.mp3")
        TestHost.songFile("Music", "Mu-Elsewhere.mp3")
        val screen = launch(DMyWebDownloadActivity::class.java)
        // Only the WebDownload folder is listed, and Untitled has no dash, so its row shows only
        // the title.
        assertEquals(listOf(listOf("Second", "Ar"), listOf("Web Song", "Ar"), listOf("Untitled")), screen.rows())
        TestHost.tap(screen.row(1))
        // currentMusic is null until something plays, hence the safe call.
        TestHost.waitFor { TestHost.player.currentMusic?.localPath == song.path }
        screen.more(0, 1)
        confirm()
        assertFalse(second.exists())
        // After the delete the list refreshes without the removed song.
        assertEquals(listOf(listOf("Web Song", "Ar"), listOf("Untitled")), screen.rows())
    }
}
