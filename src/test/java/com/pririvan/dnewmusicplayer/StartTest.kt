/*
 * Opens the launcher activity that the package manager resolves, then steps the main looper's
 * clock. Nothing may be started at 1900 ms, and MainActivity must be started by 2000 ms. Both
 * screens' visible text is printed for reading but not asserted.
 */
package com.pririvan.dnewmusicplayer

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: the launcher's splash, then MainActivity after 2 s. Also the README's start example,
 * which prints both screens.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainActivityAfterTwoSeconds() {
        TestHost.start()
        val launcher = TestHost.app.packageManager.getLaunchIntentForPackage(TestHost.app.packageName)!!
        val splash = Robolectric.buildActivity(DTestActivity::class.java, launcher).setup().get()
        println("Splash: " + TestHost.screenText(splash.window.decorView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        // 100 ms more reaches 2000 ms, so the start must fall after 1900 ms and no later than 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("MainActivity: " + TestHost.screenText(main.window.decorView))
    }
}
