/*
 * Contract for audio broadcast controllers: BroadcastEventListener carries channel events, and
 * REQUESTED_PERMISSIONS holds only RECORD_AUDIO, which AgoraBroadcaster reads at index 0.
 */
package com.quadatec.futurehistory.model.broadcast

import android.Manifest
import com.quadatec.futurehistory.ui.activities.BroadcastActivity

interface BroadcastController {
    interface BroadcastEventListener {
        fun onChannelJoined(channel: String, uid: Int, elapsed: Int)
        fun onChannelLeft()
        fun onRemoteUserJoined(uid: Int, elapsed: Int)
        fun onRemoteUserLeft(uid: Int, reason: Int)
    }

    companion object Permissions {
        val REQUESTED_PERMISSIONS = arrayListOf<String>(
            Manifest.permission.RECORD_AUDIO
        )
    }

    val state: BroadcastRole
    val maxBroadcasters: Int
    val isMuted: Boolean

    fun destroy()

    /**
     * Returns the controller itself for chaining; BroadcastControllerBase needs it called before
     * any join, since its activity is lateinit.
     */
    fun attachActivity(activity: BroadcastActivity): BroadcastController
    fun startGuideChannel(channelName: String)
    fun joinChannel(channelName: String, broadcasterIndex: Int)
    fun isConnected(): Boolean

    fun mute()
    fun unmute()
}
