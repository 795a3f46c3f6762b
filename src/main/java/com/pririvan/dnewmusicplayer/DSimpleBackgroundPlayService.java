/*
 * Plays a playlist of Music items through one MediaPlayer inside a bound service, which clients
 * reach through LocalBinder. Clients set the playlist and call playAt, playNextTrack or
 * playPrevious. playAt wraps the index, notifies listeners and starts a lyric download in the
 * background. A LOCAL track then plays its file directly; an ONLINE track plays the URL that
 * KuGouApi returns for it. play() rebuilds or reuses the player through initPlayer and prepares it
 * asynchronously; onPrepared starts it, and onCompletion advances according to playMode. While the
 * player is started, a handler loop polls the position once a second into progress and reports it
 * to the registered PlaybackListeners.
 */
package com.pririvan.dnewmusicplayer;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pririvan.dnewmusicplayer.api.KuGouApi;
import com.pririvan.dnewmusicplayer.dsearch.Qq;
import com.pririvan.dnewmusicplayer.kugou.KuGouSearch;
import com.pririvan.dnewmusicplayer.model.Music;
import com.pririvan.dnewmusicplayer.playback.PlayMode;
import com.pririvan.dnewmusicplayer.playback.listener.PlaybackListener;
import com.pririvan.dnewmusicplayer.util.DGsonUtils;
import com.pririvan.dnewmusicplayer.util.FileHelper;
import com.pririvan.dnewmusicplayer.util.LogUtil;
import com.pririvan.dnewmusicplayer.util.LyricDecoder;
import com.pririvan.dnewmusicplayer.util.TextUtil;
import com.pririvan.dnewmusicplayer.util.ToastUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DSimpleBackgroundPlayService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private Music currentMusic;
    private final String TAG = LogUtil.tag(DSimpleBackgroundPlayService.class);
    private List<PlaybackListener> listeners = new ArrayList<>();
    private List<Music> playlist = new ArrayList<>();
    /**
     * Index into playlist of the selected track. playAt keeps it in range, and removeAt shifts it
     * down when an earlier entry is removed.
     */
    private int currentIndex = 0;
    /**
     * Created with the service, so the first initPlayer call finds a player that is not yet
     * started and reuses it as it is.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private LocalBinder binder = new LocalBinder();
    /**
     * Created on the thread that builds the service, which for a service is the main thread, so
     * progressRunnable runs there.
     */
    private Handler handler = new Handler();

    /**
     * True from a successful play() until stopPlayer. pause leaves it true.
     */
    private boolean started = false;
    private PlayerState state = PlayerState.STATE_NONE;
    /**
     * The last polled or sought position in milliseconds.
     */
    private int progress = 0;

    private PlayMode playMode = PlayMode.QUEUE;

    /**
     * STATE_NONE means there is no player, both at first and after stopPlayer. STATE_IDLE means a
     * player that has not been prepared yet.
     */
    public enum PlayerState {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_STOPPED,
        STATE_ERROR,
        STATE_NONE
    }

    /**
     * Reschedules itself every 1000 ms until stopProgressUpdates removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // If getCurrentPosition throws, the field keeps its old value, but the listeners get 0
            // for this tick while started is true.
            int progress = 0;
            try {
                progress = mediaPlayer.getCurrentPosition();
                //将进度赋值给全局变量progress
                DSimpleBackgroundPlayService.this.progress = progress;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.log(TAG, "Update Progress Error");
            }
            // Listeners are told only while started is true, but the loop keeps polling either
            // way.
            if (started) {
                //通知播放进度
                for (PlaybackListener listener : listeners) {
                    listener.onBufferingUpdate(progress);
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling is stopped before the player is released, so the runnable does not query a
        // released player.
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        stopSelf();
    }

    /**
     * 初始化音乐播放器
     */
    private void initPlayer() {
        //初始化
        if (mediaPlayer == null) {
            // Three cases follow. With no player, for example after stopPlayer, a new one is made.
            // A started player is stopped, released and replaced. An existing player that is not
            // started, such as the one built with the service, is kept as it is.
            state = PlayerState.STATE_NONE;
            mediaPlayer = new MediaPlayer();
            state = PlayerState.STATE_IDLE;
            Log.d("initSimpleMusicPlayer", "1");
        } else if (started) {
            stopPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            state = PlayerState.STATE_IDLE;
            Log.d("initSimpleMusicPlayer", "2");
        }
        // 设置音频流类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, audio attributes are used in place of the stream type; both mark the
            // output as music playback.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // 设置一些参数
        try {
            // sourcePath must already be set by play(). setDataSource works only on an idle
            // player. IllegalStateException or IOException is printed and leaves STATE_ERROR, so
            // play() does not start.
            mediaPlayer.setDataSource(sourcePath);
            //监听回调
            mediaPlayer.setOnPreparedListener(this);
            // Buffering percentages reach onBufferingUpdate below.
            mediaPlayer.setOnBufferingUpdateListener(this);
            //准备完成后在onPrepared中开始播放
            mediaPlayer.prepareAsync();
            // prepareAsync returns at once. The state is PREPARING here, but play() sets it to
            // PLAYING as soon as initPlayer returns, before onPrepared has run.
            state = PlayerState.STATE_PREPARING;
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            state = PlayerState.STATE_ERROR;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // currentMusic must be set before play(); both playAt branches do this. A duration of 0 is
        // filled from the player in seconds, for example 215000 ms becomes 215. Listeners then get
        // onMusicChanged again, now with the duration.
        mediaPlayer.start();
        if (currentMusic.getDuration()==0){
            currentMusic.setDuration(mp.getDuration()/1000);
        }
        for (PlaybackListener listener : listeners) {
            listener.onMusicChanged(currentMusic);
        }
        Log.d("onPrepared", "3");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //实现滚动条更新
        for (PlaybackListener listener : listeners) {
            // The buffered percent, from 0 to 100, is delivered through onPlayStateChanged, while
            // positions in ms travel through onBufferingUpdate from the progress loop.
            listener.onPlayStateChanged(percent);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Music_onError", "onError: " + what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // canForce is true, so SINGLE mode repeats the finished track, while QUEUE and RANDOM move
        // on as for a manual skip.
        playNextTrack(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private String sourcePath;

    /**
     * started is set and progress polling begins before preparation finishes, unless the source
     * could not be opened.
     */
    public void play(String sourcePath) {
        this.sourcePath = sourcePath;
        initPlayer();
        // STATE_ERROR comes only from setDataSource or prepareAsync throwing; in that case started
        // and polling are left as they were.
        if (state == PlayerState.STATE_ERROR) return;
        state = PlayerState.STATE_PLAYING;
        started = true;
        startProgressUpdates();
    }

    public void pause() {
        // Needs started to be true. Polling stops, so progress stays at the paused position, and
        // listeners get onStopped.
        if (mediaPlayer != null && started) {
            mediaPlayer.pause();
            state = PlayerState.STATE_PAUSED;
            stopProgressUpdates();
            for (PlaybackListener listener : listeners) {
                listener.onStopped();
            }
        }
    }

    public void resume() {
        // Only a paused player resumes. Listeners get onPrepared, and then polling restarts.
        if (mediaPlayer != null && state == PlayerState.STATE_PAUSED) {
            mediaPlayer.start();
            for (PlaybackListener listener : listeners) {
                listener.onPrepared();
            }
            startProgressUpdates();
            state = PlayerState.STATE_PLAYING;
        }
    }

    public void stopPlayer() {
        if (mediaPlayer != null) {
            // Callbacks are detached first, so stop and release do not reach onCompletion or
            // onError. The field is then nulled, so the next initPlayer builds a new player.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.stop();
            state = PlayerState.STATE_STOPPED;
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            started = false;
            state = PlayerState.STATE_NONE;
        }
    }

    public Boolean isPlaying() {
        // Returns started rather than the player's own flag, so a paused track still reports true.
        return started;
    }

    public PlayerState getState() {
        return state;
    }

    public void startProgressUpdates() {

        // A loop already running is replaced, so listeners hear one update a second.
        handler.removeCallbacks(progressRunnable);
        // post runs the first tick at once on the handler's thread.
        handler.post(progressRunnable);

    }

    public void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }


    public void setPlaylist(List<Music> playlist) {
        // Copies the entries into the service's own list. currentIndex is not reset; playAt wraps
        // it if it now lies past the end.
        this.playlist.clear();
        this.playlist.addAll(playlist);
    }

    public List<Music> getPlaylist() {
        // Returns the live list, not a copy.
        return playlist;
    }

    public void playAt(int index) {
        if (playlist.isEmpty()) return;

        // Out-of-range indexes wrap: any negative index goes to the last entry, and any index at
        // or past the size goes to 0. Example: with 5 entries, playAt(5) and playAt(7) play index
        // 0, and playAt(-1) plays index 4.
        if (index < 0) {
            index = playlist.size() - 1;
        } else if (index >= playlist.size()) {
            index = 0;
        }

        currentIndex = index;

        Music music = playlist.get(currentIndex);

        // An entry with no type stops here, after currentIndex has already moved to it.
        if (music == null || music.getType() == null) {
            return;
        }

        // Listeners hear of the change before the source is resolved; the LOCAL branch and the
        // online answer tell them again.
        for (PlaybackListener listener : listeners) {
            listener.onMusicChanged(music);
        }

        // Lyrics are fetched off the main thread for every track type. downloadLyric returns early
        // when the lyric file exists.
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                downloadLyric(music);
                return null;
            }
        }.execute();

        switch (music.getType()) {

            case LOCAL:
                // currentMusic is set before play() because onPrepared reads it.
                currentMusic = music;
                for (PlaybackListener listener : listeners) {
                    listener.onMusicChanged(music);
                }
                play(music.getLocalPath());
                break;

            case ONLINE:
                // 在线处理逻辑
                KuGouApi.INSTANCE.getSongInfo(playlist.get(index).getHash(), new KuGouApi.KuGouInfoCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        // A response without a body shows the same toast as a failure, and the
                        // track does not play.
                        if (response.body()==null){

                            ToastUtil.show(getApplicationContext(),"Please download Vip version");
                            Log.e(TAG, "onSucceed: 歌曲没有返回数据" );
                            return;
                        }
                        try {
                            // The body is parsed as a single KuGouSearch. The {size} placeholder
                            // in the album image URL is replaced with 150. A null album image
                            // makes requireNonNull throw, and the catch below takes it, so nothing
                            // plays.
                            KuGouSearch kugouSearch = DGsonUtils.fromJson(response.body().string(), new TypeToken<KuGouSearch>() {
                            });
                            music.setDuration(kugouSearch.getTimeLength());
                            music.setImageUrl(Objects.requireNonNull(kugouSearch.getAlbum_img()).replace("{size}", "150"));
                            music.setPlayUrl(kugouSearch.getUrl());
                            music.setError(kugouSearch.getError());

                            // Only a null or empty error lets the track play, and only while it
                            // is still the selected one: a later selection wins over a late answer.
                            if (music.getError() == null || Objects.equals(music.getError(), "")) {
                                if (playlist.get(currentIndex) != music) return;
                                currentMusic = music;
                                for (PlaybackListener listener : listeners) {
                                    listener.onMusicChanged(music);
                                }
                                play(music.getPlayUrl());
                            }else {
                                // Posted to the main looper so that the toast is shown from a
                                // thread that has a looper.
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.show(getApplicationContext(),"Please download Vip version");
                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ToastUtil.show(getApplicationContext(),"Please download Vip version");
                        e.printStackTrace();
                    }
                });
                break;

            default:
                break;
        }
    }



    /**
     * playNextTrack decides by this mode; the current track plays on.
     */
    public void setPlayMode(PlayMode mode) {
        this.playMode = mode;
    }

    public void playNextTrack(boolean canForce) {

        if (playlist.isEmpty()) return;
        // QUEUE steps forward and wraps around. RANDOM picks any index, the current one included.
        // SINGLE repeats the track only when canForce is true and otherwise steps forward.
        // Example: with 3 entries at index 2, QUEUE plays index 0.
        switch (playMode) {
            case QUEUE:
                playAt(currentIndex + 1);
                break;
            case RANDOM:
                Random random = new Random();
                currentIndex = random.nextInt(playlist.size());

                playAt(currentIndex);

                break;
            case SINGLE:
                if (canForce) {
                    playAt(currentIndex);
                } else {
                    playAt(currentIndex + 1);
                }
                break;
        }
    }

    public void playPrevious() {
        if (playlist.isEmpty()) return;
        // From index 0 this reaches -1, which playAt wraps to the last entry.
        playAt(currentIndex - 1);
    }

    public void removeAt(int index) {
       // Only LOCAL tracks are removed. currentIndex moves with the current track.
       if (playlist.get(index).getType()== Music.SourceType.LOCAL){
           playlist.remove(index);
           // The index must lie within the list. Example: with current 3, removing entry 1 makes
           // current 2, so it still names the same track. Removing the current entry itself leaves
           // currentIndex on the entry that moves into its place.
           if (index < currentIndex) currentIndex--;
       }
    }

    /**
     * Index of the playlist entry that plays this file, or -1.
     */
    public int indexOf(String localPath) {
        for (int i = 0; i < playlist.size(); i++) {
            // Objects.equals also matches two nulls, so indexOf(null) finds the first entry that
            // has no local path.
            if (Objects.equals(playlist.get(i).getLocalPath(), localPath)) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Music getCurrentMusic() {
        return currentMusic;
    }

    /**
     * 获取播放进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 设置播放进度
     */
    public void seekTo(int progress) {
        this.progress = progress;
        // progress is stored even when no seek happens; the player itself is sought only in
        // PLAYING or PAUSED.
        if (getState().equals(PlayerState.STATE_PLAYING) || getState().equals(PlayerState.STATE_PAUSED)) {
            mediaPlayer.seekTo(progress);
            //通知播放进度
            for (PlaybackListener listener : listeners) {
                listener.onBufferingUpdate(progress);
            }
        }

    }

    public void addListener(PlaybackListener listener) {
        // A listener that is registered already is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public final class LocalBinder extends Binder {
        /**
         * Hands in-process clients the service instance itself, so their calls run on the caller's
         * thread.
         */
        public DSimpleBackgroundPlayService getService() {
            return DSimpleBackgroundPlayService.this;
        }
    }


    /**
     * kugou下载歌词
     */
    private void downloadKugouLyric(Music music, final String filePath) {
        // Without a hash no request is made, and the empty lyric file made by downloadLyric stays
        // empty.
        if (music.getHash() == null) return;


        KuGouApi.INSTANCE.getLyric(music.getHash(), new KuGouApi.KuGouInfoCallback() {
            @Override
            public void onSuccess(Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {

                        String result = response.body().string();
                        //换行
                        result = result.replaceAll("\\[", "[\n");

                        // 将歌词写入文件
                        FileHelper.write(filePath, TextUtil.normalize(result));

                    } catch (Exception e) {
                        // On any failure nothing is written, so the file stays empty and the next
                        // downloadLyric fetches again.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    private void downloadQqLyric(Music music, final String filePath) {

        // 根据songmid获取歌词
        KuGouApi.INSTANCE.getQqLyric(music.getSongmid(), new KuGouApi.KuGouInfoCallback() {
            @Override
            public void onSuccess(Response response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {

                        String responseData = response.body().string();
                        // The body is decoded by LyricDecoder and read as a JSON object, and its
                        // lyric field is written. A missing field throws JSONException, and
                        // nothing is written.
                        responseData = LyricDecoder.decode(responseData);
                        try {
                            JSONObject object = new JSONObject(responseData);
                            String lyric = object.getString("lyric");

                            // 将歌词写入文件
                            FileHelper.write(filePath, TextUtil.normalize(lyric));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    /**
     * 创建歌词文件并按平台搜索下载歌词
     */
    public void downloadLyric(Music music) {
        File lyricDir = new File(FileHelper.getLyricDir());
        // If mkdirs fails, the directory could not be made and no lyric is fetched.
        boolean dirReady;

        if (!lyricDir.exists()) {
            dirReady = lyricDir.mkdirs();
        } else {
            dirReady = true;// 如果存在 标识
        }

        if (!dirReady) return;


        //搜索歌词
        final String filePath = FileHelper.getLyricFilePath(music);
        File lyricFile = new File(filePath);
        // A file with lyrics stops a new fetch. The file is created before any request; an empty
        // one left by a failed request is fetched into again.
        if (lyricFile.length() > 0) {
            return;
        }

        try {
            // Either an existing file or a successful createNewFile leads on. If neither holds,
            // nothing is searched.
            if (lyricFile.exists() || lyricFile.createNewFile()) {

                // Song and singer are joined by a dash, for example "Song-Singer"; a null part
                // appears as the text "null".
                final String keyword = music.getSongName() + "-" + music.getSingerName();

                // A null platform stops here, after the empty file has been created.
                if (music.getPlatform() == null) {
                    Log.e(TAG, "getSearchedMusic: 音乐的平台没有录入");
                    return;
                }

                switch (music.getPlatform()) {

                    case QQ:
                        // Reads data.song.list from the JSON answer and uses only the songmid of
                        // its first entry. A fresh Music carries that songmid into
                        // downloadQqLyric, which writes to the same filePath.
                        KuGouApi.INSTANCE.searchQq(keyword, 1, 1, new KuGouApi.KuGouInfoCallback() {
                            @Override
                            public void onSuccess(Response response) {

                                if (!(response.isSuccessful() && response.body() != null)) return;
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    JSONObject songObject = jsonObject.getJSONObject("data").getJSONObject("song");
                                    String listJson = songObject.getString("list");

                                    // 使用自定义 Gson 的 fromJson 方法来处理这个数组
                                    List<Qq> list = DGsonUtils.fromJson(listJson, new TypeToken<List<Qq>>() {
                                    });

                                    if (list.size() != 0) {
                                        Qq qqSong = list.get(0);
                                        Music firstHit = new Music();
                                        firstHit.setPlatform(Music.MusicPlatform.QQ);
                                        firstHit.setSongmid(qqSong.getSongmid());
                                        downloadQqLyric(firstHit, filePath);
                                    }
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }
                        });
                        break;

                    case KG:
                    default:
                        // KG and every other platform go through searchSongs, and only the hash of
                        // the first result is used.
                        KuGouApi.INSTANCE.searchSongs(1, 1, keyword, new KuGouApi.KuGouSearchCallback() {
                            @Override
                            public void onSuccess(ArrayList<KuGouSearch> data) {
                                if (data == null || data.isEmpty()) return;
                                Music firstHit = new Music();
                                firstHit.setPlatform(Music.MusicPlatform.KG);
                                firstHit.setHash(data.get(0).getHash());
                                downloadKugouLyric(firstHit, filePath);
                            }

                            @Override
                            public void onFailure(Exception e, ArrayList<KuGouSearch> data) {

                            }
                        });
                        break;

                }

            }
        } catch (
                IOException e) {
            e.printStackTrace();
        }
    }
}
