/*
 * Holds the process-wide objects that screens reach through the application: the settings, the API
 * client and the sights manager, all built once in onCreate. It also keeps two flags that the
 * start-up screens set, and a broadcast client created lazily. The sights manager is a singleton
 * that onCreate initializes with the settings and API. The broadcast client lives from its first
 * getInitializedBroadcastClient call until disconnectBroadcastClient, and each screen that needs
 * it attaches itself through that same call.
 */
package com.quadatec.futurehistory;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.data2.FutureHistoryApi;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.model.broadcast.AgoraBroadcaster;
import com.quadatec.futurehistory.model.broadcast.BroadcastController;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.ui.activities.BroadcastActivity;

/**
 * The application: owns the settings, the backend API and the sights manager for all screens, and
 * the audio broadcast client while a channel is in use.
 */
public class FutureHistoryApplication extends Application {

    private AppPreferences settings;
    private FutureHistoryApi api;
    private SightsManager sightsManager;
    private boolean localToursAvailable;
    private boolean downloadEntireContent;
    private BroadcastController broadcastClient;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppPreferences(this);
        api = new FutureHistoryApi(this);
        // Order matters: init receives the settings and API created just above, so those
        // assignments must come first.
        sightsManager = SightsManager.getInstance();
        sightsManager.init(settings, api);
        createNotificationChannels();
    }

    /**
     * The channels the foreground services post to: the live audio broadcast and tour downloads.
     */
    private void createNotificationChannels() {
        // Notification channels exist only from API 26 (O), so nothing is created on earlier
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel ids here must match the ids used when the services build their
        // notifications; creating a channel that already exists only updates its name.
        manager.createNotificationChannel(new NotificationChannel("audioBroadcastServiceChannel",
                getString(R.string.audio_broadcasting_service_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("tourDownloadChannel",
                getString(R.string.tour_download_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
    }

    public AppPreferences getSettings() {
        return settings;
    }

    public FutureHistoryApi getApi() {
        return api;
    }

    public SightsManager getSightsManager() {
        return sightsManager;
    }

    /**
     * Decided by the build flavor alone, so it stays fixed for the whole run.
     */
    public boolean isSingleTourApp() {
        return BuildFlavor.isEsocFlavor();
    }

    public void setLocalToursAvailable(boolean localToursAvailable) {
        this.localToursAvailable = localToursAvailable;
    }

    /**
     * The welcome screen's "download all tours" choice, acted on by StartActivity.
     */
    public void setDownloadEntireContent(boolean downloadEntireContent) {
        this.downloadEntireContent = downloadEntireContent;
    }

    public boolean isAutoDownloadEnabled() {
        return downloadEntireContent;
    }

    /**
     * Downloads are disabled where the app's tours are its local ones (StartActivity found a
     * single tour, or one tour per key).
     */
    public boolean isDownloadDisabled() {
        // Returns the same flag that setLocalToursAvailable stores: true means the tours are
        // local, so downloads are off.
        return localToursAvailable;
    }

    /**
     * The broadcast client, or null while none has been needed (or after disconnecting).
     */
    public BroadcastController getBroadcastClient() {
        return broadcastClient;
    }

    /**
     * Creates the client on first use and attaches it to the given screen, whose toasts and
     * permission requests it uses from then on.
     */
    public BroadcastController getInitializedBroadcastClient(BroadcastActivity activity) {
        // There is one client per process: a second call reuses it and only attaches the new
        // screen.
        if (broadcastClient == null) {
            broadcastClient = new AgoraBroadcaster();
        }
        // The value attachActivity returns is handed back, so callers should keep using the
        // returned reference.
        return broadcastClient.attachActivity(activity);
    }

    /**
     * Leaves the channel and drops the client; the next getInitializedBroadcastClient makes a new one.
     */
    public void disconnectBroadcastClient() {
        if (broadcastClient != null) {
            // Clearing the field after destroy makes getBroadcastClient return null from then on;
            // a second disconnect does nothing.
            broadcastClient.destroy();
            broadcastClient = null;
        }
    }
}
