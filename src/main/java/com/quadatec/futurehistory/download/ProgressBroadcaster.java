/*
 * Sends a tour's download progress as a local broadcast: the tour id, a progress value and the
 * notify flag, under the extra keys that ProgressReceiver reads back.
 */
package com.quadatec.futurehistory.download;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ProgressBroadcaster {

    private final LocalBroadcastManager broadcastManager;

    public ProgressBroadcaster(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Only receivers registered in this process through LocalBroadcastManager get the intent.
     */
    public void broadcastProgress(int tourId, float progress, boolean shouldNotifyUserAboutTourDownload) {
        Intent intent = new Intent("com.quadatec.futurehistory.service.download");
        intent.putExtra("tourId", tourId);
        intent.putExtra("progress", progress);
        intent.putExtra("shouldNotifyUserAboutTourDownload", shouldNotifyUserAboutTourDownload);
        broadcastManager.sendBroadcast(intent);
    }
}
