/*
 * Hosts the media session for playback and exposes its token to browsing clients. onCreate builds
 * a PlaybackEngine, a MetadataManager whose callbacks push metadata and the queue into the
 * session, a MediaNotificationManager, and a PlaybackManager whose session callback receives the
 * transport controls. Clients get a root with the id "empty_root_id", and onLoadChildren answers
 * that id with null, so nothing can be browsed. The class implements PlaybackEventListener: those
 * callbacks turn the session's active flag on and off and forward state changes to it. A
 * ServiceStopHandler message is queued STOP_DELAY ms after each start command or playback stop,
 * and it stops the service unless the player is playing.
 */
package com.pririvan.dnewmusicplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pririvan.dnewmusicplayer.dui.DFullScreenPlayerActivity;
import com.pririvan.dnewmusicplayer.engine.PlaybackEngine;
import com.pririvan.dnewmusicplayer.playback.MediaNotificationManager;
import com.pririvan.dnewmusicplayer.playback.MetadataManager;
import com.pririvan.dnewmusicplayer.playback.PlaybackManager;
import com.pririvan.dnewmusicplayer.playback.PlaybackManager.PlaybackEventListener;
import com.pririvan.dnewmusicplayer.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Media browser service that owns the {@link MediaSessionCompat}, exposes its token to
 * browsing clients and forwards the session callbacks to the playback controller.
 */
public class DMusicBrowserService extends MediaBrowserServiceCompat implements PlaybackEventListener {
    private static String TAG = LogUtil.tag(DMusicBrowserService.class);

    // Delay stopSelf by using a handler.
    private static final int STOP_DELAY = 30000;

    private PlaybackManager playbackController;
    private MediaSessionCompat mediaSession;
    private PlaybackEngine playbackEngine;
    private PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Built in the constructor, so it exists before onCreate or onStartCommand post to it; it
     * holds the service only through a weak reference.
     */
    private final ServiceStopHandler stopHandler;

    public DMusicBrowserService() {
        stopHandler = new ServiceStopHandler(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playbackEngine = new PlaybackEngine();
        // The engine gets no listener of its own here.
        playbackEngine.setListener(null);
        // The callbacks below use mediaSession and playbackController, which are assigned later in
        // onCreate, so they rely on the manager calling back only after onCreate has finished.
        MetadataManager metadataManager = new MetadataManager(playbackEngine, getResources(),
                new MetadataManager.MetadataCallback() {
                    @Override
                    public void onMetadataChanged(MediaMetadataCompat metadata) {
                        mediaSession.setMetadata(metadata);
                    }

                    @Override
                    public void onNoMetadata() {
                        playbackController.setStatusMessage("no metadata");
                    }

                    @Override
                    public void onDurationReady(int duration) {
                        // Asks the controller to refresh playback once a duration is known.
                        playbackController.refreshPlayback();
                    }

                    @Override
                    public void onQueueChanged(String queueTitle, List<MediaSessionCompat.QueueItem> playingQueue) {
                        mediaSession.setQueue(playingQueue);
                        mediaSession.setQueueTitle(queueTitle);
                    }
                });
        MediaNotificationManager notificationManager = new MediaNotificationManager(this, playbackEngine);

        playbackController = new PlaybackManager(this, getResources(), playbackEngine, metadataManager,
                notificationManager);
        mediaSession = new MediaSessionCompat(this, "DMusicBrowserService");
        // These flags let the session receive hardware media buttons and transport controls. The
        // initial state advertises only play and play/pause, so controllers see those actions
        // before any real playback state is pushed.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        // The callback is set before the token is published, so a client that connects through the
        // token already reaches the controller.
        mediaSession.setCallback(playbackController.getSessionCallback());
        setSessionToken(mediaSession.getSessionToken());

        Context context = getApplicationContext();
        Intent activityIntent = new Intent(context, DFullScreenPlayerActivity.class);
        // Tapping the session's activity, for example from a notification, opens
        // DFullScreenPlayerActivity. FLAG_UPDATE_CURRENT makes a matching existing pending intent
        // take the new intent's extras instead of creating another one.
        PendingIntent pi = PendingIntent.getActivity(context,
                99,  /*request code*/
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        // Starts with no status message.
        playbackController.setStatusMessage(null);

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // On a sticky restart the system passes a null intent; in that case only the stop check is
        // rescheduled.
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra("CMD_NAME");
            // Custom commands arrive with this action and a CMD_NAME extra, and CMD_PAUSE pauses
            // playback. Any other action is passed to MediaButtonReceiver as a possible media
            // button event.
            if ("com.pririvan.newmusicplayer.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    playbackController.pausePlayback();
                } else if ("CMD_STOP_CASTING".equals(command)) {
                }
            } else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }
        // Reset the delay handler to enqueue a message to stop the service if
        // nothing is playing.
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        // START_STICKY asks the system to recreate the service after it is killed; it then calls
        // this method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service whether or not anything is playing.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.log(TAG,"onDestroy");
        // Always release the MediaSession to clean up resources
        // and notify associated MediaController(s).
        playbackController.setEventListener(null);
        // The player is stopped and released with the service.
        playbackEngine.stop();
        // Pending stop checks are dropped, so the handler does not run for a service that is being
        // destroyed.
        stopHandler.removeCallbacksAndMessages(null);
        mediaSession.release();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        LogUtil.log(TAG, "OnGetRoot: clientPackageName=" + clientPackageName,
                "; clientUid=" + clientUid + " ; rootHints=", rootHints);
        // Every client gets the same root with no extras, whatever its package or uid.
        return new BrowserRoot("empty_root_id", null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        //  Browsing not allowed
        if (TextUtils.equals("empty_root_id", parentMediaId)) {
            // The empty root is answered synchronously with null instead of a list.
            result.sendResult(null);
            return;
        }
        // Every other parent id, media_root_id included, is answered with an empty list.
        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if ("media_root_id".equals(parentMediaId)){
        }
        result.sendResult(mediaItems);
    }

    @Override
    public void onPlaybackStart() {
        // An active session receives media buttons. The pending stop is cancelled, and
        // startService makes the service started as well as bound, so it keeps running after the
        // browsing clients unbind.
        mediaSession.setActive(true);
        stopHandler.removeCallbacksAndMessages(null);
        startService(new Intent(getApplicationContext(), DMusicBrowserService.class));
    }

    @Override
    public void onPlaybackStop() {
        // Deactivates the session, rearms the 30 s stop check and removes the foreground
        // notification; the true argument also removes the notification itself.
        mediaSession.setActive(false);
        stopHandler.removeCallbacksAndMessages(null);
        stopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        stopForeground(true);
    }

    @Override
    public void onPlaybackIdle() {

    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) {
        // Report the state to the MediaSession.
        mediaSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * A simple handler that stops the service if the player is not in use
     */
    private static class ServiceStopHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a destroyed service in memory.
         */
        private final WeakReference<DMusicBrowserService> serviceRef;

        private ServiceStopHandler(DMusicBrowserService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DMusicBrowserService service = serviceRef.get();
            // A missing service or a null player drops the message without stopping anything.
            // Otherwise the service is stopped only when the player is not playing. Example: 30 s
            // after a pause, isPlaying() is false, so stopSelf runs.
            if (null != service && null != service.playbackController.getPlayer()) {
                if (service.playbackController.getPlayer().isPlaying()) {
                    LogUtil.log(TAG, "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                LogUtil.log(TAG, "Stopping service with delay handler.");
                service.stopSelf();
            }
        }
    }
}
