/*
 * Assembles the view model factories and helpers used across the app from the application's
 * settings and sights manager. Each provider that needs a repository calls createTourRepository,
 * so every factory gets its own TourRepository instance, while all of them share the single
 * TourPurchaseManager object. The providers carry @JvmStatic, so Java callers can invoke them on
 * the object directly without going through INSTANCE.
 */
package com.quadatec.futurehistory.viewmodel

import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.mapping.SightListMapper
import com.quadatec.futurehistory.mapping.SightMapper
import com.quadatec.futurehistory.mapping.TourMapper
import com.quadatec.futurehistory.repository.TourFetcher
import com.quadatec.futurehistory.switchmap.EmptyTourCache
import com.quadatec.futurehistory.download.DownloadLauncher
import com.quadatec.futurehistory.download.TourLookup

object ViewModelDependencies {

    @JvmStatic
    fun provideTourListViewModelFactory(application: FutureHistoryApplication) =
        TourListViewModelFactory(
            createTourRepository(application),
            TourPurchaseManager
        )

    @JvmStatic
    fun provideTourSelectionViewModelFactory(application: FutureHistoryApplication) =
        TourSelectionViewModelFactory(createTourRepository(application))

    @JvmStatic
    fun provideSightsViewModelFactory(application: FutureHistoryApplication) =
        SightsViewModelFactory(application.sightsManager)

    /**
     * Builds a new mapper chain on each call, with a TourMapper wrapping a SightListMapper that
     * wraps a SightMapper.
     */
    @JvmStatic
    fun provideTourMapper(): TourMapper = TourMapper(SightListMapper(SightMapper()))

    @JvmStatic
    fun provideTourDownloadController(application: FutureHistoryApplication): TourLookup =
        TourLookup(
            createTourRepository(application)
        )

    @JvmStatic
    fun provideTourDownloadsViewModelFactory(application: FutureHistoryApplication) =
        TourDownloadsViewModelFactory(
            application.settings,
            createTourRepository(application),
            DownloadLauncher(),
            TourPurchaseManager
        )

    @JvmStatic
    fun provideTourViewModelFactory(application: FutureHistoryApplication) =
        TourViewModelFactory(
            createTourRepository(application),
            TourPurchaseManager
        )

    fun createTourRepository(application: FutureHistoryApplication): TourRepository =
        TourRepository.create(
            TourFetcher.getOrCreate(application.applicationContext),
            com.quadatec.futurehistory.switchmap.TourRepository(),
            EmptyTourCache(),
            provideTourMapper(),
            application.settings,
            application.sightsManager
        )
}
