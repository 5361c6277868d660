/*
 * Creates TourSelectionViewModel instances around a single repository.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quadatec.futurehistory.data.TourRepository

class TourSelectionViewModelFactory(
    private val tourRepository: TourRepository
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored, and the cast succeeds only for TourSelectionViewModel requests.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TourSelectionViewModel(tourRepository) as T
    }
}
