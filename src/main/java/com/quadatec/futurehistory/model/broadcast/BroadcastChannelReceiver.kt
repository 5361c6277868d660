/*
 * Turns the two local broadcasts sent by BroadcastControllerBase on joining and leaving a channel
 * into app-level effects. ACTIVE starts the foreground notification service with the controller's
 * mute flag, saves its role as the last channel and shows the floating button, and for GuestRole
 * it also shows a toast. INACTIVE stops the service and hides the button. The companion's filter
 * and intent builders use the same two action strings, so a receiver registered with intentFilter
 * gets exactly what the controller sends.
 */
package com.quadatec.futurehistory.model.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.data2.AppPreferences
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * With a null button only the service and saved settings change.
 */
class BroadcastChannelReceiver(
    private val floatingButton: FloatingActionButton?,
) : BroadcastReceiver() {
    companion object ChannelIntents {
        val intentFilter = IntentFilter()
            .apply {
                addAction("com.quadatec.intent.action.BROADCAST_CHANNEL_ACTIVE")
                addAction("com.quadatec.intent.action.BROADCAST_CHANNEL_INACTIVE")
            }

        fun activeIntent() = Intent().apply {
            action = "com.quadatec.intent.action.BROADCAST_CHANNEL_ACTIVE"
        }

        fun inactiveIntent() = Intent().apply {
            action = "com.quadatec.intent.action.BROADCAST_CHANNEL_INACTIVE"
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        when (intent.action) {
            "com.quadatec.intent.action.BROADCAST_CHANNEL_ACTIVE" -> {
                Log.d(
                    "BroadcastChannelRcvr",
                    "onReceive: action=com.quadatec.intent.action.BROADCAST_CHANNEL_ACTIVE"
                )

                // LocalBroadcastManager passes receivers its application context, so this cast
                // holds when the Application class is FutureHistoryApplication.
                val app = context as FutureHistoryApplication
                val controller = app.broadcastClient
                // Without a controller the ACTIVE broadcast changes nothing.
                if (controller != null) {
                    if (controller.state is BroadcastRole.GuestRole) {
                        showGuestReadyToast(context)
                    }
                    startNotificationService(context, controller.isMuted)
                    saveGuideState(app.settings, controller.state)
                    floatingButton?.show()
                }
            }

            "com.quadatec.intent.action.BROADCAST_CHANNEL_INACTIVE" -> {
                Log.d(
                    "BroadcastChannelRcvr",
                    "onReceive: action=com.quadatec.intent.action.BROADCAST_CHANNEL_INACTIVE"
                )

                stopNotificationService(context)
                floatingButton?.hide()
            }
        }
    }

    private fun saveGuideState(settings: AppPreferences, broadcastRole: BroadcastRole) {
        settings.setLastBroadcastChannel(broadcastRole)
    }

    private fun showGuestReadyToast(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.audio_broadcasting_dialog_guest_ready_to_connect_message),
            Toast.LENGTH_LONG
        )
            .show()
    }

    /**
     * The service must call startForeground soon after this, which its onStartCommand does.
     */
    private fun startNotificationService(context: Context, isBroadcastChannelMuted: Boolean) {
        val notificationServiceIntent =
            AudioBroadcastNotificationService.createStartIntent(context, isBroadcastChannelMuted)

        ContextCompat.startForegroundService(context, notificationServiceIntent)
    }

    /**
     * Stopping runs the service's onDestroy, which also destroys the broadcast controller.
     */
    private fun stopNotificationService(context: Context) {
        val notificationServiceIntent =
            Intent(context, AudioBroadcastNotificationService::class.java)
        context.stopService(notificationServiceIntent)
    }
}
