/*
 * Exercises the playback service end to end under Robolectric. Each test starts TestHost, which
 * binds the player and download services and points the music API at a local server. It then opens
 * a screen and drives it through taps, the main looper's clock and the player object in
 * TestHost.player. Before each test, two song files are written under DownloadMusic/Music so the
 * download list has rows to play. Results are read back from both the player (state, currentIndex,
 * progress) and the visible text of the now-playing bar, so a change that updates only one of them
 * fails.
 */
package com.pririvan.dnewmusicplayer

import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import com.pririvan.dnewmusicplayer.DSimpleBackgroundPlayService.PlayerState
import com.pririvan.dnewmusicplayer.ddownload.DMyDownloadActivity
import com.pririvan.dnewmusicplayer.model.Music
import com.pririvan.dnewmusicplayer.playback.PlayMode
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * The player service through the now-playing view, its lyric fetch, and the download of the song
 * now playing.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter rather than a stored copy, so each use reads the player that the latest
     * TestHost.start bound.
     */
    private val player get() = TestHost.player
    private lateinit var screen: DMyDownloadActivity

    @Before
    fun setUp() {
        TestHost.start()
        // playMode is static on DMyApplication, and one test cycles it to SINGLE. It is reset here
        // so a later test does not inherit that mode.
        DMyApplication.playMode = PlayMode.QUEUE
        TestHost.songFile("Music", "Ada-One.mp3")
        TestHost.songFile("Music", "Bo-Two.mp3")
        screen = Robolectric.buildActivity(DMyDownloadActivity::class.java).setup().get()
        // playService is still null right after setup; waitFor idles the looper until the binding
        // answer has been delivered.
        TestHost.waitFor { screen.playService != null }
    }

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    /**
     * Returns the bar's visible, non-blank texts in layout order, e.g. ["One", "Ada", "Pause",
     * "Next"] while the first song plays.
     */
    private fun nowPlaying() = TestHost.screenText(screen.findViewById(R.id.now_playing_bar))

    private fun playFirstRow() {
        val list = screen.findViewById<RecyclerView>(R.id.rv_download)
        // TestHost.tap spaces taps more than a second apart, so a click throttle does not drop a
        // second tap within one test.
        TestHost.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        TestHost.waitFor { player.state == PlayerState.STATE_PLAYING }
    }

    @Test
    fun tappedSongPlaysAndShowsInTheNowPlayingBar() {
        playFirstRow()
        // The file Ada-One.mp3 shows as title "One" and singer "Ada", and the toggle reads "Pause"
        // while playing.
        assertEquals(listOf("One", "Ada", "Pause", "Next"), nowPlaying())
        assertEquals("Ada-One.mp3", File(player.currentMusic.localPath!!).name)
    }

    @Test
    fun nowPlayingControlsDriveTheService() {
        playFirstRow()
        val seekBar = screen.findViewById<SeekBar>(R.id.sb_progress)
        // Three seconds of looper time should move the seek bar to about 3000; the 2000..4000
        // range allows for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(seekBar.progress in 2000..4000)
        click(R.id.btn_play_pause)
        assertEquals(PlayerState.STATE_PAUSED, player.state)
        TestHost.waitFor { nowPlaying().contains("Play") }
        click(R.id.btn_play_pause)
        assertEquals(PlayerState.STATE_PLAYING, player.state)
        click(R.id.btn_next)
        TestHost.waitFor { nowPlaying().contains("Two") }
        // Previous after next returns to the first song, so the bar shows "One" again.
        click(R.id.btn_previous)
        TestHost.waitFor { nowPlaying().contains("One") }

        click(R.id.now_playing_bar)
        // Setting progress alone does not seek. The listener's onStopTrackingTouch hands the value
        // to the player, which then reports 5000.
        seekBar.progress = 5000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(5000, player.progress)

        // The mode button cycles QUEUE, RANDOM, SINGLE, and its label shows the mode's name.
        click(R.id.btn_play_mode)
        assertEquals(PlayMode.RANDOM, DMyApplication.playMode)
        assertEquals("RANDOM", screen.findViewById<Button>(R.id.btn_play_mode).text.toString())
        click(R.id.btn_play_mode)
        assertEquals("SINGLE", screen.findViewById<Button>(R.id.btn_play_mode).text.toString())
        // Changing the mode leaves the current song alone: the index stays 0 and the bar still
        // shows the first song playing.
        assertEquals(0, player.currentIndex)
        assertEquals(listOf("One", "Ada", "Pause", "Next"), nowPlaying())
    }

    @Test
    fun progressReachesListenersOnceASecondUntilTheServiceIsGone() {
        playFirstRow()
        click(R.id.btn_next)
        TestHost.waitFor { player.currentIndex == 1 && player.state == PlayerState.STATE_PLAYING }
        var updates = 0
        player.addListener(object : PlaybackListener {
            override fun onBufferingUpdate(progress: Int) {
                updates++
            }

            override fun onPrepared() {}
            override fun onStopped() {}
            override fun onPlayStateChanged(playState: Int) {}
            override fun onMusicChanged(music: Music) {}
        })
        // Ten seconds of looper time should give one update per second; 9..11 allows a tick either
        // side of the window's edges.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue("$updates", updates in 9..11)
        // After onDestroy, another ten seconds must bring no update at all, so the periodic update
        // has to stop with the service.
        player.onDestroy()
        updates = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, updates)
    }

    @Test
    fun aSongThatCannotBeOpenedIsNotPlayed() {
        val first = File(Environment.getExternalStorageDirectory(), "DownloadMusic/Music/Ada-One.mp3")
        // Makes opening the first song's path throw, so preparing it fails instead of playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(first.path), IOException("unreadable"))
        val list = screen.findViewById<RecyclerView>(R.id.rv_download)
        TestHost.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        TestHost.waitFor { player.state == PlayerState.STATE_ERROR }
        assertFalse(player.isPlaying)
        // An error on one song must not block the queue: next still reaches index 1 and plays it.
        click(R.id.btn_next)
        TestHost.waitFor { player.state == PlayerState.STATE_PLAYING && player.currentIndex == 1 }
    }

    @Test
    fun aLateSongInfoAnswerDoesNotReplaceALaterChoice() {
        // A loopback server with a backlog of one, on any free port. Its thread holds the reply
        // until the latch opens, so the song-info request for `late` is still in flight when the
        // next song is chosen.
        val slow = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val answer = CountDownLatch(1)
        // A song-info reply; the test takes late.duration == 1 as the sign that this answer was
        // parsed.
        val body = "{\"error\":\"\",\"timeLength\":1,\"album_img\":\"x\",\"url\":\"http://127.0.0.1:1/late.mp3\"}"
        thread {
            slow.accept().use {
                answer.await()
                it.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n" + body).toByteArray())
            }
        }
        val late = Music().apply { type = Music.SourceType.ONLINE; hash = "late" }
        val chosen = Music().apply { type = Music.SourceType.LOCAL; localPath = "/music/Chosen.mp3" }
        player.setPlaylist(listOf(late, chosen))
        // Only the song-info base is moved to the slow server; search and lyric calls keep the
        // local API.
        System.setProperty("kugou.song.base", "http://127.0.0.1:${slow.localPort}")
        player.playAt(0)
        // The local song is chosen at once, before the online song's info has arrived.
        player.playAt(1)
        answer.countDown()
        // Waits until the late answer has been applied and no OkHttp call is still running, so the
        // check below sees the final state.
        TestHost.waitFor { late.duration == 1 && DMyApplication.getHttpClient().dispatcher.runningCallsCount() == 0 }
        assertSame(chosen, player.currentMusic)
    }

    @Test
    fun completionMovesOnInQueueModeAndRepeatsInSingleMode() {
        playFirstRow()
        // 201 s of looper time passes the 200 s length that TestHost gives every media file, so
        // the first song completes and QUEUE mode moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201))
        TestHost.waitFor { player.currentIndex == 1 && player.state == PlayerState.STATE_PLAYING }
        // Two clicks go QUEUE, RANDOM, SINGLE.
        repeat(2) { click(R.id.btn_play_mode) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201))
        TestHost.waitFor { player.state == PlayerState.STATE_PLAYING }
        // In SINGLE mode a completed song plays again, so the index stays 1.
        assertEquals(1, player.currentIndex)
    }

    @Test
    fun lyricsAreFetchedIntoTheLyricFileForKgAndQqSongs() {
        TestHost.songFile("QQ", "陈雪凝-Song 3.mp3")
        // The activity is rebuilt so that its list also reads the file just added under QQ.
        screen = Robolectric.buildActivity(DMyDownloadActivity::class.java).setup().get()
        TestHost.waitFor { screen.playService != null }
        playFirstRow()
        val lyrics = File(Environment.getExternalStorageDirectory(), "DownloadMusic/Lyric")
        val qq = File(lyrics, "陈雪凝-Song 3.lrc")
        TestHost.waitFor { qq.length() > 0 }
        // The lyric file starts with title and artist tags taken from the "artist-title" file
        // name.
        assertTrue(qq.readText(), qq.readText().startsWith("[ti:Song 3]\n[ar:陈雪凝]\n"))

        val kg = Music().apply {
            songName = "Night Drive"
            singerName = "Luna Park"
            platform = Music.MusicPlatform.KG
        }
        // A KG song's lyric is fetched directly and saved as "singer-song name.lrc".
        player.downloadLyric(kg)
        val kgFile = File(lyrics, "Luna Park-Night Drive.lrc")
        TestHost.waitFor { kgFile.length() > 0 }
        assertTrue(kgFile.readText().contains("Night Drive line"))
    }

    @Test
    fun nowPlayingDownloadSavesTheSongOrSaysWhyNot() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.waitFor { main.playService != null }
        main.findViewById<View>(R.id.btn_download).performClick()
        // With nothing playing, the download button only explains why.
        TestHost.waitFor { ShadowToast.showedToast("No songs are playing") }

        // A song played from the download list is refused for download.
        playFirstRow()
        main.findViewById<View>(R.id.btn_download).performClick()
        TestHost.waitFor { ShadowToast.showedToast("This song does not support downloading for the time being.") }

        main.findViewById<EditText>(R.id.et_search_qq).setText("Night Drive")
        main.findViewById<View>(R.id.btn_search_qq).performClick()
        val list = main.findViewById<RecyclerView>(R.id.list)
        TestHost.waitFor { list.adapter!!.itemCount == 1 }
        TestHost.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        TestHost.waitFor { player.currentMusic.songName == "Night Drive" && player.state == PlayerState.STATE_PLAYING }
        main.findViewById<View>(R.id.btn_download).performClick()
        val song = File(Environment.getExternalStorageDirectory(), "DownloadMusic/Music/Luna Park-Night Drive.mp3")
        TestHost.waitFor { ShadowToast.showedToast("Download Success") }
        // The saved file must hold exactly the bytes that the local API serves for this song.
        assertEquals(201L * 1000 + 44, song.length())
    }
}
