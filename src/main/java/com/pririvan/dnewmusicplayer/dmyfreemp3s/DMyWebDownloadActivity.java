/*
 * Lists the songs saved in the web download folder and lets the user play them, delete them or set
 * them as a ringtone. onCreate builds the RecyclerView and adapter, and loadDownloadedMusic fills
 * mMusics from the folder. The adapter reports taps to onItemClick and the more button to
 * onMoreClick. mMusics backs the adapter, and a tap hands it to the play service as the playlist.
 * Interstitial ads are shown when the screen starts and, by chance, when a song is tapped.
 */
package com.pririvan.dnewmusicplayer.dmyfreemp3s;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.dnewmusicplayer.DMyApplication;
import com.pririvan.dnewmusicplayer.DSimpleBackgroundPlayService;
import com.pririvan.dnewmusicplayer.R;
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener;
import com.pririvan.dnewmusicplayer.util.FileHelper;
import com.pririvan.dnewmusicplayer.util.LogUtil;
import com.pririvan.dnewmusicplayer.util.RandomChance;
import com.pririvan.dnewmusicplayer.util.ClickThrottle;
import com.pririvan.dnewmusicplayer.util.ToastUtil;
import com.pririvan.dnewmusicplayer.ddownload.MoreClickListener;
import com.pririvan.dnewmusicplayer.dui.dmediaplaerui.DBaseMusicMediaPlayerActivity;
import com.pririvan.dnewmusicplayer.model.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DMyWebDownloadActivity extends DBaseMusicMediaPlayerActivity implements PlaybackListener, MoreClickListener, DMyDownloadWebRecyclerViewAdapter.DownloadItemClickListener {
    String tag = LogUtil.tag(DMyWebDownloadActivity.class);
    private ArrayList<Music> mMusics = new ArrayList<>();
    private RecyclerView rvDownload;
    private DMyDownloadWebRecyclerViewAdapter adapter;
    private DSimpleBackgroundPlayService.LocalBinder playServiceBinder = new DSimpleBackgroundPlayService(). new LocalBinder();
    private ImageView ivLeftBack;
    private ImageView ivRightInfo;
    /**
     * This value is read once, when the screen is created, and is passed to RandomChance on every
     * song tap.
     */
    private int mPopupProbability = (DMyApplication.Companion.getAppConfig().getPopupProbability());
    private TextView vipTextView;

    @Override
    public void onMoreClick(final Music music, int position) {
        // The path is captured before the dialog opens, so both actions work on the song as it was
        // when tapped.
        final String localPath = music.getLocalPath();
        new AlertDialog.Builder(this).setItems(R.array.qq_download_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The labels come from the qq_download_more array; the code treats index 0 as set
                // ringtone and index 1 as delete.
                switch (which) {
                    case 0:
                        // Setting a ringtone needs the write-settings permission on Android 6.0+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(getApplicationContext())) {
                                ToastUtil.show(DMyWebDownloadActivity.this,"Missing permission, please grant permission and set ringtone again");
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                // Request code 1 is handled in onActivityResult, which only
                                // reports the outcome in a toast. The user has to choose set
                                // ringtone again.
                                startActivityForResult(intent, 1);
                            } else {
                                FileHelper.setRingtone(DMyWebDownloadActivity.this,localPath,music.getSongName());
                            }
                        } else {
                            FileHelper.setRingtone(DMyWebDownloadActivity.this,localPath,music.getSongName());

                        }
                        break;
                    case 1:
                        confirmDelete(music,position);
                        break;
                }
            }
        }).show();

    }

    /**
     * position is the list index. The song is found in the service playlist by its file, since
     * that list may come from another screen.
     */
    private void confirmDelete(final Music music,int position){
        new AlertDialog.Builder(this).setMessage("Are you sure to delete this song?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String localPath = music.getLocalPath();
                        // With no service or an empty playlist the song cannot be the current one,
                        // so the file is deleted without touching the playlist.
                        if (getPlayService() != null && !getPlayService().getService().getPlaylist().isEmpty()) {
                            // The song is matched by path, and indexOf returns -1 when it is
                            // absent. The current song is refused. A song found at another index
                            // is removed, so the playlist no longer holds the deleted file.
                            int index = getPlayService().getService().indexOf(localPath);
                            if (getPlayService().getService().getCurrentIndex() == index) {
                                ToastUtil.show(DMyWebDownloadActivity.this,"This song is playing and cannot be deleted");
                                return;
                            } else if (index != -1) {
                                getPlayService().getService().removeAt(index);
                            }
                        }
                        FileHelper.deleteSong(DMyWebDownloadActivity.this,localPath,music.getSongName());
                        adapter.notifyItemRemoved(position);
                        adapter.notifyDataSetChanged();
                        mMusics.remove(position);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.log(tag,"onStop");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_activity_my_web_download);
        rvDownload = findViewById(R.id.rv_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ivLeftBack = findViewById(R.id.iv_lf_icon);
        ivRightInfo = findViewById(R.id.iv_right_icon);
        // A fixed size lets RecyclerView skip relayout of itself when items change.
        rvDownload.setHasFixedSize(true);
        rvDownload.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over mMusics while the list is still empty. loadDownloadedMusic
        // fills that list later and notifies the adapter.
        adapter = new DMyDownloadWebRecyclerViewAdapter(mMusics);
        adapter.notifyDataSetChanged();
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // This runs before setAdapter, but the adapter already exists, so the notify inside
        // loadDownloadedMusic has a target.
        loadDownloadedMusic();
        rvDownload.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnMoreClickListener(this);
        // set left back and right info listener
        ivLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivRightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DMyWebDownloadActivity.this);
                builder.setTitle("Download Dir")
                        .setMessage("If you want to find the downloaded music." +
                                "Please go to system's File app and find downloaded music in " +
                                "DownloadMusic/WebDownload folder"
                                )
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        hideVipText();
    }

    private void hideVipText() {
        vipTextView = findViewById(R.id.tv_vip_kg_majia_gone);
        vipTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play service may not be bound yet. In that case no listener is added on this start.
        // Otherwise it is added once, however often the screen starts.
        if (this.getPlayService() != null) {
            this.getPlayService().getService().addListener(this);
        }
        // If the ad is not ready, a single retry runs one second later. If it still is not loaded,
        // only a log line is written.
        if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {
            DMyApplication.Companion.getInterstitialAd().show();
        } else {
            Log.d("AdMobTestMain", "The interstitial wasn't loaded yet.Ad show delayed");
            // 延迟 1 秒后尝试显示广告
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {
                        DMyApplication.Companion.getInterstitialAd().show();
                    } else {
                        Log.d("AdMobTest", "The interstitial wasn't loaded yet.");
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(tag,"onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the write-settings request is handled. The outcome is judged by checking the
        // permission again, not by resultCode.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getApplicationContext())) {
                ToastUtil.show(getApplicationContext(),"The permission settings are successful, you can set the ringtone now");
            } else {
                ToastUtil.show(getApplicationContext(),"No ringtones can be set without permission");

            }
        }
    }

    public void loadDownloadedMusic() {
        File downloadDir = new File(FileHelper.getWebDownloadDir());
        // When the folder is missing, mMusics and the list keep whatever they held.
        if (!downloadDir.exists()) {
            return;
        }
        final File[] downloads = downloadDir.listFiles();
        // The files are copied into an ArrayList so directories can be removed in place.
        List<File> fileList = new ArrayList<>(Arrays.asList(downloads));
        // filter not file
        for (int i = 0; i < fileList.size(); i++) {
            if (!fileList.get(i).isFile()) {
                fileList.remove(i);
                // The index steps back after a removal, so the element that shifted into slot i is
                // checked as well.
                i--;
            }
        }
        // FileHelper.sortFiles decides the order, and the song list is built in that order.
        File[] sortedFiles = FileHelper.sortFiles(fileList.toArray(new File[fileList.size()]));
        // The list is cleared so that a second call replaces the songs rather than appending to
        // them.
        mMusics.clear();
        for (File file : sortedFiles) {
            Music music = new Music();
            // Names are read as "singer-song.ext". "Artist-Title.mp3" gives singer "Artist" and
            // song "Title". "A-B-C.mp3" gives "A" and "B". "Title.mp3" gives no singer.
            String[] nameParts = file.getName().split("-");
            music.setSingerName(nameParts.length > 1 ? nameParts[0] : "");
            music.setSongName(nameParts[nameParts.length > 1 ? 1 : 0].split("\\.")[0]);
            music.setLocalPath(file.getPath());

            // The album name is the file name without its last extension: "Artist-Title.mp3" gives
            // "Artist-Title" and "a.b.mp3" gives "a.b". A name with no dot is used whole.
            String albumName = "";
            if (file.getName().contains(".")) {
                try {
                    albumName = file.getName().substring(0, file.getName().lastIndexOf("."));

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showError(this);
                }
            } else {
                albumName = file.getName();
            }
            // The cover is looked up under the album name in the album folder and is set only if
            // that file exists.
            File albumFile = new File(FileHelper.getAlbumDir(), albumName);
            if (albumFile.exists()) {
                music.setAlbumLocalPath(albumFile.getPath());
            }
            music.setType(Music.SourceType.LOCAL);
            mMusics.add(music);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.log(tag,"onDestroy");
    }

    @Override
    public void onItemClick(Music music) {
        // A null song or path gets a toast and no playback, but the ad roll below still runs.
        if (music == null || music.getLocalPath() == null) {
            ToastUtil.showInvalidSong(this);
        } else {
            // A throttled tap skips only playback; the playing toast and the ad roll still run.
            if(!ClickThrottle.INSTANCE.isThrottled()){
                if (this.getPlayService() != null) {
                    // The service playlist is replaced by this screen's list. playMusic gets the
                    // song's index in mMusics, which is -1 if the tapped object is not in it.
                    this.getPlayService().getService().setPlaylist(mMusics);
                }
                this.playMusic(music, mMusics.indexOf(music));
            }
            ToastUtil.showPlaying(this,music.getSongName());
        }
        // Randomly show an interstitial ad based on the popup probability
        if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {

            // An ad is shown only when it is loaded and the roll with mPopupProbability succeeds;
            // there is no retry here.
            if (RandomChance.INSTANCE.rollChance(mPopupProbability)) {
                DMyApplication.Companion.getInterstitialAd().show();
            }
        } else {
            Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.");
        }
    }

}
