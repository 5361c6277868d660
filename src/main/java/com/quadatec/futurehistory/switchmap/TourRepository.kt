/*
 * Keeps tours in memory keyed by id and answers queries by filtering a snapshot. Every list query
 * except getToursByIds starts from getAllTours, which copies the stored values and sorts them by
 * id, so results come out in ascending id order. The checks are held in function fields (partner,
 * bounds, language, download), which the private filter helpers combine. A tour is seen by queries
 * only after addTour stores it.
 */
package com.quadatec.futurehistory.switchmap

import android.content.Context
import com.quadatec.futurehistory.content.Tour
import com.google.android.gms.maps.model.LatLngBounds

class TourRepository : TourStore {

    /**
     * Keyed by tour id, so addTour overwrites on a duplicate id and each id holds at most one
     * tour.
     */
    private val tours: HashMap<Int, Tour> = HashMap()

    /**
     * These fields reference the private checks below; the bounds queries negate
     * cacheRequestFilter, so partner tours never appear in either bounds result.
     */
    private var cacheRequestFilter: (tour: Tour) -> Boolean = ::isProvidedByPartner
    private var cacheFilterByBounds: (tour: Tour, bounds: LatLngBounds) -> Boolean = ::isWithinBounds
    private var cacheFilterByLanguage: (tour: Tour, language: String?) -> Boolean = ::isLanguageMatch
    private var cacheFilterByContext: (tour: Tour, context: Context) -> Boolean = ::isDownloaded

    private fun isProvidedByPartner(tour: Tour): Boolean {
        return tour.isProvidedByPartner()
    }

    // A missing language matches every tour
    private fun isLanguageMatch(tour: Tour, language: String?): Boolean = if (language != null) language == tour.language else true

    /**
     * Only a progress of exactly 1.0f counts, so a partial value such as 0.99f is excluded.
     */
    private fun isDownloaded(tour: Tour, context: Context): Boolean = tour.getDownloadProgress(context) == 1.0f

    private fun isWithinBounds(tour: Tour, bounds: LatLngBounds) = tour.isWithin(bounds)

    private fun filterByContextAndLangauge(context: Context, language: String?) =
        getAllTours().filter { cacheFilterByLanguage(it, language) && cacheFilterByContext(it, context) }

    private fun filterByLanguage(language: String?) =
        getAllTours().filter { cacheFilterByLanguage(it, language) }

    private fun filterMatchingBoundsInvertedByLanguage(bounds: LatLngBounds, language: String?) =
        getAllTours().filter { !cacheRequestFilter(it) && !cacheFilterByBounds(it,bounds) && cacheFilterByLanguage(it, language) }

    private fun filterByCategory(category: Tour.Category) =
        getAllTours().filter { it.category == category }

    /**
     * Mirrors the inverted filter but keeps tours inside bounds; together the two split a
     * language's non-partner tours into inside and outside sets.
     */
    private fun filterMatchingBoundsByLanguage(bounds: LatLngBounds, language: String?) =
        getAllTours().filter { !cacheRequestFilter(it) && cacheFilterByBounds(it, bounds) && cacheFilterByLanguage(it, language) }


    override fun getToursOutOfBounds(bounds: LatLngBounds, language: String?): List<Tour> {
        return filterMatchingBoundsInvertedByLanguage(bounds,language)
    }


    override fun getDownloadedTours(context: Context, language: String?): List<Tour> {
        return filterByContextAndLangauge(context, language)
    }

    /**
     * Output order is commercial, with guide, broadcast, then free. Id order holds within each
     * group, and other types are dropped.
     */
    override fun getToursSortedByType(): List<Tour> {
        val sorted: MutableList<Tour> = ArrayList()
        val commercials: MutableList<Tour> = ArrayList()
        val withGuide: MutableList<Tour> = ArrayList()
        val liveStreamed: MutableList<Tour> = ArrayList()
        val diys: MutableList<Tour> = ArrayList()
        // The input is id-sorted, so each bucket stays in id order; e.g. ids 1 free, 2 with guide,
        // 3 commercial, 4 commercial come out as 3, 4, 2, 1.
        for (tour in getAllTours()) {
            when (tour.tourType) {
                Tour.TourType.SELF_GUIDED_COMMERCIAL -> commercials.add(tour)
                Tour.TourType.WITH_GUIDE -> withGuide.add(tour)
                Tour.TourType.WITH_GUIDE_AND_BROADCAST -> liveStreamed.add(tour)
                Tour.TourType.SELF_GUIDED_FREE -> diys.add(tour)
                else -> {}
            }
        }
        sorted.addAll(commercials)
        sorted.addAll(withGuide)
        sorted.addAll(liveStreamed)
        sorted.addAll(diys)
        return sorted
    }

    /**
     * The language is non-null here, so only tours with an equal language match.
     */
    override fun getToursByLanguage(language: String): List<Tour> {
        return filterByLanguage(language)
    }

    override fun getToursWithinBounds(bounds: LatLngBounds, language: String?): List<Tour> {
        return filterMatchingBoundsByLanguage(bounds, language)
    }

    override fun getToursByCategory(category: Tour.Category): List<Tour> {
        return filterByCategory(category)
    }

    override fun getAllTours(): List<Tour> {
        // Sorts by id on every call because HashMap iteration order is unspecified.
        return tours.values.sortedWith(TourIdComparator())
    }

    override fun getToursByIds(ids: List<Int>): List<Tour> {
        // Keeps the order of ids, skips unknown ids and repeats a tour for a repeated id; e.g. [5,
        // 9, 5] with no tour 9 gives tours 5, 5.
        return ids.mapNotNull { getTourById(it) }
    }

    override fun addTour(tour: Tour) {
        tours[tour.id] = tour
    }

    override fun getToursGroupedByKey(): Map<String, List<Tour>> {
        // Each language's list keeps the id order from getAllTours.
        return getAllTours().groupBy { e-> e.language }
    }

    override fun getTourBySku(sku: String): Tour? {
        // Scans the unsorted map values, so when several tours share a sku the one returned
        // depends on HashMap iteration order; null when none matches.
        return tours.values.firstOrNull { it.sku == sku }
    }

    override fun getTourById(id: Int): Tour? {
        return tours[id]
    }

    private class TourIdComparator : Comparator<Tour> {
        override fun compare(o1: Tour?, o2: Tour?): Int {
            // Orders ascending by id; the !! makes a null argument throw NullPointerException.
            return compareValues(o1!!.id, o2!!.id)
        }
    }

}
