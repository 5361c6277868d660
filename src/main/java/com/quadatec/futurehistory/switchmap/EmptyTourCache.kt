/*
 * Implements TourCache, holding a private two-level integer-keyed map of tour lists.
 */
package com.quadatec.futurehistory.switchmap

import com.quadatec.futurehistory.content.Tour
import java.util.HashMap

class EmptyTourCache : TourCache {

    private val mToursByLatGroup:HashMap<Int,HashMap<Int,List<Tour>>> = HashMap()

}
