/*
 * Builds the folder paths under external storage's DownloadMusic (QQ, WebDownload, Album, Lyric),
 * writes text and HTTP response bodies to files, picks music files out of a listing, and adds or
 * removes media store ringtone entries. Every folder getter appends to getMusicRootDir, so the
 * root decides where all of them live. setRingtone and deleteSong work as a pair: deleteSong finds
 * the rows to remove by the same display name (the file's name) and title that setRingtone stores.
 * Both byte-copying paths share the private copy loop.
 */
package com.pririvan.dnewmusicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.pririvan.dnewmusicplayer.model.Music;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

/**
 * The folders under external storage's DownloadMusic, and the files the app keeps there.
 */
public class FileHelper {

    /**
     * The result is the external storage path with "/DownloadMusic" appended. Changing it moves
     * the QQ, WebDownload, Album and Lyric folders with it.
     */
    public static String getMusicRootDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/DownloadMusic";
    }

    public static String getQqDownloadDir() {
        return getMusicRootDir() + "/QQ";
    }

    public static String getWebDownloadDir() {
        return getMusicRootDir() + "/WebDownload";
    }

    /**
     * Cover art, one file per song named like the song's file without its extension.
     */
    public static String getAlbumDir() {
        return getMusicRootDir() + "/Album";
    }

    /**
     * The lyric folder.
     */
    public static String getLyricDir() {
        return getMusicRootDir() + "/Lyric";
    }

    public static String getLyricFilePath(Music music) {
        // The name is built as "Singer-Song.lrc". For example, singer Ada and song One give
        // ".../DownloadMusic/Lyric/Ada-One.lrc".
        return getLyricDir() + "/" + music.getSingerName() + "-" + music.getSongName() + ".lrc";
    }

    public static void write(String path, String text) throws IOException {
        // FileWriter replaces any existing file and uses the platform default charset.
        // try-with-resources closes the writer even when write throws.
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        }
    }

    public static void saveResponse(Response response, String dir, String fileName, String extension)
            throws IOException {
        // mkdirs creates any missing folders and its result is not checked. If the folder still
        // cannot be made, the FileOutputStream below throws FileNotFoundException, which is an
        // IOException.
        new File(dir).mkdirs();
        // The file name is fileName + extension joined as given, so the extension must carry its
        // own dot, as in ".mp3". Both streams are closed after copy, including when copy throws.
        try (InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(new File(dir, fileName + extension))) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Bytes move in 8192-byte chunks. read returns -1 only at end of stream, and only the
        // bytes actually read are written. For example, a 20000-byte body is written as 8192, 8192
        // and 3616 bytes.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Keeps the music files, by extension, in name order.
     */
    public static File[] sortFiles(File[] files) {
        List<File> musicFiles = new ArrayList<>();
        for (File file : files) {
            // Lower-casing with Locale.ROOT makes the extension test independent of case and of
            // the device language, so "Song.MP3" is kept. matches needs the whole name to fit, so
            // "notes.txt" and "a.mp3.bak" are dropped.
            if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|aac|flac|ogg|wav)")) {
                musicFiles.add(file);
            }
        }
        File[] sorted = musicFiles.toArray(new File[0]);
        // File.compareTo compares full paths, so files sort by path. On Android's Unix file system
        // this comparison is case-sensitive.
        Arrays.sort(sorted);
        return sorted;
    }

    /**
     * Adds the song to the media store as a ringtone and makes it the default one. From Android 10
     * the media store keeps its own copy of the file.
     */
    public static void setRingtone(Context context, String path, String title) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        // Before Android 10 the DATA column points the new entry at the existing file. From
        // Android 10 on, the column is left out and the bytes are copied into the entry below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        ContentResolver resolver = context.getContentResolver();
        // The returned uri is the new media entry. It is used both as the copy target and as the
        // default ringtone.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            // Setting the system default ringtone needs the write-settings permission. The
            // download screens ask for it before calling this, as DownloadListTest shows.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ToastUtil.show(context, "Ringtone set: " + title);
        } catch (IOException e) {
            // An IOException during the copy lands here. The line that sets the default ringtone
            // is then skipped, so the previous ringtone stays.
            ToastUtil.showError(context);
        }
    }

    /**
     * Deletes the file and the media store entry that setRingtone made of it.
     */
    public static void deleteSong(Context context, String path, String title) {
        File file = new File(path);
        // The file is removed first. The media store lookup below goes by name and title, not by
        // path, so it also finds the copy stored from Android 10 on.
        file.delete();
        ContentResolver resolver = context.getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Both placeholders receive the values setRingtone stored, for example "Mu-Bell.mp3" and
        // "Bell". Every row that matches is deleted, and a song that was never made a ringtone
        // matches none. try-with-resources closes the cursor.
        try (Cursor entries = resolver.query(media, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.TITLE + "=?",
                new String[]{file.getName(), title}, null)) {
            // query may return null, and the null check ends the loop at once in that case.
            while (entries != null && entries.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(media, entries.getLong(0)), null, null);
            }
        }
    }
}
