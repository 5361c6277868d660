/*
 * Base activity that gives subclasses a floating button for muting and unmuting the application's
 * shared broadcast client. It keeps the button, a foreground notification service and a local
 * broadcast receiver in step with that client. The button is looked up in onPostCreate, which runs
 * before onResume, so the receiver built on each resume gets the bound button; the receiver is
 * unregistered again on pause. A tap goes from the button's listener through toggleBroadcast to
 * muteChannel or unmuteChannel, which change the client, the button state and the notification
 * together. onPostResume re-syncs the button's visibility and mute state with the client each time
 * the screen comes back.
 */
package com.quadatec.futurehistory.ui.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.model.broadcast.AudioBroadcastNotificationService
import com.quadatec.futurehistory.model.broadcast.BroadcastChannelReceiver
import com.quadatec.futurehistory.model.broadcast.BroadcastController
import com.quadatec.futurehistory.ui.views.buttons.AudioBroadcastingFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

abstract class BroadcastActivity : BaseActivity() {

    /**
     * Null until bindButton runs in onPostCreate, and stays null if the layout has no view with
     * that id; every use goes through safe calls.
     */
    private var broadcastButton: AudioBroadcastingFloatingActionButton? = null
    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause, so it is only
     * initialised after the first resume.
     */
    private lateinit var broadcastReceiver: BroadcastChannelReceiver

    /**
     * Does nothing when the application has no broadcast client; otherwise flips the client's
     * current mute state.
     */
    private fun toggleBroadcast(view: AudioBroadcastingFloatingActionButton) {
        futureHistoryApplication.broadcastClient?.apply {
            // change muting state
            if (isMuted) unmuteChannel(view) else muteChannel(view)
        }
    }

    /**
     * The client is read with !! here; the only caller, toggleBroadcast, has already checked that
     * it is non-null.
     */
    private fun unmuteChannel(view: AudioBroadcastingFloatingActionButton) {
        futureHistoryApplication.broadcastClient!!.apply {
            unmute()
            view.setMuted(false)
            updateNotification(false)
            Toast.makeText(this@BroadcastActivity, R.string.audio_broadcasting_channel_unmuted,
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun muteChannel(view: AudioBroadcastingFloatingActionButton) {
        futureHistoryApplication.broadcastClient!!.apply {
            mute()
            view.setMuted(true)
            updateNotification(true)
            Toast.makeText(this@BroadcastActivity, R.string.audio_broadcasting_channel_muted,
                Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Sends the new mute flag to the notification service, started as a foreground service, so the
     * notification shows the same state as the button.
     */
    private fun updateNotification(isMuted: Boolean) {
        ContextCompat.startForegroundService(
            this,
            AudioBroadcastNotificationService.createStartIntent(this, isMuted)
        )
    }

    /**
     * Initialises [broadcastButton] and adds the click listener.
     */
    private fun bindButton() {
        broadcastButton = findViewById(R.id.audio_broadcast_active_channel_fab)
        broadcastButton?.setOnClickListener { view ->
            toggleBroadcast(view as AudioBroadcastingFloatingActionButton)
        }
    }

    /**
     * Before onPostCreate has bound the button, this falls back to a direct lookup, so callers can
     * get the view early.
     */
    fun getFloatingButton(): FloatingActionButton? {
        return broadcastButton ?: findViewById(R.id.audio_broadcast_active_channel_fab)
    }

    fun hideButton() {
        broadcastButton?.hide()
    }

    fun showButtonIfConnected() {
        // A null client counts as not connected, so the button is left as it is.
        if (futureHistoryApplication.broadcastClient?.isConnected() == true) {
            broadcastButton?.show()
        }
    }

    fun getBroadcastClient(): BroadcastController {
        return futureHistoryApplication.getInitializedBroadcastClient(this)
    }

    fun disconnectClient() {
        futureHistoryApplication.disconnectBroadcastClient()
    }

    /**
     * Installs the toolbar (R.id.toolbar) of a fragment's view as the action bar, with an up
     * arrow that goes back.
     */
    fun initializeToolbar(view: View) {
        installToolbar(view.findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        when(requestCode) {
            // Request code 22 is the only one handled. On a grant, the existing client is asked to
            // connect through its current state object. On a denial or an empty result, the client
            // is disconnected.
            22 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    futureHistoryApplication.broadcastClient?.let { client ->
                        client.state.connect(client)
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    disconnectClient()
                }
            }
            else -> {
                // other request codes are not handled here
            }
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver()
    }

    /**
     * onPostCreate runs before onResume, so broadcastButton is already bound when it is handed to
     * the receiver here.
     */
    private fun registerReceiver() {
        broadcastReceiver = BroadcastChannelReceiver(broadcastButton)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, BroadcastChannelReceiver.intentFilter)
    }

    private fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        bindButton()
    }

    /**
     * Runs after every resume, so the button reflects connection and mute changes made while this
     * screen was in the background.
     */
    override fun onPostResume() {
        super.onPostResume()
        val client = futureHistoryApplication.broadcastClient
        if (client != null && client.isConnected()) {
            broadcastButton?.show()
            broadcastButton?.setMuted(client.isMuted)
        } else {
            broadcastButton?.hide()
        }
    }

}
