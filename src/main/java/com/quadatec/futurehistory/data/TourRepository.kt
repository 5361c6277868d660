/*
 * Loads tours from the server or from a cached JSON response and stores each parsed tour and its
 * sights in the TourStore and SightsManager. All queries are answered from that store. Network
 * results arrive as LiveData holding a Result: Success with the parsed tours, Error with a
 * message, or Failure carrying whatever the cache yields. A successful fetch also saves the raw
 * JSON under the tours URL, where loadCachedTours later reparses it. One shared instance comes
 * from create.
 */
package com.quadatec.futurehistory.data

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quadatec.futurehistory.mapping.TourMapper
import com.quadatec.futurehistory.repository.Result
import com.quadatec.futurehistory.repository.TourFetcher
import com.quadatec.futurehistory.switchmap.TourCache
import com.quadatec.futurehistory.switchmap.TourStore
import com.quadatec.futurehistory.data2.AppPreferences
import com.quadatec.futurehistory.data2.SightsManager
import com.quadatec.futurehistory.data2.TourUrls
import com.quadatec.futurehistory.content.Tour
import com.google.android.gms.maps.model.LatLngBounds
import org.json.JSONArray

class TourRepository private constructor(
    private val apiService: TourFetcher,
    private val tourDao: TourStore,
    tourCache: TourCache,
    private val tourDataMapper: TourMapper,
    private val appSettings: AppPreferences,
    private val sightsManager: SightsManager
) {

    /**
     * Accepts the saved response whatever its age, because Long.MAX_VALUE is passed as the
     * freshness limit. It reparses and restores that response, then returns every tour in the
     * store, not only the parsed ones. When nothing is cached or the text is blank, it returns an
     * empty list.
     */
    private fun loadCachedTours(): List<Tour> {
        var tours: List<Tour> = ArrayList()
        val urlStr = TourUrls.buildToursUrl(true)
        val cachedJsonArrayStr = appSettings.getCachedContentIfFresh(urlStr, Long.MAX_VALUE)
        if (cachedJsonArrayStr != null && !cachedJsonArrayStr.isBlank()) {
            val jsonArray = JSONArray(cachedJsonArrayStr)
            val parsedTours = parseTours(jsonArray)
            cacheTours(parsedTours)
            tours = tourDao.getAllTours()
        }
        return tours
    }

    private fun cacheTours(tours: List<Tour>) {
        for (tour in tours) {
            storeTour(tour)
        }
    }


    /**
     * Each slot is read with optJSONObject, so an entry that is not an object reaches the mapper
     * as null.
     */
    private fun parseTours(jsonArray: JSONArray): List<Tour> {
        val tours = ArrayList<Tour>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(i)
            val tour = tourDataMapper.map(jsonObject)
            tours.add(tour)
        }
        return tours
    }

    private  fun findTourByLanguage(language: String?): Tour? {
        // A null language falls back to the saved app language; the first match is returned, or
        // null when there is none.
        val localizations = tourDao.getToursByLanguage(language?: appSettings.language)
        return if (localizations.isNotEmpty()) localizations[0] else null
    }

    private fun hasSingleToursPerKey(): Boolean {
        // Returns false at the first key holding two or more localized tours, otherwise true.
        val groupedTours = tourDao.getToursGroupedByKey()
        groupedTours.forEach { (_, localizedTours) ->
            if (localizedTours.count() > 1) {
                return false
            }
        }

        return true
    }

    private fun fetchToursFromServer(): LiveData<Result<List<Tour>>> {
        val toursData = MutableLiveData<Result<List<Tour>>>()
        val resultCallback = object : TourFetcher.ToursCallback {
            override fun onError(message: String) {
                // The value is set with setValue, which LiveData requires on the main thread, so
                // the fetcher's callbacks must arrive there.
                toursData.value = Result.Error(message)
            }

            override fun onComplete(url: String) {
                // The Failure still carries whatever loadCachedTours returns, which may be an
                // empty list.
                toursData.value =
                    Result.Failure("Network error: failed loading tours from server.", loadCachedTours())
            }

            override fun onSuccess(response: JSONArray) {
                // The store is filled before Success is posted, so observers that query the
                // repository already see the new tours. The raw response is saved afterwards for
                // later cache loads.
                val newTours = parseTours(response)
                cacheTours(newTours)
                toursData.value = Result.Success(newTours)

                val urlStr = TourUrls.buildToursUrl(true)
                appSettings.cacheContent(urlStr, response.toString())
            }
        }
        apiService.fetchTours(resultCallback)
        return toursData
    }

    /** Will also update the sights within the tour. */
    fun storeTour(tour: Tour) {
        // A distance is computed before storing only when a location helper is present.
        sightsManager.locationHelper?.let {
            it.computeDistance(tour)
        }

        tourDao.addTour(tour)
        tour.sights.forEach {
            sightsManager.storeSight(it)
        }
    }

    fun getDefaultTour(language: String? = null): Tour {
        // Falls back to the first of all tours, which throws IndexOutOfBoundsException when the
        // store is empty.
        return findTourByLanguage(language)?: getAllTours()[0]
    }


    fun getTourById(id: Int): Tour? {
        return tourDao.getTourById(id)
    }


    fun getTourBySku(sku : String): Tour? {
        return tourDao.getTourBySku(sku)
    }

    fun getAllTours(): List<Tour> {
        return tourDao.getAllTours()
    }

    fun getToursByIds(tourIds: List<Int>): List<Tour> {
        return tourDao.getToursByIds(tourIds)
    }

    fun getToursByCategory(tourCategory: Tour.Category): List<Tour> {
        return tourDao.getToursByCategory(tourCategory)
    }

    fun getToursForContext(context: Context): List<Tour> {
        return tourDao.getDownloadedTours(context)
    }


    fun getPurchasedTours(tourPurchaseManager: TourPurchaseManager): List<Tour> {
        // Each tour decides its own access through the given purchase manager.
        return  getAllTours().filter { it.isAccessible(tourPurchaseManager) }
    }

    fun getFeaturedTours(): List<Tour> {
        return tourDao.getToursSortedByType()
    }

    fun getToursOutOfBounds(bounds: LatLngBounds): List<Tour> {
        return tourDao.getToursOutOfBounds(bounds)
    }

    fun getToursNearBounds(bounds: LatLngBounds): List<Tour> {
        return tourDao.getToursWithinBounds(bounds)
    }

    fun hasValidTours(): Boolean {
        val tours = getAllTours()
        // A single tour is always valid; e.g. two tours under one key are not, while two tours
        // under different keys are.
        return when {
            tours.isNullOrEmpty() -> false
            tours.count() == 1 -> true
            else -> hasSingleToursPerKey()
        }
    }

    fun loadTours(fromServer: Boolean = false): LiveData<Result<List<Tour>>> {
        // Force an update from the server
        if (fromServer) {
            // With fromServer set, the cache is skipped entirely and the result comes only through
            // the callbacks.
            return fetchToursFromServer()
        }

        // Uses the locally cached tours or, if there are none, loads them from the server
        val tours = loadCachedTours()
        if (tours.isEmpty()) {
            // The network is contacted only when the cache produced no tours.
            return fetchToursFromServer()
        }

        val toursData = MutableLiveData<Result<List<Tour>>>()
        // The cached path sets the value immediately, so observers get it as soon as they
        // subscribe.
        toursData.value = Result.Success(tours)
        return toursData
    }

    companion object {
        @Volatile
        private var instance: TourRepository? = null

        fun create(
            tourApiService: TourFetcher,
            tourDao: TourStore,
            tourCache: TourCache,
            tourDataMapper: TourMapper,
            appSettings: AppPreferences,
            sightsManager: SightsManager
        ): TourRepository {
            // Double-checked locking with the volatile field creates at most one instance; later
            // calls return it and ignore their arguments.
            return instance ?: synchronized(this) {
                instance ?: TourRepository(
                    tourApiService,
                    tourDao,
                    tourCache,
                    tourDataMapper,
                    appSettings,
                    sightsManager
                ).also {
                    instance = it
                }
            }
        }
    }
}
