package com.quadatec.futurehistory.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;

import java.util.List;

/**
 * Downloads queued tours one at a time on a background HandlerThread. The queue of tour ids lives
 * in AppPreferences. currentTourId, downloading and retryScheduled keep a second tour from
 * starting while one runs or a retry waits.
 */
public class TourDownloadService extends Service {

    private int startId;
    private DownloadHandler handler;
    // Id of the tour that is currently processed. -1 means no tour is actually being processed.
    private int currentTourId = -1;
    private Tour currentTour;
    private boolean downloading;
    private boolean retryScheduled;
    private ProgressBroadcaster progressBroadcaster;
    private TourLookup tourManager;

    @Override
    public void onCreate() {
        tourManager = ViewModelDependencies.provideTourDownloadController((FutureHistoryApplication) getApplication());

        progressBroadcaster = new ProgressBroadcaster(this);

        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new DownloadHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each creation starts its own thread; it ends with the service.
        handler.getLooper().quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and nothing new is queued then.
        if (intent == null) {
            return START_STICKY;
        }

        int tourId = intent.getIntExtra("tourId", -1);
        boolean shouldNotifyUserAboutTourDownload =
                intent.getBooleanExtra("shouldNotifyUserAboutTourDownload", false);

        // stopSelf(startId) later stops the service only if no newer start request has arrived
        // since.
        this.startId = startId;

        // 0 downloads, 1 deletes, 2 deletes and then downloads again. Any other type is ignored.
        switch (intent.getIntExtra("type", -1)) {
            case 0:
                downloadTour(tourId, shouldNotifyUserAboutTourDownload);
                break;
            case 1:
                deleteTour(tourId);
                break;
            case 2:
                deleteTour(tourId);
                downloadTour(tourId, shouldNotifyUserAboutTourDownload);
                break;
        }


        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * -1 means no id was given. A tour already at full progress is not queued. getTour must return
     * a tour here.
     */
    private void downloadTour(int tourId, boolean shouldNotifyUserAboutTourDownload) {
        if (tourId == -1) {
            return;
        }

        Tour tour = tourManager.getTour(tourId);
        if (tour.getDownloadProgress(this) == 1.0f) {
            return;
        }

        getSettings().addTourIdToDownload(tourId);

        progressBroadcaster.broadcastProgress(tourId, 0.0f, shouldNotifyUserAboutTourDownload);

        processQueue(shouldNotifyUserAboutTourDownload);
    }

    /**
     * Does nothing while a tour downloads or a retry is pending. If ConnectivityChecker.isOnline
     * returns false, the queue is tried again in 30 s.
     */
    private void processQueue(boolean shouldNotifyUserAboutTourDownload) {
        if (downloading || retryScheduled) {
            return;
        }
        if (!network.connectivity.util.ConnectivityChecker.isOnline(getApplicationContext())) {
            scheduleRetry(shouldNotifyUserAboutTourDownload);
            return;
        }
        // findNextTourId also sets currentTourId as a side effect.
        if (currentTourId == -1) {
            if (findNextTourId() == -1) {
                // If there is no next tour to download, stop the service. This method will be
                // called again, when needed.
                stopSelf(startId);

                return;
            }
        }
        currentTour = tourManager.getTour(currentTourId);

        // Set here rather than when the message arrives, so a start in between sends no second one.
        downloading = true;

        // what 1 tells handleMessage to pass the notify flag on. The default what is 0.
        Message msg = handler.obtainMessage();

        if (shouldNotifyUserAboutTourDownload) {
            msg = handler.obtainMessage(1);
        }

        handler.sendMessage(msg);
    }

    /**
     * Returns the first queued id whose tour is missing, has no sights or is below full progress,
     * and stores it in currentTourId. Returns -1 when there is none. Fully downloaded ids are
     * skipped but stay in the queue.
     */
    private int findNextTourId() {
        List<Integer> IDs = getSettings().getTourIdsToDownload();
        int tourIdToDownload = -1;

        for (int i = 0; i < IDs.size(); i++) {
            Tour tour = tourManager.getTour(IDs.get(i));
            if (tour == null || tour.getSights().isEmpty()) {
                tourIdToDownload = IDs.get(i);
                break;
            } else if (tour.getDownloadProgress(getApplicationContext()) < 1.0f) {
                tourIdToDownload = IDs.get(i);
                break;
            }
        }

        currentTourId = tourIdToDownload;
        return tourIdToDownload;
    }

    /**
     * At most one retry is pending at a time. new Handler() binds to the calling thread's looper,
     * so that thread runs the retry.
     */
    private void scheduleRetry(final boolean shouldNotifyUserAboutTourDownload) {
        if (retryScheduled) {
            return;
        }
        retryScheduled = true;
        new Handler().postDelayed(() -> {
            retryScheduled = false;
            processQueue(shouldNotifyUserAboutTourDownload);
        }, 1000 * 30);
    }

    /**
     * Removing the id from the queue first lets a running download notice the deletion after its
     * current sight and stop.
     */
    private void deleteTour(int tourId) {
        if (tourId == -1) {
            return;
        }

        Tour tour = tourManager.getTour(tourId);
        if (tour == null) {
            return;
        }

        getSettings().removeTourIdToDownload(tourId);
        getSettings().resetDownloadedTourChangedAt(tourId);

        tour.deleteSightDownloads(getApplicationContext());
        progressBroadcaster.broadcastProgress(tourId, 0.0f, false);
    }

    private AppPreferences getSettings() {
        return ((FutureHistoryApplication) getApplicationContext()).getSettings();
    }

    /**
     * The extra keys and the type value must match what onStartCommand reads.
     */
    static Intent getDownloadIntent(Context context, int serverId, boolean shouldNotifyUserAboutTourDownload) {
        Intent intent = new Intent(context, TourDownloadService.class);
        intent.putExtra("type", 0);
        intent.putExtra("tourId", serverId);
        intent.putExtra("shouldNotifyUserAboutTourDownload", shouldNotifyUserAboutTourDownload);
        return intent;
    }

    static Intent getDeleteIntent(Context context, int serverId) {
        Intent intent = new Intent(context, TourDownloadService.class);
        intent.putExtra("type", 1);
        intent.putExtra("tourId", serverId);
        return intent;
    }

    // Handler that receives messages from the thread
    private final class DownloadHandler extends Handler {
        private NotificationCompat.Builder builder;
        private NotificationManager notificationManager;

        DownloadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the background looper, one message at a time.
         */
        @Override
        public void handleMessage(Message msg) {
            downloading = true;

            // A queued tour that is not stored locally has nothing to download: it leaves the
            // queue as failed.
            if (currentTour == null) {
                finishDownload(false, msg.what == 1);
                return;
            }
            setupNotification();
            runDownload(msg.what == 1);
        }

        private void setupNotification() {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            this.builder = new NotificationCompat.Builder(getApplicationContext(), "tourDownloadChannel");

            Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext()
                    .getResources(), R.mipmap.ic_launcher);

            this.builder.setContentTitle("Tour Download");
            this.builder.setContentText(currentTour.getTitle());
            this.builder.setLargeIcon(bitmap);
            this.builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        private void runDownload(boolean shouldNotifyUserAboutTourDownload) {
            float tourProgress = currentTour.getDownloadProgress(getApplicationContext());
            progressBroadcaster.broadcastProgress(currentTourId, tourProgress, shouldNotifyUserAboutTourDownload);
            while (tourProgress < 1.0f) {
                // Progress is 0..1, shown as a percent: 0.456 becomes 46. Id 42 is reused, so each
                // notify replaces the previous one.
                builder.setProgress(100, Math.round(tourProgress * 100.0f), false);
                notificationManager.notify(42, builder.build());

                Sight nextSight = currentTour.findNextSight(getApplicationContext());
                // A sight that could not be saved (the network dropped, a file is missing on the
                // server) or a tour without sights ends the download as failed; the same sight
                // would otherwise be tried again without end. Out of the queue, the tour shows its
                // download button again.
                if (nextSight == null || !nextSight.isLanguageReady(getApplicationContext(),
                        currentTour.getLanguage())) {
                    int failedTourId = currentTourId;
                    finishDownload(false, shouldNotifyUserAboutTourDownload);
                    progressBroadcaster.broadcastProgress(failedTourId, tourProgress, shouldNotifyUserAboutTourDownload);
                    return;
                }
                getSettings().saveLastViewedSight(nextSight);

                tourProgress = currentTour.getDownloadProgress(getApplicationContext());

                // The id leaves the queue when deleteTour runs, and the partly downloaded files
                // are then removed.
                if (!getSettings().getTourIdsToDownload().contains(currentTourId)) {
                    currentTour.deleteSightDownloads(getApplicationContext());
                    finishDownload(false, shouldNotifyUserAboutTourDownload);
                    return;
                }

                progressBroadcaster.broadcastProgress(currentTourId, tourProgress, shouldNotifyUserAboutTourDownload);
            }

            builder.setContentTitle("Download complete");
            builder.setProgress(0, 0, false);
            notificationManager.notify(42, builder.build());

            finishDownload(true, shouldNotifyUserAboutTourDownload);
        }

        /**
         * The id leaves the queue on success or cancel. currentTourId and downloading are cleared
         * before processQueue so the next queued tour can start.
         */
        private void finishDownload(boolean wasSuccessful, boolean shouldNotifyUserAboutTourDownload) {
            getSettings().removeTourIdToDownload(currentTourId);
            if (wasSuccessful) {
                getSettings().setDownloadedTourChangedAt(currentTour);
            } else {
                getSettings().resetDownloadedTourChangedAt(currentTourId);
            }
            currentTourId = -1;
            downloading = false;
            processQueue(shouldNotifyUserAboutTourDownload);
        }
    }
}
