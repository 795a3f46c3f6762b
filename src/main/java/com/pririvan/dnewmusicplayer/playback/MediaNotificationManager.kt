/*
 * Rebuilds the playback notification from the engine's isPlaying on each update. While playing,
 * the notification is ongoing and posted through startForeground. Otherwise it is posted with
 * notify under the same id, so it replaces the foreground one and can be dismissed.
 */
package com.pririvan.dnewmusicplayer.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.PlaybackStateCompat
import com.pririvan.dnewmusicplayer.engine.PlaybackEngine

/**
 * The playback notification, with a play/pause action; it keeps the service in the foreground
 * while the engine plays.
 */
class MediaNotificationManager(private val service: Service, private val engine: PlaybackEngine) {
    private val channelId = "playback"
    private val notificationId = 2
    private val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun update(title: CharSequence?, artist: CharSequence?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this may
            // run on every update.
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val playing = engine.isPlaying
        // The action carries a media button PendingIntent for ACTION_PLAY_PAUSE, so a tap reaches
        // the app as a media button event instead of calling the engine directly.
        val action = NotificationCompat.Action(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (playing) "Pause" else "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        )
        val notification = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .addAction(action)
            .setOngoing(playing)
            .build()
        if (playing) {
            service.startForeground(notificationId, notification)
        } else {
            manager.notify(notificationId, notification)
        }
    }
}
