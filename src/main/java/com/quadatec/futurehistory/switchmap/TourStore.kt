/*
 * Declares the tour store API that TourRepository implements: adding tours and looking them up by
 * id, sku, bounds, category, language, type order, download state or language grouping.
 */
package com.quadatec.futurehistory.switchmap

import android.content.Context
import com.quadatec.futurehistory.content.Tour
import com.google.android.gms.maps.model.LatLngBounds

interface TourStore {
    fun addTour(tour: Tour)
    fun getAllTours(): List<Tour>
    fun getTourBySku(sku: String): Tour?
    fun getTourById(id: Int): Tour?
    fun getToursByIds(ids: List<Int>): List<Tour>
    /**
     * Language defaults to null, which in TourRepository matches every language.
     */
    fun getToursWithinBounds(bounds: LatLngBounds, language: String? = null): List<Tour>
    fun getToursByCategory(category: Tour.Category): List<Tour>
    fun getToursByLanguage(language: String): List<Tour>
    fun getToursSortedByType(): List<Tour>
    fun getDownloadedTours(context: Context, language: String? = null): List<Tour>
    fun getToursGroupedByKey(): Map<String, List<Tour>>
    fun getToursOutOfBounds(bounds: LatLngBounds, language: String? = null): List<Tour>
}
