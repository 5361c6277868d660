/*
 * Models the part a device plays in a broadcast channel. of() turns a channel name and a role
 * string into a role, and connect() then makes that role's BroadcastController call, so callers
 * hand the controller to the role instead of branching on it. The class is sealed, so every role
 * is one of the three declared here.
 */
package com.quadatec.futurehistory.model.broadcast

import java.io.Serializable

sealed class BroadcastRole : Serializable {

    /**
     * Each role picks which BroadcastController call it makes when connecting.
     */
    abstract fun connect(broadcastClient: BroadcastController)

    /**
     * index stays -1 unless given; of() passes uid here.
     */
    class GuideRole(@JvmField val channelName: String, @JvmField var index: Int = -1) : BroadcastRole() {

        override fun connect(broadcastClient: BroadcastController) {
            // The mutable index is read when connect() runs, so a value set after construction is
            // the one passed to joinChannel.
            broadcastClient.joinChannel(channelName, index)
        }

        override fun toString(): String {
            return "Guide"
        }
    }

    class GuestRole(@JvmField val channelName: String) : BroadcastRole() {

        override fun connect(broadcastClient: BroadcastController) {
            broadcastClient.startGuideChannel(channelName)
        }

        override fun toString(): String {
            return "Guest"
        }
    }

    object NoRole : BroadcastRole() {

        /**
         * Connecting with no role makes no call.
         */
        override fun connect(broadcastClient: BroadcastController) {}
    }

    companion object {
        /**
         * role must exactly match "Guide" or "Guest", the roles' toString values; anything else
         * gives null, never NoRole.
         */
        @JvmStatic
        fun of(channelName: String, role: String, uid: Int) = when (role) {
            "Guide" -> GuideRole(channelName, uid)
            "Guest" -> GuestRole(channelName)
            else -> null
        }
    }
}
