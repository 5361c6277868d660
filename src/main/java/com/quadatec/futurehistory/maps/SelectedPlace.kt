/*
 * Holds a place's display name and coordinates, which only the class itself can change.
 */
package com.quadatec.futurehistory.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

class SelectedPlace(
    _name: String,
    _latLng: LatLng,
) {
    var name: String = _name
        private set

    var latLng: LatLng = _latLng
        private set

    /**
     * Building from a Place throws NullPointerException if its name or latLng is null.
     */
    constructor(place: Place) : this(place.name!!, place.latLng!!) {
        setValues(place.name!!, place.latLng!!)
    }

    private fun setValues(placeName: String, latLng: LatLng) {
        this.name = placeName
        this.latLng = latLng
    }
}
