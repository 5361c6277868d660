/*
 * Gives screens tours and purchase data, mostly by passing calls through to TourRepository and
 * TourPurchaseManager. loadTours is the one stateful path: it posts Empty and subscribes once to
 * the repository's LiveData. On the first value it rebuilds the bounded, map and all-tours lists,
 * then republishes the result through toursLiveData. The list getters therefore reflect the last
 * completed loadTours and the bounds given to that call. Price, inventory and purchase calls go
 * straight to the purchase manager, which keeps any such state.
 */
package com.quadatec.futurehistory.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.billing.util.Inventory
import com.quadatec.futurehistory.billing.util.Purchase
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.data.TourRepository
import com.quadatec.futurehistory.repository.Result
import com.quadatec.futurehistory.content.Tour
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Both dependencies come through the constructor, which TourViewModelFactory supplies, so the view
 * model never builds a repository of its own.
 */
class TourViewModel(tourRepository: TourRepository, tourPurchaseManager: TourPurchaseManager) :
    ViewModel() {
    private val tourRepository: TourRepository
    private val tourPurchaseManager: TourPurchaseManager
    /**
     * These lists are filled only in the loadTours observer, so they stay empty until the source
     * first emits. The getters return these same mutable lists, not copies.
     */
    private val boundedTours: MutableList<Tour> = ArrayList()
    private val mapTours: MutableList<Tour> = ArrayList()
    private val allTours: MutableList<Tour> = ArrayList()
    /**
     * Holds only values that loadTours assigns. Between loads no source is attached, so it keeps
     * the last result until the next call.
     */
    private val toursLiveData: MediatorLiveData<Result<List<Tour>>> = MediatorLiveData()

    init {
        this.tourRepository = tourRepository
        this.tourPurchaseManager = tourPurchaseManager
    }

    private fun refreshAllTours() {
        allTours.clear()
        // Fills the list with the featured tours, not every tour, despite the list's name;
        // getAllTours returns this list.
        allTours.addAll(tourRepository.getFeaturedTours())
    }

    /**
     * Null bounds fall back to every tour. This differs from refreshBoundedTours, which adds
     * nothing for null bounds.
     */
    private fun refreshMapTours(bounds: LatLngBounds?) {
        // Clearing first means an empty repository answer leaves an empty list, not the previous
        // tours.
        mapTours.clear()
        mapTours.addAll(
            if (bounds != null) tourRepository.getToursOutOfBounds(
                (bounds)
            ) else tourRepository.getAllTours()
        )
    }

    private fun refreshBoundedTours(bounds: LatLngBounds?) {
        val locationTours: Iterable<Tour> =
            if (bounds != null) tourRepository.getToursNearBounds(bounds) else ArrayList()
        boundedTours.clear()
        boundedTours.addAll(locationTours)
    }

    /**
     * Adds an in-app purchase to the purchase manager.
     */
    fun recordPurchase(purchase: Purchase) {
        tourPurchaseManager.addPurchase(purchase)
    }

    /**
     * Adds a purchase SKU and formatted price to the manager.
     */
    fun setSkuPrice(sku: String, price: String) {
        tourPurchaseManager.putPrice(sku, price)
    }

    /**
     * @return a Tour instance of the default Tour.
     */
    val defaultTour: Tour
        get() = tourRepository.getDefaultTour()

    /**
     * @return a Tour instance with the [tourId] or `null`.
     *
     * @param tourId - Numeric value of the tour identifier to be retrieved.
     */
    fun getTourById(tourId: Int): Tour? {
        return tourRepository.getTourById(tourId)
    }

    /**
     * @return a Tour instance with the [sku] or `null`.
     *
     * @param sku - SKU value of the tour identifier to be retrieved.
     */
    fun getTourBySku(sku: String): Tour? {
        return tourRepository.getTourBySku(sku)
    }

    /**
     * @return a String representation of the price for the [tour], or an empty string if there is none.
     *
     * @param tour - a Tour model with SKU identifier.
     */
    fun getPrice(tour: Tour): String {
        // A missing price becomes the empty string, so callers never receive null.
        return tourPurchaseManager.getPrice(tour) ?: ""
    }

    /**
     * Returns the non-empty SKUs of the currently loaded tours.
     */
    fun getTourSkus(): List<String> {
        // For loaded SKUs "a", "" and "b" the result is ["a", "b"]; a SKU that appears twice is
        // added twice.
        val tourSkus: MutableList<String> = ArrayList()
        // This reads whatever value the LiveData from loadTours() currently holds. With no value
        // yet, or a result without data, the returned list is empty.
        val locationTours = tourRepository.loadTours().getValue()?.value
        if (locationTours != null) {
            for (locationTour in locationTours) {
                // Tours with an empty SKU are left out.
                if (locationTour.sku.length > 0) {
                    tourSkus.add(locationTour.sku)
                }
            }
        }
        return tourSkus
    }

    /**
     * Gets tours by the set of IDs.
     */
    fun getToursByIds(tourIds: List<Int>): List<Tour> {
        return tourRepository.getToursByIds(tourIds)
    }

    /**
     * Gets a list of tours by category.
     *
     * @param tourCategory - Tour category
     * @return List of matching tours
     */
    fun getToursByCategory(tourCategory: Tour.Category): List<Tour> {
        return tourRepository.getToursByCategory(tourCategory)
    }

    /**
     * Gets a list of tours for the given context.
     *
     * @param context - Current context
     * @return a list of tours for the context
     */
    fun getLocalTours(context: Context): List<Tour> {
        return tourRepository.getToursForContext(context)
    }

    /**
     * @return List of tours collected by [loadTours].
     */
    fun getAllTours(): List<Tour> {
        // Callers get the backing list itself. A later load clears and refills it in place, so a
        // reference a screen holds changes under it.
        return allTours
    }

    /**
     * @return List of tours outside the Google Maps bounds (the tours not near them), or all tours
     * when no bounds were given.
     */
    fun getMapTours(): List<Tour> {
        return mapTours
    }

    /**
     * @return List of tours near the given bounds; empty when no bounds were given.
     */
    fun getBoundedTours(): List<Tour> {
        return boundedTours
    }

    /**
     * Verifies the current available tours.
     */
    val isStoreReady: Boolean
        get() = tourRepository.hasValidTours()

    /**
     * Loads the tours from the repository, refreshes the bounded, map and all tour lists and posts
     * the result to [getToursLiveData].
     *
     * @param bounds         - Google Maps LatLngBounds. If `null`, no bounded tours are added and
     * the map tours fall back to all tours.
     */
    fun loadTours(bounds: LatLngBounds?) {
        // Empty is posted first so observers see the reload begin before the repository answers.
        toursLiveData.value = Result.Empty()
        // The observer runs only while toursLiveData has an active observer, because
        // MediatorLiveData listens to its sources only while it is observed.
        val source = tourRepository.loadTours()
        // The lists are refreshed before the result is assigned, so observers reacting to the new
        // value already find them updated.
        toursLiveData.addSource(source) { resource: Result<List<Tour>> ->
            refreshBoundedTours(bounds)
            // No refresh reads another's list, so their order among themselves doesn't matter; all
            // three must finish before the value is assigned.
            refreshMapTours(bounds)
            refreshAllTours()
            toursLiveData.value = resource
            // The source is detached after its first emission, so each loadTours call handles one
            // result and ignores later emissions from that source.
            toursLiveData.removeSource(source)
        }
    }

    /**
     * @return LiveData with the result of the last [loadTours] call.
     */
    fun getToursLiveData(): LiveData<Result<List<Tour>>> {
        // Exposed as read-only LiveData, so only this class can assign values.
        return toursLiveData
    }

    /**
     * Call to signal to the purchase manager that the inventory data is available.
     *
     * @param inventory - An [Inventory] instance with SKU details and applicable purchases.
     */
    fun updateInventory(inventory: Inventory) {
        // The view model keeps no copy of the inventory, so later price and purchase reads go to
        // the manager.
        tourPurchaseManager.setInventory(inventory)
    }
}
