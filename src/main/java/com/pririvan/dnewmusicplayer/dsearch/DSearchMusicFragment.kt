/*
 * Searches online songs by keyword, shows the results in a paged list, and lets the user play,
 * audition or download each row while keeping a bound play service's list aligned with the rows
 * shown. A new search or a load-more request goes through KuGouApi.searchSongs, and each result
 * with a non-blank song name becomes a Music. The first page replaces the adapter's rows and later
 * pages are appended, using the page counter. Tapping a row or its audition icon fetches details
 * by hash through KuGouApi.getSongInfo and hands a Music and its position to
 * MainActivity.playMusic; a download either reuses a listed playUrl or fetches details first, then
 * goes to the download binder. onCreate starts and binds both services, and onDestroy unbinds
 * those whose binders arrived and stops the download service.
 */
package com.pririvan.dnewmusicplayer.dsearch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.pririvan.dnewmusicplayer.DMyApplication
import com.pririvan.dnewmusicplayer.DSimpleBackgroundPlayService
import com.pririvan.dnewmusicplayer.MainActivity
import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.api.KuGouApi
import com.pririvan.dnewmusicplayer.ddownload.DDownloadMusicService
import com.pririvan.dnewmusicplayer.dui.MediaBrowserProvider
import com.pririvan.dnewmusicplayer.kugou.KuGouSearch
import com.pririvan.dnewmusicplayer.model.Music
import com.pririvan.dnewmusicplayer.util.ClickThrottle
import com.pririvan.dnewmusicplayer.util.DGsonUtils
import com.pririvan.dnewmusicplayer.util.LogUtil
import com.pririvan.dnewmusicplayer.util.RandomChance
import com.pririvan.dnewmusicplayer.util.ToastUtil
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Receives load-more events once onCreateView calls addEasyEvent(this), and row and icon taps only
 * once onResume sets it as the adapter's listener, so none of these callbacks fire before those
 * steps.
 */
