// Stand-in for the Places SDK (not served): com.google.android.libraries.places.api.net.PlacesClient.
// The app only creates one (Places.createClient) and calls nothing on it.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
