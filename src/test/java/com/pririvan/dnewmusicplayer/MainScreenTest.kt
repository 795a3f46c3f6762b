/*
 * Robolectric tests of MainActivity as shaped by the config. TestHost.startWith supplies a
 * FreeMusic config, while setUp's plain start leaves none. launch builds the activity and clears
 * whatever it started during setup, so started returns only intents caused by the test's own
 * actions, one per call and null when there are none. drawerItem looks up an entry of the
 * navigation drawer's menu.
 */
package com.pririvan.dnewmusicplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.pririvan.dnewmusicplayer.ddownload.DMyDownloadActivity
import com.pririvan.dnewmusicplayer.dfeedback.DFeedbackActivity
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DMyWebDownloadActivity
import com.pririvan.dnewmusicplayer.model.FreeMusic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * MainActivity as the fetched config shapes it: tabs, VIP entries, update dialog; drawer, share,
 * permission and back.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = TestHost.start()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(it).clearNextStartedActivities() }

    private fun MainActivity.drawerItem(id: Int) = findViewById<NavigationView>(R.id.navigation_view).menu.findItem(id)

    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun fetchedConfigShowsWebTabVipEntriesAndUpdateDialog() {
        // startWith runs after setUp's start and replaces its config before the activity is built.
        TestHost.startWith(FreeMusic().apply {
            isShowWebTab = true
            vipID = "com.example.vip"
            showUpdate = true
            forcedUpdate = true
            promotionHtml = "<b>All songs</b>"
        })
        val main = launch()
        // The web tab adds a second page to the pager. Without it, as in the next test, there is
        // one page.
        assertEquals(2, main.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        assertTrue(main.drawerItem(R.id.menu_nav_introduction_tip).isVisible)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog stays up after Update because UpdateDialog puts its own listener on the
        // button, which replaces the dismissing one.
        assertTrue(dialog.isShowing)
        // The store link is built from the app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + main.packageName, main.started().dataString)

        // Picking the VIP tab opens the vipID's store page instead of switching pages.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.bottom_tab_nav_vip_app
        assertEquals("https://play.google.com/store/apps/details?id=com.example.vip", main.started().dataString)
        main.findViewById<View>(R.id.iv_right_icon).performClick()
        // The intro screen is built from the intent that the right icon started. Its promotion
        // text is shown as HTML, so the bold tags disappear and "All songs" remains.
        val intro = Robolectric.buildActivity(DVipIntroductionActivity::class.java, main.started()).setup().get()
        assertEquals("All songs", intro.findViewById<TextView>(R.id.tv_promotion).text.toString())
        intro.findViewById<View>(R.id.btn_open_vip).performClick()
        assertTrue(shadowOf(intro).nextStartedActivity.dataString!!.endsWith("id=com.example.vip"))
    }

    @Test
    fun withoutConfigTheWebTabVipEntriesAndUpdateDialogStayAway() {
        val main = launch()
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        assertFalse(main.drawerItem(R.id.menu_nav_introduction_tip).isVisible)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_right_icon).visibility)
        // No update dialog is created at all, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog())
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.bottom_tab_nav_vip_app
        // Without a vipID, the VIP tab starts nothing.
        assertNull(main.started())
    }

    @Test
    fun drawerOpensScreensAndSharesTheStoreLink() {
        TestHost.startWith(FreeMusic().apply { shareID = "com.example.share" })
        val main = launch()
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        val screens = mapOf(
            R.id.menu_nav_feedback to DFeedbackActivity::class.java,
            R.id.menu_nav_my_download to DMyDownloadActivity::class.java,
            R.id.menu_nav_my_free_mp3s_download to DMyWebDownloadActivity::class.java
        )
        for ((item, screen) in screens) {
            // performIdentifierAction runs the drawer's item listener as a tap would.
            menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, main.started().component!!.className)
        }
        menu.performIdentifierAction(R.id.menu_nav_share, 0)
        val chooser = main.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT. Its text is the store link for
        // shareID.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.example.share", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storagePermissionIsAskedAndItsDenialClosesTheScreen() {
        val main = launch()
        // The activity asks for storage permission as soon as it launches.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
        // An empty result, as when the request is interrupted, must not close the screen. An
        // explicit denial must close it.
        main.onRequestPermissionsResult(1, request.requestedPermissions, IntArray(0))
        assertFalse(main.isFinishing)
        main.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(main.isFinishing)
    }

    @Test
    fun backClosesTheNowPlayingViewFirstThenGoesHome() {
        val main = launch()
        // Tapping the bar opens the full now-playing view.
        main.findViewById<View>(R.id.now_playing_bar).performClick()
        assertTrue(main.isNowPlayingShown)
        main.onBackPressed()
        assertFalse(main.isNowPlayingShown)
        assertEquals(View.GONE, main.findViewById<View>(R.id.now_playing_full).visibility)
        assertNull(main.started())
        main.onBackPressed()
        // The second back starts the home screen instead of finishing, so the activity stays
        // alive.
        assertTrue(main.started().hasCategory(Intent.CATEGORY_HOME))
        assertFalse(main.isFinishing)
    }
}
