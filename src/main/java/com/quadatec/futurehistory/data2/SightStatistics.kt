package com.quadatec.futurehistory.data2

import com.quadatec.futurehistory.content.Sight

/**
 * Provides statistics based on the sights data.
 */
object SightStatistics {
    /**
     * Returns the latest year present in the data.
     */
    fun latestYear(sights: List<Sight>): Int = sights.maxOfOrNull { it.year } ?: 2020

    /**
     * Returns the earliest year present in the data.
     */
    fun earliestYear(sights: List<Sight>): Int = sights.minOfOrNull { it.year } ?: 0

    /**
     * Returns the number of sights which contain overlay images.
     */
    fun countWithOverlayImage(sights: List<Sight>): Int = sights.count { it.hasOverlayImage() }
}
