/*
 * Sends download and delete requests to TourDownloadService by starting it with intents built from
 * the tour's id. The notify flag passed to downloadTour travels in the download intent.
 */
package com.quadatec.futurehistory.download

import android.content.Context
import com.quadatec.futurehistory.content.Tour

class DownloadLauncher {
    fun downloadTour(context: Context, tour: Tour, shouldNotifyUserAboutTourDownload: Boolean) {
        context.startService(TourDownloadService.getDownloadIntent(context, tour.id, shouldNotifyUserAboutTourDownload))
    }

    fun deleteTour(context: Context, tour: Tour) {
        context.startService(TourDownloadService.getDeleteIntent(context, tour.id))
    }
}