class DSearchMusicFragment : Fragment(), MediaPlayer.OnPreparedListener,
    EasyRefreshLayout.EasyEvent, DMyMusicRecyclerViewAdapter.MusicItemClickListener,
    SearchItemActionListener {

    companion object {

    }

    // 普通下载服务
    private var downloadBinder: DDownloadMusicService.DownloadBinder? = null
    /**
     * Null until playConnection reports the service. playOrDownload reads the service playlist
     * through it, and onDestroy unbinds playConnection only when it is set.
     */
    private var simplePlayBinder: DSimpleBackgroundPlayService.LocalBinder? = null
    /**
     * Set by casting the context in onAttach, so hosting this fragment in any other activity
     * throws ClassCastException there; it is used to start playback and to reach playService in
     * updatePlayList.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * Read in onStart to decide whether to register the media controller callback, and set to null
     * in onDetach.
     */
    private var mediaBrowserHolder: MediaBrowserHolder? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast also gives the network callbacks a reference to the activity that does not
        // depend on getActivity(), which can return null once the fragment is detached.
        mainActivity = context as MainActivity
    }

    // 延迟初始化，必须添加lateinit关键字来修饰
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Created in onCreate over the initial musicList; later pages reach it through replaceMusics
     * and appendMusics, so every click position indexes adapter.getMusics(), not musicList.
     */
    private lateinit var adapter: DMyMusicRecyclerViewAdapter
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var easyLayout: EasyRefreshLayout
    private lateinit var ivRvPlaceholder: ImageView
    private var progressBar: ProgressBar? = null
    /**
     * Set in playOrDownload to the Music being downloaded, either the listed entry or one built
     * from a detail response.
     */
    private var currentMusic: Music? = null

    val TAG = LogUtil.tag(DSearchMusicFragment::class.java)

    /**
     * Set by searchMusic, which substitutes a fixed default term when the box is empty; onLoadMore
     * reuses it so further pages match the latest search.
     */
    private var keyword: String = "";
    // qq歌单列表
    private var qqList = ArrayList<Qq>()
    // 酷狗歌单列表
    private var kuGouResults = ArrayList<KuGouSearch>()
    /**
     * Holds only the most recently converted page: after a load-more it holds just the appended
     * rows, while the adapter holds the whole list.
     */
    private var musicList = ArrayList<Music>()
    // 歌曲播放地址
    private var playUrl: String = ""
    // 查询词
    private var query: String = ""
    // 下载文件地址
    private var downloadUrl: String? = ""
    // 歌手名
    private var singerName: String? = ""
    // 歌曲名称
    private var songName: String? = ""

    // 页码
    private val startPage = 1
    /**
     * Next page for onLoadMore to request. A fresh search of page 1 sets it to 2; each successful
     * load-more requests it and then increments it, so the next call asks for 3.
     */
    private var page = 1
    /**
     * Every search and load-more request asks for this many results.
     */
    private var pageSize = 20
    private val httpClient = OkHttpClient()
    /**
     * Read once when the fragment is constructed; each play, audition or download tap passes it to
     * RandomChance.rollChance to decide whether a loaded interstitial is shown.
     */
    private val popupProbability = DMyApplication.appConfig.popupProbability

    /**
     * Until this connection reports in, downloadBinder stays null and the safe calls in
     * downloadMusicFile do nothing.
     */
    private val downloadConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadBinder = service as DDownloadMusicService.DownloadBinder
        }
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    // 播放服务
    private val playConnection: ServiceConnection = object : ServiceConnection {

        // Storing the binder gives playOrDownload access to the service's playlist to decide
        // whether a row can be downloaded without a detail request.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            simplePlayBinder = service as DSimpleBackgroundPlayService.LocalBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Redraws the whole list on any metadata or playback state change; it is registered in onStart
     * only when the media browser is connected, and unregistered in onStop.
     */
    private val mediaControllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                super.onMetadataChanged(metadata)
                // A null metadata update leaves the list as drawn.
                if (metadata == null) {
                    return
                }
                LogUtil.debug(
                    TAG,
                    "Received metadata change to media ",
                    metadata.description.mediaId
                )
                adapter.notifyDataSetChanged()
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                super.onPlaybackStateChanged(state)
                LogUtil.debug(TAG, "Received state change: ", state)
                adapter.notifyDataSetChanged()
            }
        }

    /**
     * The layout manager and adapter are built here, before any view exists, so onCreateView can
     * attach them; binders from the two bound services arrive later through their connections.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        adapter = DMyMusicRecyclerViewAdapter(musicList)
        adapter.notifyDataSetChanged()

        // Both services are started as well as bound, so each can keep running after it is
        // unbound.
        bindDownloadService()
        bindPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.d_fragment_qq_list, container, false)
        searchEditText = view.findViewById(R.id.et_search_qq)
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        progressBar = view.findViewById<ProgressBar>(R.id.pb_search_loading)
        // The progress bar stays hidden until searchMusic shows it.
        progressBar?.visibility = View.GONE

        searchButton.setOnClickListener {
            searchMusic()
        }
        // The keyboard's search action runs the same search as the button; returning true marks
        // the action as handled, and any other action returns false.
        searchEditText.setOnEditorActionListener { searchEditText, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchMusic()
                true
            } else {
                false
            }
        }
        // Pull-to-refresh is turned off below, so onLoadMore is the only EasyEvent callback with
        // work to do.
        easyLayout = view.findViewById(R.id.easyLayout)
        //禁用下拉刷新功能
        easyLayout.setEnablePullToRefresh(false)
        //设置加载更多类型
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this);
        // 设置Adapter
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // qualified label is needed to reach the fragment's adapter.
            adapter = this@DSearchMusicFragment.adapter
        }

        return view
    }

    /**
     * The list and placeholder are hidden and the progress bar shown only if one of them is
     * visible; searchKuGou's callbacks later make the list visible again.
     */
    private fun searchMusic() {
        if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        }
        this.keyword = searchEditText.text.toString()

        // An empty box searches a fixed default term. Both branches request startPage, so every
        // new search starts again from page 1.
        if (keyword == "") {
            keyword = "陈雪凝";
            searchKuGou(keyword, startPage, pageSize)
        } else {
            searchKuGou(keyword, startPage, pageSize);
        }
    }

    /**
     * The controller callback is registered only when the holder's media browser exists and is
     * already connected.
     */
    override fun onStart() {
        super.onStart()
        val mediaBrowser = mediaBrowserHolder?.mediaBrowser
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            registerMediaCallback()
        }
    }

    /**
     * Listeners are set again on each resume; until the first resume, taps on rows and icons do
     * not reach this fragment.
     */
    override fun onResume() {
        super.onResume()
        // 设置每个Item点击时间
        adapter.setOnItemClickListener(this)
        // 设置列表中单个Item点击事件
        adapter.setOnSubIconClickListener(this)
    }

    /**
     * With no activity, the controller is null and nothing is unregistered.
     */
    override fun onStop() {
        super.onStop()
        val controller: MediaControllerCompat? =
            activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.unregisterCallback(mediaControllerCallback)
    }

    override fun onDetach() {
        super.onDetach()
        mediaBrowserHolder = null
    }

    /**
     * An open dialog in the download service is dismissed before unbinding. Each connection is
     * unbound only if its binder arrived, and only the download service is stopped; the play
     * service keeps running.
     */
    override fun onDestroy() {
        //  播放和下载服务解绑
        if (downloadBinder != null) {
            if (downloadBinder!!.service.isDialogShowing()) {
                downloadBinder!!.service.dismissDialog()
            }
        }
        if (downloadBinder != null) {
            activity?.unbindService(downloadConnection)
        }
        if (simplePlayBinder != null) {
            activity?.unbindService(playConnection)
        }
        activity?.stopService(Intent(activity, DDownloadMusicService::class.java))
        super.onDestroy()
    }

    /**
     * 搜索歌曲
     *
     * @param keyword    搜索关键字
     * @param pageNumber 当前页码
     * @param pageSize   每页显示数目
     */

    private fun searchKuGou(keyword: String, pageNumber: Int, pageSize: Int) {
        // Requests the given page and, on success, replaces every row with the converted results,
        // then resets the page counter to follow that page.
        KuGouApi.searchSongs(
            pageNumber,
            pageSize,
            keyword,
            object : KuGouApi.KuGouSearchCallback {
                override fun onSuccess(list: ArrayList<KuGouSearch>) {
                    activity?.runOnUiThread {
                        progressBar?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE

                        // An empty result shows a toast and keeps the previous rows, though the
                        // list has already been made visible again.
                        if (list.isEmpty()) {
                            ToastUtil.show(activity,"Request music list error")
                            return@runOnUiThread
                        }
                        kuGouResults = list
                        val tempList = ArrayList<Music>()
                        // Null entries and entries with a blank song name are skipped;
                        // return@forEach acts as continue, so a page of 20 results can give fewer
                        // rows.
                        kuGouResults.forEach {
                            val music = Music()
                            if (it == null || it.songname.isNullOrBlank()) {
                                return@forEach
                            }
                            music.songName = it.songname
                            music.type = Music.SourceType.ONLINE
                            music.singerName = it.singername
                            music.duration = it.timeLength
                            // The cover URL carries a {size} placeholder, filled with 150 here;
                            // for example a/{size}/b.jpg becomes a/150/b.jpg.
                            music.imageUrl = it.album_img?.replace("{size}", "150")
                            music.playUrl = it.url
                            music.platform = Music.MusicPlatform.KG
                            music.hash = it.hash
                            music.hash320 = it.extra?.hash320
                            music.error = it.error
                            tempList.add(music)
                        }
                        // The adapter gets the converted list and is redrawn, and the view is
                        // scrolled back to the top.
                        this@DSearchMusicFragment.musicList = tempList
                        adapter.replaceMusics(this@DSearchMusicFragment.musicList)
                        adapter.notifyDataSetChanged()
                        // 新的搜索结果之后，下一次加载更多从下一页开始
                        page = pageNumber + 1
                        // 滚动到顶部
                        recyclerView.scrollToPosition(0)
                    }
                }

                override fun onFailure(e: Exception, list: ArrayList<KuGouSearch>?) {
                    activity?.runOnUiThread {
                        progressBar?.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                    Log.d(TAG, e.toString())
                }
            }
        )
    }

    /**
     * Left empty because pull-to-refresh is disabled in onCreateView.
     */
    override fun onRefreshing() {

    }

    /**
     * Playback starts as soon as the player is ready.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }


    /**
     * 绑定下载服务
     */
    private fun bindDownloadService() {
        // Uses the fragment context, while bindPlayService uses the activity; both start the
        // service before binding it.
        val intent = Intent(context, DDownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * @param music         代表当前音乐的对象
     * @param fileExtension 文件的后缀名
     */
    private fun downloadMusicFile(music: Music, fileExtension: String) {
        // Needs a non-empty downloadUrl and non-null singer and song names, which every caller
        // sets just before calling. The cover is requested right after the file download starts,
        // and the activity is cast to AppCompatActivity for startDownload.
        if (downloadUrl != "" && singerName != null && songName != null) {
            downloadBinder?.startDownload(
                downloadUrl!!, singerName!!, songName!!, fileExtension, activity as AppCompatActivity, null
            )
            downloadBinder?.downloadCover(music)
        }
    }

    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only request code 1 is handled: if the first permission is denied, the activity
        // finishes; an empty result array, as on a cancelled request, does nothing.
        when (requestCode) {
            1 ->
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        context,
                        "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity?.finish()
                }
            else -> {
            }
        }
    }

    private fun bindPlayService() {
        val intent = Intent(context, DSimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onItemClick(music: Music) {
        if (query == "") {

        } else {
            if (music != null) {
                if (query != "") {
                    if (DMyApplication.appConfig.playQuality == "C100") {

                    } else {
                        if (DMyApplication.appConfig.playQuality == "C400") {

                        }
                    }
                    this.playUrl = music.playUrl!!
                    this.singerName = music.singerName
                    this.songName = music.songName
                    downloadUrl = playUrl
                }
            } else {
            }
        }
        // ClickThrottle gates only playback: the ad roll below still runs on a throttled tap.
        if (!ClickThrottle.isThrottled()) {
            // 开始进行播放逻辑
            if(music != null){
                // The service list is refreshed before the request, so the position given to
                // playMusic lines up with the service playlist.
                updatePlayList()
                // Details are fetched again by hash and merged into the tapped Music. A bad response
                // plays nothing and tells the user.
                KuGouApi.getSongInfo(music.hash, object : KuGouApi.KuGouInfoCallback {
                    override fun onSuccess(response: Response) {
                        try {
                            // A null body, a parse failure or any exception thrown by the
                            // assignments or by playMusic is caught and ends in the toast instead
                            // of playback.
                            val res = DGsonUtils.fromJson<KuGouSearch>(
                                response.body!!.string(),
                                object : TypeToken<KuGouSearch>() {
                                }
                            );
                            // These writes change the same Music object that sits in the adapter's
                            // list, so the row keeps the fresh playUrl; a later download of that
                            // row can then take the direct path in playOrDownload.
                            music.duration = res.timeLength
                            music.imageUrl = res.album_img?.replace("{size}", "150")
                            music.playUrl = res.url
                            music.hash = res.hash
                            music.hash320 = res.extra?.hash320
                            music.error = res.error
                            // 处理获取到的数据
                            mainActivity.playMusic(music, adapter.getMusics().indexOf(music))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ToastUtil.show(activity, "Please download Vip version")
                        }
                    }

                    override fun onFailure(e: Exception) {
                        // 处理错误信息
                        Log.e("getKuGouInfo", "获取酷狗音乐详情失败" + e)
                    }
                })
            }
        }
        // 显示广告
        if (DMyApplication.interstitialAd.isLoaded) {
            // Even when the interstitial is loaded, it shows only when the probability roll
            // succeeds.
            if(RandomChance.rollChance(popupProbability)) {
                DMyApplication.interstitialAd.show()
            }
        } else {
            Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.")
        }
    }

    /**
     * Unlike onItemClick, the tapped row's Music is left as it is; only the new object below
     * receives the detail fields.
     */
    override fun onAuditionClick(view: View, position: Int) {
        if (query == "") {

        }
        // As in onItemClick, throttling skips playback but not the ad roll.
        if (!ClickThrottle.isThrottled()) {
            updatePlayList()
            // The played Music is built fresh and carries only the fields copied below, with
            // position taken from adapter.getMusics().
            KuGouApi.getSongInfo(adapter.getMusics()[position].hash, object : KuGouApi.KuGouInfoCallback {
                override fun onSuccess(response: Response) {
                    try {
                        val music = Music()
                        val res = DGsonUtils.fromJson<KuGouSearch>(
                            response.body!!.string(),
                            object : TypeToken<KuGouSearch>() {
                            }
                        );
                        music.duration = res.timeLength
                        music.imageUrl = res.album_img?.replace("{size}", "150")
                        music.playUrl = res.url
                        music.hash = res.hash
                        music.hash320 = res.extra?.hash320
                        music.error = res.error
                        // 处理获取到的数据
                        mainActivity.playMusic(music, position)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ToastUtil.show(activity, "Please download Vip version")
                    }
                }

                override fun onFailure(e: Exception) {
                    // 处理错误信息
                    Log.e("getKuGouInfo", "获取酷狗音乐详情失败" + e)
                }
            })
        }
        // 显示广告
        if (DMyApplication.interstitialAd.isLoaded) {
            if(RandomChance.rollChance(popupProbability)) {
                DMyApplication.interstitialAd.show()
            }
        } else {
            Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.")
        }
    }

    /**
     * 下载歌曲
     * 1. 调用download方法
     */
    override fun onDownloadClick(view: View, position: Int) {
        // Download goes through playOrDownload with empty type and platform strings, and the ad
        // roll follows whatever path that takes.
        playOrDownload(view, position, "", "")
        // 显示广告
        if (DMyApplication.interstitialAd.isLoaded) {
            if(RandomChance.rollChance(popupProbability)) {
                DMyApplication.interstitialAd.show()
            }
        } else {
            Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.")
        }
    }

    /**
     * 播放或下载
     * @param view 触发的按钮
     * @param position 点击的列表位置
     * @param platform 播放平台
     */
    private fun playOrDownload(
        view: View,
        position: Int,
        type: String,
        platform: String
    ) {
        // Position indexes adapter.getMusics(), whose entries the service's playList shares once
        // updatePlayList has run. An entry with a non-blank playUrl is downloaded directly, with no
        // detail request.
        if (simplePlayBinder?.service?.playlist != null) {
            if (simplePlayBinder?.service?.playlist!!.isNotEmpty()) {
                // Re-reads the row's URL; only a non-blank one allows the direct download.
                val url = adapter.getMusics()[position].playUrl
                if (!url.isNullOrBlank()) {
                    // The fields are filled before downloadMusicFile because it reads downloadUrl,
                    // singerName and songName, not the Music passed in.
                    currentMusic = adapter.getMusics()[position]
                    playUrl = currentMusic!!.playUrl!!
                    singerName = currentMusic!!.singerName
                    songName = currentMusic!!.songName
                    downloadUrl = playUrl
                    Toast.makeText(activity, "Downloading...", Toast.LENGTH_SHORT).show()
                    downloadMusicFile(adapter.getMusics()[position], ".mp3")
                    return
                }
            }
        }
        // Without a usable listed URL, details are fetched by the row's hash. Unlike the play
        // paths, singer and song names are copied from the response, because downloadMusicFile
        // does nothing when they are null.
        KuGouApi.getSongInfo(adapter.getMusics()[position].hash, object : KuGouApi.KuGouInfoCallback {
            override fun onSuccess(response: Response) {
                try {
                    val music = Music()
                    val res = DGsonUtils.fromJson<KuGouSearch>(
                        response.body!!.string(),
                        object : TypeToken<KuGouSearch>() {
                        }
                    );
                    music.duration = res.timeLength
                    music.imageUrl = res.album_img?.replace("{size}", "150")
                    music.playUrl = res.url
                    music.hash = res.hash
                    music.hash320 = res.extra?.hash320
                    music.error = res.error
                    music.singerName = res.singerName
                    music.songName = res.songName
                    // 处理获取到的数据
                    currentMusic = music
                    // A null url in the response throws here and ends in the toast on the UI
                    // thread; the download does not start.
                    playUrl = currentMusic!!.playUrl!!
                    singerName = currentMusic!!.singerName
                    songName = currentMusic!!.songName
                    downloadUrl = playUrl
                    activity?.runOnUiThread(Runnable
                    {
                        // A response with a non-blank error shows a toast and downloads nothing;
                        // the fields set above still hold this Music's values.
                        if(!(music?.error).isNullOrBlank()) {
                            ToastUtil.show(
                                activity,
                                "Please download Vip version"
                            )
                            return@Runnable
                        }
                        downloadMusicFile(music, ".mp3")
                    });
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The exception toast is posted to the UI thread, like the download branch.
                    activity?.runOnUiThread(Runnable
                    {
                        ToastUtil.show(
                            activity,
                            "Please download Vip version"
                        )
                    });
                }
            }

            override fun onFailure(e: Exception) {
                // 处理错误信息
                Log.e("getKuGouInfo", "获取酷狗音乐详情失败" + e)
            }
        })
    }

    // 加载更多
    override fun onLoadMore() {
        // Requests the next page for the last keyword and appends it. The loading indicator is
        // closed whether or not rows arrive.
        KuGouApi.searchSongs(
            page,
            pageSize,
            keyword,
            object : KuGouApi.KuGouSearchCallback {
                override fun onSuccess(list: ArrayList<KuGouSearch>) {
                    activity?.runOnUiThread {
                        easyLayout.closeLoadView()
                        // An empty page shows a toast and leaves page unchanged, so the next
                        // load-more asks for the same page again.
                        if (list.isEmpty()) {
                            ToastUtil.show(activity,"Request music list error")
                            return@runOnUiThread
                        }
                        kuGouResults = list
                        val tempList = ArrayList<Music>()
                        kuGouResults.forEach {
                            val music = Music()
                            if (it == null || it.songname.isNullOrBlank()) {
                                return@forEach
                            }
                            music.songName = it.songname
                            music.type = Music.SourceType.ONLINE
                            music.singerName = it.singername
                            music.duration = it.timeLength
                            music.imageUrl = it.album_img?.replace("{size}", "150")
                            music.playUrl = it.url
                            music.platform = Music.MusicPlatform.KG
                            music.hash = it.hash
                            music.hash320 = it.extra?.hash320
                            music.error = it.error
                            tempList.add(music)
                        }
                        this@DSearchMusicFragment.musicList = tempList
                        // The row count before appending is the index of the first new row; with
                        // 20 rows shown, the view scrolls to index 20.
                        val currentPos: Int = adapter.getMusics().size
                        adapter.appendMusics(this@DSearchMusicFragment.musicList)
                        adapter.notifyDataSetChanged()
                        page++
                        recyclerView.scrollToPosition(currentPos)
                        // The grown adapter list is handed to the play service, so new rows also
                        // line up with the service's positions.
                        updatePlayList()
                    }
                }

                override fun onFailure(e: Exception, list: ArrayList<KuGouSearch>?) {
                    easyLayout.closeLoadView()
                    Log.d(TAG, e.toString())
                }
            }
        )
    }

    /**
     * Skipped once the fragment is detached; with no activity, no controller is found and nothing
     * is registered.
     */
    private fun registerMediaCallback() {
        if (isDetached) {
            return
        }
        val controller: MediaControllerCompat? =
            activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.registerCallback(mediaControllerCallback)
    }

    /**
     * Hands adapter.getMusics() to the bound play service so that positions in this list and in the
     * service's playList line up. An empty list or a missing binder leaves the service's previous
     * list in place and only logs.
     */
    private fun updatePlayList() {
        if (mainActivity != null && mainActivity.playService != null && adapter.getMusics().isNotEmpty()) {
            mainActivity.playService!!.service.playlist = adapter.getMusics()
        } else {
            LogUtil.error(TAG, "Set Music List Error, Context or Service or Music List can not be null")
        }
    }

    /**
     * The type of mediaBrowserHolder; onStart reads mediaBrowser through it.
     */
    interface MediaBrowserHolder : MediaBrowserProvider
}
