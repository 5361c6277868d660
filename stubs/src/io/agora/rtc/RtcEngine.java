// Stand-in for the Agora RTC SDK's RtcEngine (io.agora.rtc:full-sdk, not served): an engine with no
// audio. It joins and leaves one channel at a time, keeps its mute and speaker settings, and reports
// join and leave to its IRtcEngineEventHandler on the main looper, after the call that caused them
// has returned. As with the real SDK, destroy() right after leaveChannel() drops the pending
// onLeaveChannel. No other participants exist in the process, so onUserJoined / onUserOffline are
// never reported.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class RtcEngine {
    private static final int OK = 0;
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static RtcEngine instance;
    /** uids handed out to users who join with uid 0; the real service picks them as well. */
    private static int nextAssignedUid = 100001;

    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private IRtcEngineEventHandler handler;
    private boolean destroyed;

    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private String channel;
    private boolean localAudioMuted;
    private boolean allRemoteAudioMuted;
    private boolean defaultAllRemoteAudioMuted;
    private boolean speakerphoneEnabled;
    private boolean defaultRouteToSpeakerphone = true;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** Returns the process's engine, creating it when none exists; a later create changes its handler. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        // appId is ignored in this stub, whereas the Agora SDK uses it to tie the engine to a
        // project on its service.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new RtcEngine(handler);
        } else {
            instance.handler = handler;
        }
        return instance;
    }

    /** Releases the engine: it leaves its channel silently and reports nothing more. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.destroyed = true;
            instance.channel = null;
            instance.callbacks.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    public synchronized int setChannelProfile(int profile) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        channelProfile = profile;
        return OK;
    }

    /**
     * Joins channelName as uid (0: the engine assigns one). Answers 0 and reports
     * onJoinChannelSuccess, or a negative error when already in a channel or the name is empty.
     */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        if (channelName == null || channelName.isEmpty() || channelName.length() > 64) return ERR_INVALID_ARGUMENT;
        if (channel != null) return ERR_JOIN_CHANNEL_REJECTED;

        // The token and optionalInfo are ignored here, unlike the Agora SDK, which sends the token
        // to its service to authorise the join.
        final long requestedAt = SystemClock.elapsedRealtime();
        final String joined = channelName;
        final int joinedUid = optionalUid != 0 ? optionalUid : nextAssignedUid++;
        channel = joined;
        speakerphoneEnabled = defaultRouteToSpeakerphone;
        callbacks.post(() -> {
            IRtcEngineEventHandler h;
            synchronized (RtcEngine.this) {
                if (destroyed || !joined.equals(channel)) return;
                h = handler;
            }
            if (h != null) {
                h.onJoinChannelSuccess(joined, joinedUid, (int) (SystemClock.elapsedRealtime() - requestedAt));
            }
        });
        return OK;
    }

    /** Leaves the current channel and reports onLeaveChannel; outside a channel it does nothing. */
    public synchronized int leaveChannel() {
        if (destroyed) return ERR_NOT_INITIALIZED;
        if (channel == null) return OK;
        channel = null;
        callbacks.post(() -> {
            IRtcEngineEventHandler h;
            synchronized (RtcEngine.this) {
                if (destroyed) return;
                h = handler;
            }
            if (h != null) {
                h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        });
        return OK;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        // Only the flag is kept in this stub; the Agora SDK stops sending the local microphone
        // stream.
        localAudioMuted = muted;
        return OK;
    }

    public synchronized int muteAllRemoteAudioStreams(boolean muted) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        // Only the flag is kept here; the Agora SDK stops playing the remote users' audio.
        allRemoteAudioMuted = muted;
        return OK;
    }

    public synchronized int setDefaultMuteAllRemoteAudioStreams(boolean muted) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        defaultAllRemoteAudioMuted = muted;
        return OK;
    }

    /** Routes audio to the loudspeaker (true) or the earpiece; only meaningful inside a channel. */
    public synchronized int setEnableSpeakerphone(boolean enabled) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        // Only the flag is kept here; the Agora SDK switches the audio output between loudspeaker
        // and earpiece.
        speakerphoneEnabled = enabled;
        return OK;
    }

    /** The route taken when a channel is joined: loudspeaker (true) or earpiece. */
    public synchronized int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        if (destroyed) return ERR_NOT_INITIALIZED;
        defaultRouteToSpeakerphone = defaultToSpeaker;
        return OK;
    }
}
