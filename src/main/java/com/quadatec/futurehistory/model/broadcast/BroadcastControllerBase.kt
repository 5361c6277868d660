/*
 * Keeps the role, connection, mute and Firestore channel state that controller subclasses share.
 * joinChannel and startGuideChannel record the role and a FirestoreChannel, and subclasses call
 * them before touching their engine. Engine callbacks come back here because attachActivity makes
 * the controller its own listener. They update the connection flag and the guide records in
 * Firestore, and send the local broadcasts that BroadcastChannelReceiver reacts to. A broadcaster
 * who quits is deactivated at once; one who drops is deactivated only after a delay.
 */
package com.quadatec.futurehistory.model.broadcast

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quadatec.futurehistory.ui.activities.BroadcastActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import io.agora.rtc.IRtcEngineEventHandler
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

abstract class BroadcastControllerBase : BroadcastController, BroadcastController.BroadcastEventListener {
    /**
     * Replaced by each joinChannel, startGuideChannel and valid broadcaster join, and set to null
     * by resetState.
     */
    var guestChannel: FirestoreChannel? = null
        private set
    lateinit var activity: BroadcastActivity
    lateinit var broadcastEventListener: BroadcastController.BroadcastEventListener
    private var deactivateTimer: Timer? = null
    private var muted: Boolean = false
    private var connected: Boolean = false
    private val firestore: FirebaseFirestore = Firebase.firestore
    override var state: BroadcastRole = BroadcastRole.NoRole

    private fun resetState() {
        state = BroadcastRole.NoRole
        clearGuestChannel()
    }

    /**
     * Replaces the channel object that joinChannel created with a new one before marking this uid
     * active.
     */
    private fun startGuestChannel(channelName: String, broadcasterIndex: Int) {
        guestChannel = FirestoreChannel(channelName, firestore)
        guestChannel?.activateGuide(broadcasterIndex)
    }

    private fun cancelDeactivateTimer() {
        Timber.d("cancelDeactivateChannelInFirestoreAsGuest()")

        if (deactivateTimer != null) {
            deactivateTimer!!.cancel()
            deactivateTimer = null
        }
    }

    /**
     * The timer passes null, a clean quit passes the leaving uid, and onChannelLeft passes the own
     * index.
     */
    private fun deactivateChannel(broadcasterIndex: Int?) {
        Timber.d("deactivateChannelInFirestore()")

        guestChannel?.updateGuide(broadcasterIndex)
    }

    // Gives a dropped broadcaster five minutes to come back before the channel is deactivated.
    private fun scheduleDeactivateTimer() {
        Timber.d("deactivateChannelInFirestoreAsGuest() in 300 seconds.")

        // A second drop within the five minutes starts them again; the earlier timer is cancelled,
        // or it would still clear the channel after the broadcasters have returned.
        cancelDeactivateTimer()
        deactivateTimer = Timer("DeactivateChannelInFirestoreTimer").also { t ->
            t.schedule(object: TimerTask() {
                override fun run() {
                    deactivateChannel(null)
                    // Ends the Timer's thread once its one task has run.
                    t.cancel()
                }
            }, 300000)
        }
    }

    private fun clearGuestChannel() {
        guestChannel = null
    }

    // Broadcaster uids run from 1 to maxBroadcasters; 0 is an audience member.
    private fun isValidUid(uid: Int): Boolean {
        // With maxBroadcasters of 10, uid 10 passes while 0 and 11 fail.
        return (1..this.maxBroadcasters).contains(uid)
    }

    /**
     * LocalBroadcastManager delivers only inside this process, to receivers such as
     * BroadcastChannelReceiver registered with its intentFilter.
     */
    private fun sendActiveBroadcast() {
        val intent = BroadcastChannelReceiver.ChannelIntents.activeIntent()
        LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(intent)
    }

    private fun sendInactiveBroadcast() {
        val intent = BroadcastChannelReceiver.ChannelIntents.inactiveIntent()
        LocalBroadcastManager.getInstance(activity.applicationContext).sendBroadcast(intent)
    }

    override val isMuted: Boolean
        get() = muted

    /**
     * A GuideRole keeps its role and channel here; any other role goes back to NoRole with no
     * channel.
     */
    override fun destroy() {
        if (state !is BroadcastRole.GuideRole) {
            resetState()
        }
    }

    override fun attachActivity(activity: BroadcastActivity) : BroadcastController {
        this.activity = activity
        // Engine events forwarded by a subclass thus land in the on* methods below; activity and
        // this listener are lateinit, so this must run before any join.
        this.broadcastEventListener = this

        return this
    }

    /**
     * Only records the role and channel; the subclass override does the actual joining.
     */
    override fun joinChannel(channelName: String, broadcasterIndex: Int)
    {
        state = BroadcastRole.GuideRole(channelName, broadcasterIndex)
        guestChannel = FirestoreChannel(channelName, firestore)
    }

    override fun startGuideChannel(channelName: String)
    {
        state = BroadcastRole.GuestRole(channelName)
        guestChannel = FirestoreChannel(channelName, firestore)
    }

    override fun isConnected(): Boolean {
        return connected
    }

    open fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    open fun setMuted(isMuted: Boolean) {
        muted = isMuted
    }

    override fun onChannelJoined(channel: String, uid: Int, elapsed: Int) {
        Timber.d("onChannelJoined(channel=$channel, uid=$uid)")

        setConnected(true)

        // Only broadcaster uids mark a guide active, but the ACTIVE broadcast goes out for
        // audience members too.
        if (isValidUid(uid)) {
            startGuestChannel(channel, uid)
        }

        sendActiveBroadcast()
    }

    override fun onChannelLeft() {
        Timber.d("onChannelLeft()")

        // Deactivates the own slot before the role is cleared, since the index is lost once state
        // is NoRole.
        if (state is BroadcastRole.GuideRole) {
            deactivateChannel((state as BroadcastRole.GuideRole).index)
        }

        state = BroadcastRole.NoRole
        setConnected(false)
        sendInactiveBroadcast()
    }

    override fun onRemoteUserJoined(uid: Int, elapsed: Int) {
        Timber.d("onRemoteUserJoined(uid=$uid, elapsed=$elapsed)")

        // Any returning broadcaster cancels a pending deactivation, not only the one that dropped.
        if (isValidUid(uid)) {
            cancelDeactivateTimer()
        }
    }

    override fun onRemoteUserLeft(uid: Int, reason: Int) {
        Timber.d("onRemoteUserLeft(uid=$uid, reason=$reason)")

        if (isValidUid(uid)) {
            // Example: uid 4 quitting deactivates slot 4 at once, uid 4 dropping starts the
            // five-minute timer, and other reasons are ignored.
            when (reason) {
                IRtcEngineEventHandler.UserOfflineReason.USER_OFFLINE_QUIT -> {
                    deactivateChannel(uid)
                }

                IRtcEngineEventHandler.UserOfflineReason.USER_OFFLINE_DROPPED -> {
                    scheduleDeactivateTimer()
                }
            }
        }
    }

    /**
     * The request is asynchronous: false comes back at once, and the user's answer arrives in the
     * activity's onRequestPermissionsResult with this request code.
     */
    fun ensurePermission(permission: String, requestCode: Int) : Boolean {
        return if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            false
        } else {
            true
        }
    }
}
