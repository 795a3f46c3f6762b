/*
 * Hosts the main screen: a ViewPager of search fragments switched by a bottom navigation bar, a
 * side drawer of links to other screens, and the download flow for the track now playing. onCreate
 * builds the pages, menus and notification channel from DMyApplication.appConfig. onStart starts
 * and binds DDownloadMusicService, whose binder arrives later in downloadConnection and is unbound
 * in onDestroy. When the player asks for a download through onDownloadRequested, the current Music
 * passes to prepareDownload, which fills blank names and may show an interstitial ad, and then to
 * startDownload, which hands it to the binder, so nothing is downloaded until the binder has
 * connected.
 */
package com.pririvan.dnewmusicplayer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.pririvan.dnewmusicplayer.model.Music
import com.pririvan.dnewmusicplayer.ddownload.DDownloadMusicService
import com.pririvan.dnewmusicplayer.ddownload.DMyDownloadActivity
import com.pririvan.dnewmusicplayer.dfeedback.DFeedbackActivity
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DMyFreeMp3sFragment
import com.pririvan.dnewmusicplayer.dmyfreemp3s.DMyWebDownloadActivity
import com.pririvan.dnewmusicplayer.dsearch.DSearchMusicFragment
import com.pririvan.dnewmusicplayer.dui.dmediaplaerui.DBaseMusicMediaPlayerActivity
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener
import com.pririvan.dnewmusicplayer.util.LinkOpener
import com.pririvan.dnewmusicplayer.util.LogUtil
import com.pririvan.dnewmusicplayer.util.RandomChance
import com.pririvan.dnewmusicplayer.util.ToastUtil
import com.pririvan.dnewmusicplayer.util.UpdateDialog
import com.gyf.barlibrary.ImmersionBar
import com.umeng.analytics.MobclickAgent

/**
 * Extends the shared media-player activity, which supplies playService, isNowPlayingShown and
 * hideNowPlaying. It listens to its own pager and, as a PlaybackListener, receives download
 * requests from the player service.
 */
