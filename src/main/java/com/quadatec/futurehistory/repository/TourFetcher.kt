/*
 * Fetches the tour list as a JSON array through the inherited requestJsonArray and maps
 * ApiClient's callbacks onto the three-way ToursCallback. fetchTours builds the URL with
 * TourUrls.buildToursUrl, wraps the caller's callback and that URL in an adapter, and passes both
 * on; getOrCreate keeps one shared instance in the companion.
 */
package com.quadatec.futurehistory.repository

import android.content.Context
import com.quadatec.futurehistory.data2.ApiClient
import com.quadatec.futurehistory.data2.TourUrls
import org.json.JSONArray

class TourFetcher(context: Context) : ApiClient(context) {
    interface ToursCallback {
        fun onSuccess(tours: JSONArray)
        fun onError(throwable: String)
        fun onComplete(url: String)
    }

    fun fetchTours(callback: ToursCallback) {
        val url = TourUrls.buildToursUrl(true)
        // Each call builds its own adapter, so overlapping fetches keep separate callbacks.
        requestJsonArray(url, createCallback(callback, url))
    }

    private fun createCallback(callback: ToursCallback, url: String): JsonArrayCallback =
        FetchCallbackAdapter(callback, url)

    /**
     * The adapter holds the URL only so that a no-connection outcome can report which address was
     * tried.
     */
    private class FetchCallbackAdapter(
        private val callback: ToursCallback,
        private val url: String
    ) : JsonArrayCallback {

        override fun onResponse(response: JSONArray) {
            callback.onSuccess(response)
        }

        override fun onError(errorMessage: String) {
            callback.onError(errorMessage)
        }

        // A missing connection is reported as onComplete with the URL, not as onError.
        override fun onNoConnection() {
            callback.onComplete(url)
        }
    }

    companion object {
        @Volatile private var instance: TourFetcher? = null

        /**
         * The volatile read skips the lock once set; the second check inside stops two threads
         * from each creating an instance.
         */
        fun getOrCreate(context: Context): TourFetcher {
            return instance ?: synchronized(this) {
                // Later calls ignore their context; the first caller's is kept.
                instance ?: TourFetcher(context).also { instance = it }
            }
        }
    }
}
