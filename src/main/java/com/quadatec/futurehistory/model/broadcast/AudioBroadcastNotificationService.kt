/*
 * Keeps a foreground service with an ongoing notification alive while a broadcast channel is
 * active. BroadcastChannelReceiver starts it through createStartIntent, which carries the text and
 * the mute flag, and stops it when the channel goes inactive. When the service is destroyed or its
 * task removed, it destroys the application's broadcast controller.
 */
package com.quadatec.futurehistory.model.broadcast

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.ui.activities.StartActivity

class AudioBroadcastNotificationService: Service() {
    /**
     * Both extra keys are private to this companion, and createStartIntent is what fills them.
     */
    companion object IntentFactory {
        private const val TITLE = "notificationTitle"
        private const val IS_BROADCAST_CHANNEL_MUTED = "notificationIsBroadcastChannelMuted"

        fun createStartIntent(
            context: Context,
            isBroadcastChannelMuted: Boolean
        ): Intent {
            return Intent(context, AudioBroadcastNotificationService::class.java).apply {
                putExtra(
                    TITLE,
                    context.getString(R.string.audio_broadcasting_service_notification_content_text)
                )
                putExtra(IS_BROADCAST_CHANNEL_MUTED, isBroadcastChannelMuted)
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("AudioBroadcastService", "Service has been destroyed.")

        val controller = (application as FutureHistoryApplication).broadcastClient
        if (controller != null) {
            controller.destroy()
        }
    }

    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        val input = intent.getStringExtra(TITLE)
        val isBroadcastChannelMuted = intent.getBooleanExtra(IS_BROADCAST_CHANNEL_MUTED, false)
        // Tapping the notification opens StartActivity; PendingIntents must state their mutability
        // on Android 12 and later.
        val pendingIntent = Intent(this, StartActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        }

        val smallIcon = when (isBroadcastChannelMuted) {
            true -> R.drawable.audio_broadcasting_channel_muted
            else -> R.drawable.audio_broadcasting_channel
        }

        // On Android 8 and later the notification only appears if a channel with this id has been
        // created.
        val builder = NotificationCompat.Builder(this, "audioBroadcastServiceChannel")
        builder.setContentTitle(getString(R.string.audio_broadcasting_service_notification_title))
        builder.setContentText(input)
        builder.setSmallIcon(smallIcon)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // Ongoing keeps it from being swiped away; onlyAlertOnce stops a repeated start from
        // sounding again.
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        builder.setShowWhen(false)
        builder.setContentIntent(pendingIntent)

        val notification: Notification = builder.build()

        // The fixed id 1 means each new start command replaces the same notification, for example
        // to swap in the muted icon.
        startForeground(1, notification);

        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /**
     * stopSelf leads to onDestroy, which calls destroy on the controller as well.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        Log.d("AudioBroadcastService", "Service task has been removed.")

        val controller = (application as FutureHistoryApplication).broadcastClient
        if (controller != null) {
            controller.destroy()
        }

        stopSelf()
    }
}
