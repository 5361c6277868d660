/*
 * ViewModelProvider calls create only when it has no TourViewModel stored for the owner. Every
 * view model this factory builds shares the same repository and purchase manager instances. create
 * builds a TourViewModel whatever class modelClass names.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository

/**
 * NewInstanceFactory alone cannot supply constructor arguments, so this factory passes the
 * repository and purchase manager to each TourViewModel it creates.
 */
class TourViewModelFactory(
    tourRepository: TourRepository,
    tourPurchaseManager: TourPurchaseManager,
) : ViewModelProvider.NewInstanceFactory() {
    private val tourRepository: TourRepository
    private val tourPurchaseManager: TourPurchaseManager

    init {
        this.tourRepository = tourRepository
        this.tourPurchaseManager = tourPurchaseManager
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourViewModel(tourRepository, tourPurchaseManager) as T
    }
}
