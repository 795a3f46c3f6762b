/*
 * Downloads one song URL on a background thread into <saveDir>/<singer>-<song><extension> and
 * reports progress and a final status to a DownloadCallback on the main thread. doInBackground
 * first requests the content length and treats an existing file of exactly that length as done.
 * Otherwise it deletes the file and fetches the body with a Range header from the remaining
 * offset, writing through a RandomAccessFile. Each chunk publishes a percentage, which
 * onProgressUpdate forwards only when it rises, and onPostExecute maps the returned TYPE_ code to
 * one callback method.
 */
package com.pririvan.dnewmusicplayer.ddownload;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pririvan.dnewmusicplayer.DMyApplication;
import com.pririvan.dnewmusicplayer.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MusicDownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute; any other value
     * triggers no callback.
     */
    public static final int TYPE_SUCCESS = 100;
    public static final int TYPE_FAILED = 101;
    public static final int TYPE_PAUSED = 102;
    public static final int TYPE_CANCELED = 103;
    private DownloadCallback listener;
    /**
     * Checked once per 1024-byte chunk; when either is set, the loop returns and the partly
     * written file stays on disk.
     */
    private boolean cancelled = false;
    private boolean paused = false;
    /**
     * Highest percentage already passed to the listener; it starts at 0, so a 0% update is never
     * forwarded.
     */
    private int progress;
    private String url;
    /**
     * Matches the folder that DMyDownloadActivity.loadDownloadedSongs lists.
     */
    private String saveDir = FileHelper.getMusicRootDir() + "/Music";
    private String fileExtension = ".mp3";
    private String songName;
    private String singerName;
    private String tag = getClass().getSimpleName();

    /**
     * A null savePath keeps the default <music root>/Music, a null fileExtension ".mp3".
     */
    public MusicDownloadTask(DownloadCallback listener, String singerName, String songName,
        String fileExtension, AppCompatActivity activity, String savePath) {
        this.listener = listener;
        this.singerName = singerName;
        this.songName = songName;
        if (fileExtension != null) {
            this.fileExtension = fileExtension;
        }
        if (savePath != null) {
            saveDir = savePath;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and links, and the added separator makes "/x/Music2/a.mp3"
        // fail for dir "/x/Music" instead of matching as a bare prefix.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 获取下载的文件大小
     */
    private long fetchContentLength(String downloadUrl) throws IOException {
        // A separate request used only to read the length; a non-success status returns 0, which
        // doInBackground treats as failure.
        Request request = new Request.Builder().url(downloadUrl).build();
        Response response = DMyApplication.Companion.getHttpClient().newBuilder().build().newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.close();
            return contentLength;
        }
        response.close();
        return 0;
    }

    @Override
    protected Integer doInBackground(String... url) {
        InputStream is = null;
        RandomAccessFile savedFile = null;
        File file;
        try {
            this.url = url[0];
            long downloadedLength = 0;
            String downloadUrl = this.url;
            // The name is built from singer and song, so a part such as "../" can point outside
            // saveDir, and isInsideDir below rejects that.
            String fileName = singerName + "-" + songName;
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(saveDir, fileName + fileExtension);
            if (!isInsideDir(dir, file)) {
                Log.e(tag, "doInBackground: invalid file name");
                return TYPE_FAILED;
            }
            if (file.exists()) {
                downloadedLength = file.length();
            }
            long contentLength = fetchContentLength(downloadUrl);
            if (contentLength == 0) {
                Log.e(tag, "doInBackground: 文件长度为空");
                return TYPE_FAILED;
            } else if (contentLength == downloadedLength) {
                //已下载字节和文件总字节相等，说明已经下载完成了
                return TYPE_SUCCESS;
            }

            // A file of any other length is deleted, so the Range start becomes 0; if the delete
            // fails, the old length stays as the offset and writing starts there.
            if (file.exists()) {
                if (file.delete()) {
                    downloadedLength = 0;
                }
            }
            OkHttpClient client = DMyApplication.Companion.getHttpClient().newBuilder().build();
            Request request = new Request.Builder()
                    //断点下载，指定从哪个字节开始下载
                    .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                    .url(downloadUrl)
                    .build();
            Response response = client.newCall(request).execute();
            // An error status saves nothing and fails the download.
            if (response != null && response.isSuccessful()) {
                is = response.body().byteStream();
                savedFile = new RandomAccessFile(file, "rw");
                //断点下载，指定文件从哪个字节开始写入
                savedFile.seek(downloadedLength);
                byte[] b = new byte[1024];
                int total = 0;
                int len;
                while ((len = is.read(b)) != -1) {
                    if (cancelled) {
                        return TYPE_CANCELED;
                    } else if (paused) {
                        return TYPE_PAUSED;
                    } else {
                        // The percentage counts bytes already on disk, computed in long
                        // arithmetic: with 500 on disk, 1024 new and a length of 2000, it is
                        // (1024+500)*100/2000 = 76.
                        total += len;
                        savedFile.write(b, 0, len);
                        // 计算已经下载的百分比
                        int progress = (int) ((total + downloadedLength) * 100 / contentLength);
                        publishProgress(progress);
                    }
                }
                response.body().close();
                return TYPE_SUCCESS;
            }
            response.close();
        } catch (Exception e) {
            // Any exception, including one from the canonical-path check or the network calls,
            // ends in TYPE_FAILED after the finally block closes both streams.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (savedFile != null) {
                try {
                    savedFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // Consecutive chunks often give the same percentage, and only a rise is passed on to the
        // listener.
        if (progress > this.progress) {
            listener.onDownloadProgress(progress);
            this.progress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Runs on the main thread with the value doInBackground returned.
        switch (status) {
            case TYPE_SUCCESS:
                listener.onDownloadSuccess();
                break;
            case TYPE_FAILED:
                listener.onDownloadFailed();
                break;
            case TYPE_PAUSED:
                listener.onDownloadPaused();
                break;
            case TYPE_CANCELED:
                listener.onDownloadCanceled();
                break;
            default:
                break;
        }
    }
}
