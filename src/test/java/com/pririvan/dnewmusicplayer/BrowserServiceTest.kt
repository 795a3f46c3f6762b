/*
 * Drives DMusicBrowserService under Robolectric. setUp starts TestHost, creates two song files in
 * the Music folder, creates the service, and opens a compat media controller on the service's
 * session token. press and sessionMetadata reach into the service's private fields by reflection.
 * press calls the framework session callback directly, and sessionMetadata reads back what the
 * session last published. idle advances the main looper clock so that posted work and delayed
 * stops run. Playback state is read through the controller and metadata through reflection.
 */
package com.pririvan.dnewmusicplayer

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.widget.TextView
import com.pririvan.dnewmusicplayer.dui.DFullScreenPlayerActivity
import com.pririvan.dnewmusicplayer.playback.PlaybackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * DMusicBrowserService: its client connection, its session driven by media buttons and transport
 * controls, its pause command and its stop when idle; and its session activity.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserServiceTest {
    private lateinit var controller: ServiceController<DMusicBrowserService>
    private lateinit var session: MediaControllerCompat

    @Before
    fun setUp() {
        TestHost.start()
        // File names are read as "Singer-Title.mp3". "Ada-One.mp3" becomes title One and artist
        // Ada, as the asserts on the metadata and the activity's text views check.
        TestHost.songFile("Music", "Ada-One.mp3")
        TestHost.songFile("Music", "Bo-Two.mp3")
        controller = Robolectric.buildService(DMusicBrowserService::class.java).create()
        // The !! fails setUp if the service has no session token after create.
        session = MediaControllerCompat(TestHost.app, controller.get().sessionToken!!)
    }

    /**
     * idleFor moves the looper clock forward, not real time. The default is one second, and 31
     * seconds is used to get past the service's idle-stop wait.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The field is looked up on the given class, which may be a superclass of the owner's runtime
     * class. The cast is unchecked, so a wrong T only fails where the value is used.
     */
    private fun <T> field(owner: Any, type: Class<*>, name: String): T =
        @Suppress("UNCHECKED_CAST") (type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    /**
     * Robolectric passes no traffic between media controllers and sessions, so the test does the
     * system's part: a media button reaches the session's framework callback.
     */
    private fun press(keyCode: Int) {
        // sessionCallback is the compat callback. Its private mCallbackObj is the framework
        // MediaSession.Callback that receives the ACTION_DOWN key event, as the system would
        // deliver it.
        val compat = field<PlaybackManager>(controller.get(), DMusicBrowserService::class.java, "playbackController")
            .sessionCallback
        field<MediaSession.Callback>(compat, MediaSessionCompat.Callback::class.java, "mCallbackObj")
            .onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
        idle()
    }

    private fun sessionMetadata(): MediaMetadataCompat {
        val compat = field<MediaSessionCompat>(controller.get(), DMusicBrowserService::class.java, "mediaSession")
        val impl = field<Any>(compat, MediaSessionCompat::class.java, "mImpl")
        // The impl object's metadata field is read from the impl class's superclass, which is why
        // impl.javaClass.superclass is passed in.
        return field(impl, impl.javaClass.superclass, "mMetadata")
    }

    @Test
    fun clientConnectsToTheEmptyRootWithNoChildren() {
        // Binding under the browser-service action lets MediaBrowserCompat.connect reach this
        // service instance.
        TestHost.bind(controller.get(), "android.media.browse.MediaBrowserService")
        var children = "none"
        // The variable is lateinit because the connection callback refers to browser before the
        // constructor call has returned.
        lateinit var browser: MediaBrowserCompat
        browser = MediaBrowserCompat(TestHost.app, ComponentName(TestHost.app, DMusicBrowserService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() {
                // The service gives the empty root no children, so the subscription ends in
                // onError with the root id. If onError never runs, children stays "none" and the
                // assert fails.
                override fun onConnected() = browser.subscribe(browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
                    override fun onError(parentId: String) {
                        children = "none for $parentId"
                    }
                })
            }, null)
        browser.connect()
        idle()
        assertEquals("none for empty_root_id", children)
    }

    @Test
    fun mediaButtonPlaysTheDownloadedSongsAndNextMovesOn() {
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        assertEquals("One", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        // 200 000 ms is the duration the service publishes for the TestHost song file.
        assertEquals(200_000L, sessionMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        // NEXT moves to the second file in path order, Bo-Two after Ada-One.
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("Two", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
    }

    @Test
    fun pauseCommandPausesAndTheIdleStopWaitsUntilNothingPlays() {
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        // A start with no command followed by 31 seconds of idle must not stop the service while
        // it plays.
        controller.withIntent(Intent()).startCommand(0, 1)
        idle(31)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        // The pause reaches the service as a start command with the ACTION_CMD action and CMD_NAME
        // "CMD_PAUSE". Once nothing plays, the next 31 seconds of idle make the service stop
        // itself.
        controller.withIntent(Intent("com.pririvan.newmusicplayer.ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE"))
            .startCommand(0, 2)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        idle(31)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun destroyingTheServiceStopsItsPlayer() {
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        val player = field<PlaybackManager>(controller.get(), DMusicBrowserService::class.java, "playbackController").player
        assertTrue(player.isPlaying)
        // destroy runs onDestroy, which must stop the player that was playing.
        controller.destroy()
        assertFalse(player.isPlaying)
    }

    @Test
    fun sessionActivityShowsWhatPlays() {
        // The bind is needed because the activity connects to the service through a media browser.
        TestHost.bind(controller.get(), "android.media.browse.MediaBrowserService")
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        val activity = Robolectric.buildActivity(DFullScreenPlayerActivity::class.java).setup().get()
        idle()
        val forwarded = MediaControllerCompat.getMediaController(activity).mediaController as MediaController
        // The activity's forwarded framework controller gets the session's metadata through its
        // shadow, so that onMetadataChanged runs in the activity.
        shadowOf(forwarded).executeOnMetadataChanged(sessionMetadata().mediaMetadata as MediaMetadata)
        idle()
        assertEquals("One", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Ada", activity.findViewById<TextView>(R.id.tv_artist).text.toString())
        // The button reading "Pause" shows that the activity saw the playing state.
        assertEquals("Pause", activity.findViewById<TextView>(R.id.btn_play_pause).text.toString())
    }
}
