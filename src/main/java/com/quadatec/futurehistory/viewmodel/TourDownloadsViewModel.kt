package com.quadatec.futurehistory.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.data2.AppPreferences
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.download.DownloadLauncher
import com.quadatec.futurehistory.support.BuildFlavor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Manages tour downloads and available updates.
 */
class TourDownloadsViewModel(
    appSettings: AppPreferences,
    tourRepository: TourRepository,
    tourDownloadManager: DownloadLauncher,
    tourPurchaseManager: TourPurchaseManager,
) : ViewModel() {

    private val appSettings: AppPreferences
    private val tourRepository: TourRepository
    private val tourDownloadManager: DownloadLauncher
    private val tourPurchaseManager: TourPurchaseManager
    private val purchasesEnabled: Boolean

    init {
        this.appSettings = appSettings
        this.tourRepository = tourRepository
        this.tourDownloadManager = tourDownloadManager
        this.tourPurchaseManager = tourPurchaseManager
        // Read once at construction from the build flavor. Every purchase-gated check below uses
        // this value, so all of them return false outside that flavor.
        purchasesEnabled = BuildFlavor.isEifelFlavor
    }

    private fun getPurchasedTours(): List<Tour> {
        return tourRepository.getPurchasedTours(tourPurchaseManager)
    }

    private fun formatTotalSize(tours: List<Tour>): String {
        return com.quadatec.futurehistory.common.formatSize(tours.sumOf { it.downloadSize })
    }

    /**
     * Returns a formatted size string for the given tours.
     */
    fun formatSize(tours: List<Tour>): String {
        return formatTotalSize(tours)
    }

    /**
     * Returns a formatted size string for the purchased tours together with the given tours.
     */
    fun formatUpdateSize(tours: List<Tour>): String {
        // Purchased ids come first, then the given tours' ids. Duplicates are not removed here, so
        // a tour in both lists reaches getToursByIds twice.
        val purchasedIds: List<Int> = getPurchasedTours().map { it.id }
        val tourIds = tours.map { it.id }
        return formatTotalSize(tourRepository.getToursByIds(purchasedIds + tourIds))
    }

    /**
     * Returns true if purchases are enabled and the ids of the given tours differ from the
     * purchased tour ids.
     */
    fun isUpdateAvailable(tours: List<Tour>): Boolean {
        // The id lists are compared in order, so the same ids in a different order or with a
        // repeat still count as an update. An empty list against no purchases gives false.
        return purchasesEnabled && (tours.map { it.id }.toList() != getPurchasedTours().map { it.id }
            .toList())
    }

    /**
     * Returns true if purchases are enabled and no update is available for the given tours.
     */
    fun shouldPromptUpdate(tours: List<Tour>): Boolean {
        // This negates isUpdateAvailable under the same flag, so it is true only when the two id
        // lists match exactly, order included.
        return purchasesEnabled && !isUpdateAvailable(tours)
    }

    /**
     * Downloads all the purchased tours as a flow, emitting each tour once its download is started.
     */
    fun downloadAllTours(context: Context): Flow<Tour> = flow {
        // Nothing runs until the flow is collected. Each tour is emitted only after its download
        // call returns, and collecting again starts every download again.
        for (tour in getPurchasedTours()) {
            tourDownloadManager.downloadTour(context, tour, false)
            emit(tour)
        }
    }

    /**
     * Removes the downloaded tours as a flow.
     */
    fun removeAllTours(context: Context, tours: List<Tour>): Flow<Tour> = flow {
        for (tourId in tours.map { it.id }) {
            val tour = tourRepository.getTourById(tourId)!!
            tourDownloadManager.deleteTour(context, tour)
            emit(tour)
        }
    }

    /**
     * Downloads the pending tours as a flow.
     */
    fun updatePendingTourDownloads(context: Context): Flow<Tour> = flow {
        // Pending ids with no matching tour are skipped, so a stale id does not stop the remaining
        // downloads.
        for (tourId in appSettings.getTourIdsToDownload()) {
            val tour = tourRepository.getTourById(tourId)
            if (tour != null) {
                tourDownloadManager.downloadTour(context, tour, false)
                emit(tour)
            }
        }
    }
}
