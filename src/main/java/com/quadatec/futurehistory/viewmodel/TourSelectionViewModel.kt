/*
 * Keeps the selected tour and the sight sort order as observable state, starting with no selection
 * and DISTANCE order, and forwards tour lookups to the repository. The setters write only when the
 * new value differs, so observers are not notified again when the same selection is repeated.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.data2.SightComparator.SortOrder

open class TourSelectionViewModel : ViewModel {
    private val tourRepository: TourRepository
    private val selectedTour: MutableLiveData<Tour> = MutableLiveData()
    private var orderBy: MutableLiveData<SortOrder> = MutableLiveData(SortOrder.DISTANCE)

    constructor(tourRepository: TourRepository) {
        this.tourRepository = tourRepository
    }

    fun clearSelectedTour() {
        if (selectedTour.value != null)
            selectedTour.value = null
    }

    fun getSelectedTour(): LiveData<Tour> {
        return selectedTour
    }

    /**
     * Yields -1 when no tour is selected, for example after clearSelectedTour.
     */
    fun getSelectedTourId(): Int {
        val tour = selectedTour.value
        return tour?.id ?: -1
    }

    fun getOrderBy(): LiveData<SortOrder> = orderBy

    fun getFirstTour(): Tour {
        return tourRepository.getDefaultTour()
    }

    fun getTourById(tourId: Int): Tour? {
        return tourRepository.getTourById(tourId)
    }

    fun selectTour(tour: Tour) {
        // The comparison uses Tour's equals, so an equal tour object counts as already selected.
        if (tour != this.selectedTour.value)
            this.selectedTour.value = tour
    }

    fun setOrderBy(orderBy: SortOrder) {
        if (orderBy != this.orderBy.value)
            this.orderBy.value = orderBy
    }
}
