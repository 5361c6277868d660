// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler (io.agora.rtc:full-sdk, not served): the
// callbacks an RtcEngine reports to; each does nothing unless overridden.
package io.agora.rtc;

/**
 * RtcStats carries no figures in this stub, unlike the Agora SDK, where it holds call statistics
 * such as duration and byte counts; the SDK's handler also has many more callbacks, such as
 * onError.
 */
public abstract class IRtcEngineEventHandler {

    /** Why a remote user left the channel (the reason passed to onUserOffline). */
    public static class UserOfflineReason {
        /** The user left on purpose. */
        public static final int USER_OFFLINE_QUIT = 0;
        /** The user's connection dropped (no data for a long time). */
        public static final int USER_OFFLINE_DROPPED = 1;
    }

    /** Statistics of a call, reported when the local user leaves the channel. */
    public static class RtcStats {
    }

    /** The local user joined channel with uid; elapsed is the time in ms since joinChannel was called. */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /** The local user left the channel. */
    public void onLeaveChannel(RtcStats stats) {
    }

    /** A remote broadcaster joined the channel; elapsed in ms since the local user joined. */
    public void onUserJoined(int uid, int elapsed) {
    }

    /** A remote user left the channel for reason (see UserOfflineReason). */
    public void onUserOffline(int uid, int reason) {
    }
}
