/*
 * Drives an Agora RTC engine on top of the shared controller bookkeeping. The engine is created on
 * the first join, and its callbacks are moved onto the UI thread and passed to
 * broadcastEventListener, which attachActivity points back at the controller. Broadcasters join
 * with their slot number as uid and stop hearing others; audience members join with uid 0 and send
 * nothing. attachActivity must run before any method here, since activity and
 * broadcastEventListener are lateinit.
 */
package com.quadatec.futurehistory.model.broadcast

import android.util.Log
import android.widget.Toast
import com.quadatec.futurehistory.R
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import timber.log.Timber

class AgoraBroadcaster : BroadcastControllerBase() {
    private var engine: RtcEngine? = null
    /**
     * Each callback hands its arguments to broadcastEventListener inside activity.runOnUiThread,
     * so listener code runs on the main thread.
     */
    private val eventHandler = object: IRtcEngineEventHandler() {

        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            // Keeps audio off the loudspeaker once the join succeeds.
            engine?.let { it.setEnableSpeakerphone(false) }

            activity.runOnUiThread {
                broadcastEventListener.onChannelJoined(channel, uid, elapsed)
            }
        }

        override fun onLeaveChannel(stats: RtcStats) {
            activity.runOnUiThread {
                broadcastEventListener.onChannelLeft()
            }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            activity.runOnUiThread {
                broadcastEventListener.onRemoteUserJoined(uid, elapsed)
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            activity.runOnUiThread {
                broadcastEventListener.onRemoteUserLeft(uid, reason)
            }
        }
    }

    /**
     * Also bounds the valid broadcaster uids in the base class: with 10, uids 1 to 10 count as
     * broadcasters.
     */
    override val maxBroadcasters: Int = 10

    /**
     * After this the next join sees a null engine and creates a new one.
     */
    private fun destroyEngine() {
        RtcEngine.destroy()
        engine = null

        Timber.d("Agora engine has been destroyed.")
    }

    /**
     * Any failure is logged and rethrown as RuntimeException, so a join never goes on with a
     * half-built engine; the channel profile is set here, before any join.
     */
    private fun createEngine() {
        try {
            val appId = activity.getString(R.string.agora_app_id)
            engine = RtcEngine.create(activity.applicationContext, appId, eventHandler)
            engine?.let { it.setDefaultAudioRoutetoSpeakerphone(false) }

            setChannelProfile()
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))

            throw RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e))
        }
    }

    private fun joinRtcChannel(channelName: String, broadcasterIndex: Int) {
        // No token is passed, and the index becomes the Agora uid; with 0 the SDK assigns a uid
        // itself.
        engine?.let { it.joinChannel(null, channelName, "", broadcasterIndex) }
    }

    private fun joinAsAudience(channelName: String) {
        if (engine == null) {
            createEngine()
        }

        engine?.let { it.muteLocalAudioStream(true) }

        Timber.d("joinChannelAsAudience($channelName)")
        joinRtcChannel(channelName, 0)
    }

    private fun joinAsBroadcaster(channelName: String, broadcasterIndex: Int) {
        if (engine == null) {
            createEngine()
        }

        // Silences every remote stream, including those of users who join later, so a broadcaster
        // only sends.
        engine?.let {
            it.muteAllRemoteAudioStreams(true)
            it.setDefaultMuteAllRemoteAudioStreams(true)
        }

        Timber.d("joinChannelAsBroadcaster($channelName, $broadcasterIndex)")
        joinRtcChannel(channelName, broadcasterIndex)
    }

    private fun leaveChannel() {
        engine?.let { it.leaveChannel() }
    }

    private fun setChannelProfile() {
        engine?.let {
            it.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION)
        }
    }

    private fun showSlotsFull() {
        Toast.makeText(
            activity.applicationContext,
            activity.getString(R.string.audio_broadcasting_maximum_guides_in_channel),
            Toast.LENGTH_LONG
        )
            .show()

        Timber.w("All broadcaster slots full.")
    }

    /**
     * For GuideRole the flag mutes the own microphone, and for GuestRole it silences what is
     * heard; with NoRole only the stored flag changes, which super keeps for isMuted.
     */
    override fun setMuted(isMuted: Boolean) {
        when (state)
        {
            is BroadcastRole.GuideRole -> {
                engine?.muteLocalAudioStream(isMuted)
            }

            is BroadcastRole.GuestRole -> {
                engine?.muteAllRemoteAudioStreams(isMuted)
            }

            else -> { }
        }

        super.setMuted(isMuted)
    }

    override fun unmute() {
        setMuted(false)
    }

    override val isMuted: Boolean
        get() = super.isMuted

    override fun mute() {
        setMuted(true)
    }

    /**
     * The channel is left before the engine is destroyed, because leaveChannel needs the engine
     * and destroyEngine sets it to null.
     */
    override fun destroy() {
        super.destroy()
        this.leaveChannel()
        this.destroyEngine()
    }

    override fun joinChannel(channelName: String, broadcasterIndex: Int)
    {
        super.joinChannel(channelName, broadcasterIndex)

        // Example: index 2 joins at once with uid 2; index -1 asks for a slot, and if 5 comes back
        // the role's index becomes 5 and the join uses uid 5.
        if (broadcasterIndex > -1) {
            joinAsBroadcaster(channelName, broadcasterIndex)
        } else {
            // Ask the channel for a free broadcaster slot; null means all slots are taken.
            guestChannel?.fetchAvailableId(this.maxBroadcasters) { broadcasterId ->
                broadcasterId?.let { id ->
                    val permission = BroadcastController.REQUESTED_PERMISSIONS[0]
                    // If RECORD_AUDIO is not granted yet, this asks for it with request code 22
                    // and returns false, so this call joins nothing.
                    val permitted = this.ensurePermission(permission, 22)

                    if (permitted) {
                        (state as BroadcastRole.GuideRole).index = id

                        joinAsBroadcaster(channelName, id)
                    }
                } ?: showSlotsFull()
            }
        }
    }

    override fun startGuideChannel(channelName: String)
    {
        super.startGuideChannel(channelName)

        // The listener joins as audience when the channel turns ACTIVE and, if connected, leaves
        // with a toast when it turns INACTIVE; any other status is ignored.
        guestChannel?.listener = object: FirestoreChannel.GuidesListener {

            override fun onStatusChanged(status: FirestoreChannel.BroadcasterStatus) {
                when (status) {
                    FirestoreChannel.BroadcasterStatus.ACTIVE -> {
                        if (guestChannel?.channelName != null) {
                            joinAsAudience(channelName)
                        }
                    }

                    FirestoreChannel.BroadcasterStatus.INACTIVE -> {
                        if (isConnected()) {
                            Toast.makeText(
                                activity.applicationContext,
                                activity.getString(R.string.audio_broadcasting_dialog_channel_closed_by_guide_message),
                                Toast.LENGTH_LONG
                            ).show()

                            leaveChannel()
                        }
                    }

                    else -> { }
                }
            }
        }
    }
}
