/*
 * Keeps the play queue as QueueItems built from files on disk, with an index into it.
 * PlaybackManager moves the index with skip and setCurrentById and reads currentItem to play it.
 * updateMetadata and durationReady turn the current item and the engine's duration into
 * MediaMetadataCompat for the callback, which also receives the queue when it is built.
 */
package com.pririvan.dnewmusicplayer.playback

import android.content.res.Resources
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat.QueueItem
import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.engine.PlaybackEngine
import com.pririvan.dnewmusicplayer.util.FileHelper
import java.io.File
import java.util.Random

/**
 * Holds the session's queue and its current item. An empty queue is filled with the downloaded
 * songs, the folders that My Download lists, whose files are named singer-song.
 */
class MetadataManager(
    private val engine: PlaybackEngine,
    private val resources: Resources,
    private val callback: MetadataCallback
) {
    private var queue: List<QueueItem> = emptyList()
    /**
     * Points into queue. currentItem is null when the queue is empty or the index is past its end.
     */
    private var index = 0
    val currentItem: QueueItem?
        get() = queue.getOrNull(index)

    interface MetadataCallback {
        fun onMetadataChanged(metadata: MediaMetadataCompat)
        fun onNoMetadata()
        fun onDurationReady(duration: Int)
        fun onQueueChanged(queueTitle: String, playingQueue: List<QueueItem>)
    }

    /**
     * Returns whether there is something to play.
     */
    fun ensureQueue(): Boolean {
        // The queue is built only on a call that finds it empty; later calls reuse it even if
        // files have been added since.
        if (queue.isEmpty()) {
            val files = listOf(FileHelper.getQqDownloadDir(), FileHelper.getMusicRootDir() + "/Music")
                .flatMap { FileHelper.sortFiles(File(it).listFiles() ?: emptyArray()).toList() }
            queue = files.mapIndexed { i, file ->
                val names = file.nameWithoutExtension.split("-")
                val description = MediaDescriptionCompat.Builder()
                    .setMediaId(file.path)
                    .setMediaUri(Uri.fromFile(file))
                    .setTitle(names.getOrElse(1) { names[0] })
                    .setSubtitle(names[0])
                    .build()
                // The position in the combined list becomes the queue id that setCurrentById looks
                // up.
                QueueItem(description, i.toLong())
            }
            index = 0
            if (queue.isNotEmpty()) {
                callback.onQueueChanged(resources.getString(R.string.queue_title), queue)
            }
        }
        if (queue.isEmpty()) {
            callback.onNoMetadata()
        }
        return queue.isNotEmpty()
    }

    /**
     * Moves by amount around the queue, or to a random item when shuffling.
     */
    fun skip(amount: Int): Boolean {
        if (queue.isEmpty()) return false
        // floorMod keeps the index in range when moving backwards: from 0 with amount -1 in a
        // queue of 5 it gives 4. Shuffle may pick the current item again.
        index = if (engine.shuffle) Random().nextInt(queue.size) else Math.floorMod(index + amount, queue.size)
        return true
    }

    fun setCurrentById(queueId: Long): Boolean {
        val found = queue.indexOfFirst { it.queueId == queueId }
        if (found >= 0) index = found
        return found >= 0
    }

    fun updateMetadata() {
        // With no current item the callback is told there is nothing to show, and gets no
        // metadata.
        val description = currentItem?.description ?: return callback.onNoMetadata()
        callback.onMetadataChanged(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, description.title.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description.subtitle.toString())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, engine.duration.toLong())
                .build()
        )
    }

    fun durationReady() {
        updateMetadata()
        callback.onDurationReady(engine.duration)
    }
}
