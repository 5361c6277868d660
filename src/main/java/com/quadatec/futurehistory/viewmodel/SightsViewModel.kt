/*
 * Keeps the currently shown sight list and a collapsed flag across configuration changes, and asks
 * the sights manager for the cluster containing a given sight.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.data2.SightsManager
import com.quadatec.futurehistory.content.Sight

class SightsViewModel(private val sightsManager: SightsManager) : ViewModel() {
    private var sights: List<Sight> = ArrayList()
    @get:JvmName("isCollapsed") var isCollapsed = false

    fun setSights(sights: List<Sight>) {
        this.sights = sights
    }

    /**
     * Returns the points of the cluster the manager assigns to this sight.
     */
    fun getSightsInGroup(sight: Sight): ArrayList<Sight> {
        return sightsManager.clusterOf(sight).points
    }

    fun getSights(): List<Sight> {
        return sights
    }
}
