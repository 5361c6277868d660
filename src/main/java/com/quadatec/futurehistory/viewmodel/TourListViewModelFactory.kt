/*
 * Creates TourListViewModel instances wired to the given repository and purchase manager.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository

class TourListViewModelFactory(
    private val tourRepository: TourRepository,
    private val tourPurchaseManager: TourPurchaseManager
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Every request yields a TourListViewModel regardless of modelClass, so callers must ask only
     * for that type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourListViewModel(
            tourRepository,
            tourPurchaseManager
        ) as T
    }
}
