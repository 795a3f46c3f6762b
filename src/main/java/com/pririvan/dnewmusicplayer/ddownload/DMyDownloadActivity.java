/*
 * Lists downloaded songs from two folders, the QQ download folder and <music root>/Music, as Music
 * entries in one list that backs the RecyclerView adapter and, once a song is tapped, the play
 * service's playlist. onCreate builds the adapter first and then loads both folders; each load
 * parses file names into singer and song and refreshes the adapter. A tap copies the list into the
 * service and plays the song by its index. The more menu either sets a ringtone or deletes a song
 * from the service playlist, the disk and the list; the ringtone path may first ask for
 * write-settings permission with request code 1, which onActivityResult answers. Interstitial ads
 * may show on start and on taps.
 */
package com.pririvan.dnewmusicplayer.ddownload;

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
import com.pririvan.dnewmusicplayer.dui.dmediaplaerui.DBaseMusicMediaPlayerActivity;
import com.pririvan.dnewmusicplayer.model.Music;
import com.pririvan.dnewmusicplayer.util.ClickThrottle;
import com.pririvan.dnewmusicplayer.util.FileHelper;
import com.pririvan.dnewmusicplayer.util.LogUtil;
import com.pririvan.dnewmusicplayer.util.RandomChance;
import com.pririvan.dnewmusicplayer.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DMyDownloadActivity extends DBaseMusicMediaPlayerActivity implements PlaybackListener,
    DMyDownloadQqRecyclerViewAdapter.ItemClickListener, MoreClickListener {

  String tag = LogUtil.tag(DMyDownloadActivity.class);
  // Data collection
  private ArrayList<Music> musicList = new ArrayList<>();
  private RecyclerView recyclerView;
  /**
   * Built over musicList itself, so loads and removals change that list in place and then notify
   * this adapter rather than giving it a new list.
   */
  private DMyDownloadQqRecyclerViewAdapter adapter;

  private TextView vipTextView;
  private ImageView leftIcon;
  private ImageView rightIcon;


  // Play Server
  private DSimpleBackgroundPlayService.LocalBinder playServiceBinder =
      new DSimpleBackgroundPlayService().new LocalBinder();
  /**
   * Read once when the activity is constructed, so later config changes do not reach this screen;
   * only onItemClick uses it, as the argument to RandomChance.rollChance.
   */
  private int popupProbability = DMyApplication.Companion.getAppConfig().getPopupProbability();

  /**
   * Menu positions follow R.array.qq_download_more: 0 sets the tapped song as ringtone, 1 asks to
   * delete it, and any other index does nothing.
   */
  @Override
  public void onMoreClick(final Music music, final int position) {
    final String localPath = music.getLocalPath();
    AlertDialog.Builder menuDialog = new AlertDialog.Builder(DMyDownloadActivity.this);
    menuDialog.setItems(R.array.qq_download_more,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0://Set as ringtone
                // From API 23 on, writing system settings needs WRITE_SETTINGS granted by the user
                // in the system screen; below that FileHelper.setRingtone is called at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  if (!Settings.System.canWrite(getApplicationContext())) {
                    ToastUtil.show(DMyDownloadActivity.this,
                        "Missing permission, please grant permission and set ringtone again");
                    Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                    // Request code 1 is checked in onActivityResult, which only reports the
                    // outcome, so the user must choose the menu item again to set the ringtone.
                    startActivityForResult(intent, 1);
                  } else {
                    FileHelper.setRingtone(DMyDownloadActivity.this, localPath, music.getSongName());
                  }
                } else {
                  FileHelper.setRingtone(DMyDownloadActivity.this, localPath, music.getSongName());
                }
                break;
              case 1://delete
                confirmDelete(music, position);
                break;
            }
          }
        });
    menuDialog.show();
  }

  /**
   * position indexes musicList. The song is found in the service playlist by its file, since that
   * list may come from another screen.
   */
  private void confirmDelete(final Music music, final int position) {
    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(DMyDownloadActivity.this);
    confirmDialog.setMessage("Are you sure to delete this song?").setPositiveButton("Yes",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String localPath = music.getLocalPath();
            // With no service or an empty service playlist, the song is only deleted from disk and
            // from this screen's list.
            if (getPlayService() != null
                && !getPlayService().getService().getPlaylist().isEmpty()) {//If the list is already playing, delete it along
              // The song is matched by local path, and -1 means the service playlist does not
              // contain it.
              int index = getPlayService().getService().indexOf(localPath);
              // A match with the current index stops the whole delete, leaving the file, the
              // service list and this screen's list unchanged.
              if (getPlayService().getService().getCurrentIndex() == index) {
                ToastUtil.show(DMyDownloadActivity.this,
                    "This song is playing and cannot be deleted");
                return;
              } else if (index != -1) {
                // Removing the entry keeps the service playlist from holding a path to a file that
                // is about to be deleted.
                getPlayService().getService().removeAt(index);
              }
            }
            FileHelper.deleteSong(DMyDownloadActivity.this, localPath, music.getSongName());
            adapter.notifyItemRemoved(position);
            adapter.notifyDataSetChanged();
            musicList.remove(position);
          }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d_activity_my_download);
    recyclerView = findViewById(R.id.rv_download);

    Toolbar toolbar = findViewById(R.id.toolbar);
    leftIcon = findViewById(R.id.iv_lf_icon);
    rightIcon = findViewById(R.id.iv_right_icon);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The adapter has to exist before the two load calls below, since both end with
    // adapter.notifyDataSetChanged().
    adapter =
        new DMyDownloadQqRecyclerViewAdapter(musicList);
    adapter.notifyDataSetChanged();
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    // loadQqSongs clears musicList and loadDownloadedSongs only appends to it. Swapping these
    // calls would drop the QQ folder's songs.
    loadQqSongs();
    loadDownloadedSongs();


    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(this);
    adapter.setOnMoreClickListener(this);
    leftIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    rightIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DMyDownloadActivity.this);
        builder.setTitle("Download Dir").setMessage(
            "If you want to find the downloaded music.Please go to system's File app and find downloaded music in DownloadMusic folder")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
              }
            });
        builder.create().show();
      }
    });
    hideVipTextView();
  }

  /**
   * The listener is registered once, however often the screen starts. An unloaded interstitial
   * gets exactly one retry after 1000 ms, then the attempt is dropped.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // When getPlayService() gives null, no listener is added, and this screen does not get
    // playback events until a later start finds the service.
    if (getPlayService() != null) {
      getPlayService().getService().addListener(this);
    }
    if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {
      DMyApplication.Companion.getInterstitialAd().show();
    } else {
      Log.d("AdMobTestMain", "The interstitial wasn't loaded yet.Ad show delayed");
      // The Handler is created in onStart on the main thread, so the delayed retry also runs on
      // the main thread.
      new Handler().postDelayed(() -> {
        if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {
          DMyApplication.Companion.getInterstitialAd().show();
        } else {
          Log.d("AdMobTest", "The interstitial wasn't loaded yet.");
        }
      }, 1000);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogUtil.log(tag, "onResume");
  }

  @Override
  protected void onStop() {
    super.onStop();
    LogUtil.log(tag, "onStop");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LogUtil.log(tag, "onDestroy");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 1 is the write-settings request sent from onMoreClick; canWrite is checked again
    // because the user can return without granting.
    if (requestCode == 1) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getApplicationContext())) {
        ToastUtil.show(getApplicationContext(),
            "The permission settings are successful, you can set the ringtone now");
      } else {
        ToastUtil.show(getApplicationContext(), "No ringtones can be set without permission");
      }
    }
  }

  public void loadDownloadedSongs() {
    // This is also the default save folder of MusicDownloadTask, so songs it finishes there show
    // up in this list.
    File musicDir = new File(FileHelper.getMusicRootDir() + "/Music");
    if (musicDir.exists()) {
      File[] songFiles = musicDir.listFiles();
      List<File> songFileList = new ArrayList<>(Arrays.asList(songFiles));//转换成List
      // Removing in place and stepping i back keeps the next entry from being skipped; for
      // example, [dir, dir, file] loses both directories.
      for (int i = 0; i < songFileList.size(); i++) {
        if (!songFileList.get(i).isFile()) {
          songFileList.remove(i);
          i--;
        }
      }
      // FileHelper.sortFiles sets the display order, and these songs are appended after the QQ
      // songs in that order.
      File[] sortedSongFiles = FileHelper.sortFiles(
          songFileList.toArray(new File[songFileList.size()]));//重新赋值sortedSongFiles的数据

      for (File songFile : sortedSongFiles) {//遍历音乐文件，解析命名的文件名，填充Music实体类
        Music music = new Music();
        // Names are read as singer-song.ext. For example, "A-B.mp3" gives singer "A" and song "B";
        // "B.mp3" gives song "B" and no singer.
        String[] nameParts = songFile.getName().split("-");//Spilt Perfect world and 弱水三千.mp3
        music.setSingerName(nameParts.length > 1 ? nameParts[0] : "");//获取歌手名
        // Only the second dash part is used, cut at its first dot, so "A-B-C.mp3" and
        // "A-B.live.mp3" both give song "B".
        music.setSongName(nameParts[nameParts.length > 1 ? 1 : 0].split("\\.")[0]);//获取歌曲名
        music.setLocalPath(songFile.getPath());
        // Songs from this folder are tagged KG, while loadQqSongs tags its songs QQ.
        music.setPlatform(Music.MusicPlatform.KG);
        String albumName = "";
        // The album file is named after the whole file name minus its last extension; for example,
        // "A-B.mp3" looks for "A-B" in the album directory.
        if (songFile.getName().contains(".")) {
          try {
            albumName = songFile.getName().substring(0, songFile.getName().lastIndexOf("."));
          } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showError(DMyDownloadActivity.this);
          }
        } else {
          albumName = songFile.getName();
        }
        File albumFile =
            new File(FileHelper.getAlbumDir(), albumName);//Make a new file with albums folders
        if (albumFile.exists()) {
          //Only display it when it exists.
          music.setAlbumLocalPath(albumFile.getPath());
        }
        music.setType(Music.SourceType.LOCAL);
        musicList.add(music);
      }
      // Needed because musicList, the adapter's own list, was changed in place.
      adapter.notifyDataSetChanged();

    }
  }

  private void hideVipTextView() {
    vipTextView = findViewById(R.id.tv_vip_kg_majia_gone);
    vipTextView.setVisibility(View.GONE);
  }

  /**
   * Load the songs in the QQ download folder
   */
  public void loadQqSongs() {
    // Parses names the same way as loadDownloadedSongs, but this load replaces the list instead of
    // adding to it and tags songs QQ.
    File qqRootDir = new File(FileHelper.getQqDownloadDir());
    if (qqRootDir.exists()) {
      File[] songFiles = qqRootDir.listFiles();
      List<File> songFileList = new ArrayList<>(Arrays.asList(songFiles));//转换成List
      for (int i = 0; i < songFileList.size(); i++) {
        if (!songFileList.get(i).isFile()) {
          songFileList.remove(i);
          i--;
        }
      }
      File[] sortedSongFiles = FileHelper.sortFiles(
          songFileList.toArray(new File[songFileList.size()]));//重新赋值sortedSongFiles的数据
      // Cleared only when the folder exists, so with no QQ folder the list keeps whatever it held
      // before this call.
      musicList.clear();
      for (File songFile : sortedSongFiles) {//遍历音乐文件，解析命名的文件名，填充Music实体类
        Music music = new Music();
        String[] nameParts = songFile.getName().split("-");
        music.setSingerName(nameParts.length > 1 ? nameParts[0] : "");//获取歌手名
        music.setSongName(nameParts[nameParts.length > 1 ? 1 : 0].split("\\.")[0]);//获取歌曲名
        music.setLocalPath(songFile.getPath());
        music.setPlatform(Music.MusicPlatform.QQ);
        String albumName = "";
        if (songFile.getName().contains(".")) {
          try {
            albumName = songFile.getName().substring(0, songFile.getName().lastIndexOf("."));
          } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showError(DMyDownloadActivity.this);
          }
        } else {
          albumName = songFile.getName();
        }
        File albumFile = new File(FileHelper.getAlbumDir(), albumName);
        if (albumFile.exists()) {
          music.setAlbumLocalPath(albumFile.getPath());
        }
        music.setType(Music.SourceType.LOCAL);
        musicList.add(music);
      }
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClick(final Music music) {
    // A null entry or one with no local path skips playback and shows the invalid-song toast
    // instead.
    if (music != null && music.getLocalPath() != null) {
      // A throttled click skips playback but still shows the playing toast and can still show the
      // ad below.
      if (!ClickThrottle.INSTANCE.isThrottled()) {

        if (getPlayService() != null) {
          //如果选中事件想后台播放，必须要重新加载列表数据到service后台服务器中
          getPlayService().getService().setPlaylist(musicList);
        }
        // The index is the song's position in musicList, which matches its position in the service
        // playlist just set; with no service, playMusic is still called with that index.
        playMusic(music, musicList.indexOf(music));
      }
      ToastUtil.showPlaying(this, music.getSongName());
    } else {
      ToastUtil.showInvalidSong(this);
    }
    // The ad is considered only when it is already loaded, and then shows only when
    // rollChance(popupProbability) returns true.
    if (DMyApplication.Companion.getInterstitialAd().isLoaded()) {
      if (RandomChance.INSTANCE.rollChance(popupProbability)) {
        DMyApplication.Companion.getInterstitialAd().show();
      }
    } else {
      Log.d("AdMobTestClick", "The interstitial wasn't loaded yet.");
    }
  }
}
