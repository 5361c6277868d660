/*
 * Turns tour download broadcasts into listener calls. A progress value below 1 is reported as
 * ongoing progress, and 1 or more is reported as finished. The notify flag is passed on only when
 * the download finishes.
 */
package com.quadatec.futurehistory.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProgressReceiver extends BroadcastReceiver {

    public interface ProgressListener {
        void onProgress(int tourId, float progress);
        void onFinished(int tourId, boolean shouldNotifyUserAboutTourDownload);
    }

    private final ProgressListener listener;

    public ProgressReceiver(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, every broadcast is dropped.
        if (listener == null) {
            return;
        }
        // Missing extras fall back to -1 for the id and 0 for progress, so a bare intent reports
        // progress 0 for tour -1.
        int tourId = intent.getIntExtra("tourId", -1);
        float progress = intent.getFloatExtra("progress", 0.0f);
        boolean shouldNotifyUserAboutTourDownload =
                intent.getBooleanExtra("shouldNotifyUserAboutTourDownload", false);
        if (progress < 1) {
            listener.onProgress(tourId, progress);
        } else {
            listener.onFinished(tourId, shouldNotifyUserAboutTourDownload);
        }
    }
}
