/*
 * Builds TourDownloadsViewModel instances for the ViewModel provider from the four dependencies
 * given at construction, so the view model can take constructor arguments.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.data2.AppPreferences
import com.quadatec.futurehistory.download.DownloadLauncher

class TourDownloadsViewModelFactory(
    settings: AppPreferences,
    tourRepository: TourRepository,
    tourDownloadManager: DownloadLauncher,
    tourPurchaseManager: TourPurchaseManager,
) :
    ViewModelProvider.NewInstanceFactory() {
    /**
     * Each view model that create builds gets these same stored instances, not copies made per
     * call.
     */
    private val appSettings: AppPreferences
    private val tourRepository: TourRepository
    private val tourDownloadManager: DownloadLauncher
    private val tourPurchaseManager: TourPurchaseManager

    init {
        this.appSettings = settings
        this.tourRepository = tourRepository
        this.tourDownloadManager = tourDownloadManager
        this.tourPurchaseManager = tourPurchaseManager
    }

    /**
     * Ignores modelClass and always builds a TourDownloadsViewModel, so callers must request that
     * class because the cast to T is unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourDownloadsViewModel(
            appSettings,
            tourRepository,
            tourDownloadManager,
            tourPurchaseManager
        ) as T
    }
}
