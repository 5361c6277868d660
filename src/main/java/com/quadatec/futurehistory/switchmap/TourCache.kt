/*
 * Declares TourCache, an interface with no members, which EmptyTourCache implements.
 */
package com.quadatec.futurehistory.switchmap

interface TourCache {

}