class MainActivity : DBaseMusicMediaPlayerActivity(), ViewPager.OnPageChangeListener,
    PlaybackListener {

    private lateinit var navMenuIcon: ImageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var viewPager: ViewPager
    private lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Bottom menu item last checked by onPageSelected; null until the first page change.
     */
    private var currentMenuItem: MenuItem? = null
    private lateinit var vipIcon: ImageView

    /**
     * Set only in onServiceConnected and null until then, so every use goes through a safe call,
     * and onDestroy unbinds only when it has been set.
     */
    private var downloadBinder: DDownloadMusicService.DownloadBinder? = null


    /**
     * Both fragments are created with the activity and passed as these same instances to the pager
     * adapter in onCreate.
     */
    private val freeMp3sFragment = DMyFreeMp3sFragment()
    private val musicSearchFragment = DSearchMusicFragment()

    private var tag = LogUtil.tag(MainActivity::class.java)

    private val qqSearchFragmentTag = "SEARCH_QQ_FRAGMENT"
    private val webSearchFragmentTag = "SEARCH_WEB_FRAGMENT"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.d_activity_main)
        // Runs before the download service is started in onStart, so the channel already exists on
        // Android O and later.
        createDownloadChannel()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // The title is blanked so no activity title text appears in the toolbar.
        toolbar.title = ""
        setSupportActionBar(toolbar)

        //底部导航tab
        val fragmentList = ArrayList<Fragment>()
        fragmentList.add(musicSearchFragment)
        // The web page is added only when the config enables it, so the pages are 0 for search and
        // 1 for web, matching the setCurrentItem indices below.
        if (DMyApplication.appConfig.isShowWebTab) {
            fragmentList.add(freeMp3sFragment)
        }

        viewPager = findViewById(R.id.viewpager)
        viewPager.adapter = DBottomViewFragmentAdapter(supportFragmentManager, fragmentList)
        viewPager.addOnPageChangeListener(this)

        //底部导航
        bottomNavigationView = findViewById(R.id.bottom_nav)
        // Returning true lets the bar mark the tapped item as selected; returning false leaves the
        // selection unchanged.
        bottomNavigationView.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.bottom_tab_nav_qq_search -> {
                    viewPager.setCurrentItem(0)
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.bottom_tab_nav_web_search -> {
                    // With the web tab off the pager holds only page 0, so the tap is refused
                    // rather than moving to page 1.
                    if (!DMyApplication.appConfig.isShowWebTab) {
                        return@setOnNavigationItemSelectedListener false
                    } else {
                        viewPager.setCurrentItem(1)
                        return@setOnNavigationItemSelectedListener true
                    }
                }
                R.id.bottom_tab_nav_vip_app -> {
                    // VIP 跳转
                    val vipID = DMyApplication.appConfig.vipID
                    // The VIP item never switches a page, so it is never selected; it only opens
                    // vipID, and a null or blank ID makes the tap do nothing.
                    if (vipID.isNullOrBlank()) {
                        return@setOnNavigationItemSelectedListener false
                    } else {
                        LinkOpener.open(this, vipID)
                        return@setOnNavigationItemSelectedListener false
                    }
                }
            }
            // Any other item id is refused.
            false
        }


        // With the web tab hidden there is only one page to show, so the first item is checked
        // here directly rather than by onPageSelected.
        if (!DMyApplication.appConfig.isShowWebTab) {
            bottomNavigationView.menu.getItem(0).setChecked(true)
        }

        // Asks for storage write access on Android 6 and later; onRequestPermissionsResult closes
        // the activity if it is denied.
        requestStoragePermission()


        //抽屉菜单按钮点击
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        val vipTip = navigationView.menu.findItem(R.id.menu_nav_introduction_tip)
        //VIP 跳转
        val vipID = DMyApplication.appConfig.vipID
        // The drawer's VIP entry is hidden when vipID is null or empty, since there would be
        // nothing to open.
        if (vipID.isNullOrEmpty()) {
            vipTip.isVisible = false
        }
        // A null tint list shows the menu icons in their own colours instead of the drawer's tint.
        navigationView.itemIconTintList = null
        navigationView.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_nav_share -> {
                    val shareID = DMyApplication.appConfig.shareID
                    // Falls back to a fixed package name when the config gives no share ID.
                    if (shareID.isNullOrBlank()) {
                        shareApp("com.dshj.oieouwo")
                    } else {
                        shareApp(shareID)
                    }
                }
                R.id.menu_nav_feedback -> {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    startActivity(Intent(this, DFeedbackActivity::class.java))
                }
                R.id.menu_nav_my_download -> {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    startActivity(Intent(this, DMyDownloadActivity::class.java))
                }
                R.id.menu_nav_my_free_mp3s_download -> {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    startActivity(Intent(this, DMyWebDownloadActivity::class.java))
                }
                R.id.menu_nav_introduction_tip -> {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    //VIP 跳转
                    val vipID = DMyApplication.appConfig.vipID
                    // vipID is read again at tap time, so it reflects the config as it stands
                    // then, not at creation.
                    if (vipID != null) {
                        LinkOpener.open(applicationContext, vipID)
                    }
                }
            }
            // Returning false keeps the drawer entries from being shown as selected.
            false
        }

        //左上角抽屉菜单按钮点击
        navMenuIcon = findViewById(R.id.iv_lf_icon)
        navMenuIcon.setOnClickListener {
            drawerLayout.openDrawer(navigationView, true)
        }

        //右上角VIP 跳转
        vipIcon = findViewById(R.id.iv_right_icon)
        // Uses the vipID read for the drawer above, so the top-right icon and the drawer entry are
        // hidden under the same condition.
        if (vipID.isNullOrEmpty()) {
            vipIcon.visibility = View.GONE
        }
        vipIcon.setOnClickListener {
            startActivity(Intent(this, DVipIntroductionActivity::class.java))
            overridePendingTransition(R.anim.d_fragment_slide_up, 0)
        }

        MobclickAgent.setScenarioType(applicationContext, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // When showUpdate is set, the update dialog appears on each creation of this activity.
        if (DMyApplication.appConfig.showUpdate) {
            UpdateDialog(this).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // The service is started as well as bound, so it keeps running after this activity unbinds
        // in onDestroy.
        startAndBindDownloadService()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        //如果播放服务可用，添加侦听器
        // playService can be null until the player service connects, in which case no listener is
        // added here. Otherwise it is added once, however often the screen resumes.
        playService?.service?.addListener(this)
        // Closes the drawer without animation, so the screen always comes back with the drawer
        // shut.
        findViewById<DrawerLayout>(R.id.drawer_layout)
            .closeDrawer(GravityCompat.START, false)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()

        LogUtil.log(tag, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
        LogUtil.log(tag, "onDestroy")
        // Unbinds only after a binder was delivered; unbindService throws for a connection that is
        // not registered.
        if (downloadBinder != null) {
            unbindService(downloadConnection)
        }

    }

    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Request code 1 is the one handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // An empty result array, as when the request is interrupted, is not treated as a
                // denial; only an explicit denial of the first permission closes the activity.
                if (grantResults.isNotEmpty() &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                        this, "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
            2 -> {
                if (grantResults.isNotEmpty() &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED
                ) {
                    Toast.makeText(
                        this, "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        }
    }

    /**
     * 创建下载通知渠道
     */
    private fun createDownloadChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel.
            val name = "downloadmusic"
            val description = "download"
            val importance = NotificationManager.IMPORTANCE_LOW
            // The channel id is DMyApplication.appPackage, so notifications for this channel must
            // be posted with that same id.
            val channel = NotificationChannel(DMyApplication.appPackage, name, importance)
            channel.description = description
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    override fun onBackPressed() {
        // Back first collapses the now-playing panel. Otherwise it sends the user to the home
        // screen instead of finishing, so this activity and its service binding stay alive in the
        // background.
        if (isNowPlayingShown) {
            hideNowPlaying()
            return
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    /**
     * Checks the bottom item whose index equals the new page, relying on pages and menu items
     * sharing indices 0 and 1. Example: swiping to page 1 sets currentMenuItem to menu item 1 and
     * checks it.
     */
    override fun onPageSelected(position: Int) {
        if (currentMenuItem != null) {
            currentMenuItem!!.isChecked = true
        } else {
            bottomNavigationView.menu.getItem(0).setChecked(false)
        }
        currentMenuItem = bottomNavigationView.menu.getItem(position)
        currentMenuItem!!.isChecked = true
    }

    /**
     * 分享app
     */
    private fun shareApp(packageName: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App")
        // The shared text is a store listing address built from packageName.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, "Share App")) //自定义选择框的标题
    }

    /**
     * 服务绑定
     */
    private val downloadConnection: ServiceConnection = object : ServiceConnection {
        //绑定成功
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast assumes the service returns its DownloadBinder from onBind; any other
            // binder type throws a ClassCastException here.
            downloadBinder = service as DDownloadMusicService.DownloadBinder
        }

        //绑定解除
        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    /**
     * Called by the player through PlaybackListener. It needs the player service to be connected
     * and a track to be loaded; otherwise it only shows a toast.
     */
    override fun onDownloadRequested() {
        val currentMusic = playService
            ?.service
            ?.currentMusic
        //下载当前音乐
        if (currentMusic == null) {
            ToastUtil.show(this, "No songs are playing")
            return
        }
        // Downloads of the current track are always requested with the .mp3 extension.
        prepareDownload(currentMusic, "M500", ".mp3")
    }

    private fun prepareDownload(
        music: Music,
        rate: String,
        format: String
    ) {
        val artistName = music.singerName
        val musicName = music.songName
        val url = music.playUrl
        // Null or blank artist and song names become "unknown", so the service never receives an
        // empty name. For example, a song whose singerName is "  " downloads under artist
        // "unknown".
        val safeSingerName =
            if (artistName.isNullOrBlank()) "unknown" else artistName
        val safeSongName = if (musicName.isNullOrBlank()) "unknown" else musicName
        // Without a play URL there is nothing to fetch, so the toast replaces the download.
        if (url.isNullOrBlank()) {
            ToastUtil.show(this, "This song does not support downloading for the time being.")
            return
        }
        //显示插页广告后开始下载
        if (DMyApplication.interstitialAd.isLoaded &&
            RandomChance.rollChance(DMyApplication.appConfig.popupProbability)
        ) {
            DMyApplication.interstitialAd.show()
        }
        startDownload(
            music,
            url,
            safeSingerName,
            safeSongName,
            format
        )
    }

    private fun startAndBindDownloadService() {
        val startIntent = Intent(this, DDownloadMusicService::class.java)
        startService(startIntent)
        bindService(startIntent, downloadConnection, Context.BIND_AUTO_CREATE)
    }

    private fun startDownload(
        music: Music,
        url: String,
        artistName: String,
        musicName: String,
        format: String
    ) {
        // Both calls are skipped when the service has not connected yet; the audio file and its
        // cover are requested as separate operations on the binder.
        downloadBinder?.startDownload(
            url, artistName, musicName, format,
            this, null
        )
        downloadBinder?.downloadCover(music)
    }

}
