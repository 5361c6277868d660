/*
 * Resolves a tour id through the shared TourRepository, giving null when the store has no tour
 * with that id.
 */
package com.quadatec.futurehistory.download

import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.content.Tour

class TourLookup(private val tourRepository: TourRepository) {
    fun getTour(id: Int): Tour? {
        return tourRepository.getTourById(id)
    }
}
