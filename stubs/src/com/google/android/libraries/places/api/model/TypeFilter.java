// Stand-in for the Places SDK (not served): com.google.android.libraries.places.api.model.TypeFilter.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    /** Geocoding results rather than businesses: what android.location.Geocoder answers with. */
    GEOCODE
}
