/*
 * Keeps app-wide tour purchase state in a singleton: SKUs recorded by addPurchase, prices stored
 * by putPrice, and one Inventory. A tour counts as available if a partner provides it, it has no
 * SKU, or its SKU is purchased. A SKU counts as purchased if it is in the local list or the
 * Inventory reports it.
 */
package com.quadatec.futurehistory.data

import com.quadatec.futurehistory.billing.util.Inventory
import com.quadatec.futurehistory.billing.util.Purchase
import com.quadatec.futurehistory.content.Tour

object TourPurchaseManager {

    private var inventory: Inventory? = null
    val purchasedSkus = ArrayList<String>()
    private val skuPrices = HashMap<String, String>()


    private fun isFreeOrPurchased(tour: Tour): Boolean {
        return tour.sku.isNullOrEmpty() || isPurchased(tour)
    }

    fun setInventory(inventory : Inventory){
        // Only the first Inventory is kept; later calls leave it unchanged.
        if(this.inventory == null) this.inventory = inventory

    }

    fun putPrice (sku: String, price: String) {
        skuPrices[sku] = price
    }

    fun addPurchase (purchase: Purchase) {
        val sku = purchase.sku
        // A SKU that is already known, locally or through the Inventory, is not added again.
        if (isSkuPurchased(sku).not()) {
            purchasedSkus.add(purchase.sku)
        }
    }

    fun isAvailable(tour: Tour): Boolean {
        return tour.tourType == Tour.TourType.PROVIDED_BY_PARTNER || isFreeOrPurchased(tour)
    }

    fun getPrice(tour: Tour): String? {
       return skuPrices[tour.sku]
    }

    fun isPurchased(tour: Tour): Boolean {
        return isSkuPurchased(tour.sku)
    }

    fun isSkuPurchased(sku: String): Boolean {
        // An empty SKU never counts as purchased, even if it was added to the list.
        if (sku.isEmpty()) return false
        return purchasedSkus.contains(sku) || (inventory?.hasPurchase(sku) ?: false)
    }

}
