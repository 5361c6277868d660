/*
 * Loads the tour list for display and starts downloads of purchased tours. loadTours resets the
 * exposed LiveData to Empty, then relays only the first result from the repository source before
 * detaching it. Observers therefore see Empty followed by one loaded result per call.
 * onInventoryLoaded hands the billing inventory to the purchase manager, which is later passed to
 * the repository when purchased tours are resolved for downloading.
 */
package com.quadatec.futurehistory.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.billing.util.Inventory
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.repository.Result
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.download.DownloadLauncher
import timber.log.Timber

class TourListViewModel(
    private val tourRepository: TourRepository,
    private val tourPurchaseManager: TourPurchaseManager
) : ViewModel() {
    /**
     * Both flags are set only from inside this class: purchased by onInventoryLoaded and
     * offlineMode by loadTours.
     */
    @get:JvmName("isPurchased") var purchased: Boolean = false
        private set
    @get:JvmName("isOfflineMode") var offlineMode: Boolean = false
        private set
    private val toursLiveData = MediatorLiveData<Result<List<Tour>>>()

    fun onInventoryLoaded(inventory: Inventory) {
        tourPurchaseManager.setInventory(inventory)
        purchased = true
    }

    fun getToursLiveData(): LiveData<Result<List<Tour>>> {
        return toursLiveData
    }

    fun hasLocalTours(): Boolean {
        return tourRepository.hasValidTours()
    }

    fun loadTours(offlineMode: Boolean, refresh: Boolean) {
        this.offlineMode = offlineMode

        toursLiveData.value = Result.Empty()

        // A source is requested on each call. If loadTours runs again before an earlier source
        // emits, both stay attached, and whichever emits last sets the value.
        val source: LiveData<Result<List<Tour>>> = tourRepository.loadTours(refresh)

        toursLiveData.addSource(source) { result: Result<List<Tour>> ->
            toursLiveData.value = result

            // Stop listen changes
            toursLiveData.removeSource(source)
        }
    }

    fun downloadAllTours(context: Context, tourDownloadManager: DownloadLauncher) {
        Timber.d("Download all available tours: ${fetchAvailableTours().map { it.id }}")
        for (tour in fetchAvailableTours()) {
            tourDownloadManager.downloadTour(context, tour, false)
        }
    }

    private fun fetchAvailableTours(): List<Tour> {
        return tourRepository.getPurchasedTours(tourPurchaseManager)
    }
}
