/*
 * Builds a Tour from one JSON tour object. Plain fields are read with explicit defaults. The audio
 * transmit and receive code objects are turned into string-to-int maps with Gson. The nested
 * sights array goes to the injected list mapper. The numeric type, travel mode and category codes
 * are turned into values through their factories, and everything is then passed by position to the
 * Tour constructor.
 */
package com.quadatec.futurehistory.mapping

import com.quadatec.futurehistory.content.Sight
import com.quadatec.futurehistory.content.Tour
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import f.a.a.c_2
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a JSONObject (tour) to a Tour object.
 */
class TourMapper(
        private val sightListMapper: ListMapper<JSONArray?, List<Sight>>
    ) : Mapper<JSONObject, Tour> {

    override fun map(input: JSONObject): Tour {
        // A missing id gives -1 rather than 0, and the author id below does the same.
        val tourId: Int = input.optInt("id", -1)
        val tourTitle: String = input.optString("title", "")
        val tourDescription: String = input.optString("description", "")
        val tourAuthor: String = input.optString("userName", "")
        val tourAuthorId: Int = input.optInt("userId", -1)
        val tourMediaSize: Int = input.optInt("downloadSize", 0)
        val tourLength: Int = input.optInt("length", 0)
        val tourLanguage: String = input.optString("tourLanguage", "")
        val tourTypeCode = input.optInt("tourType", 0)
        var tourPurchaseId: String = input.optString("purchaseId", "")
        // A purchaseId that holds the literal text NULL, in any case, is treated as no purchase id
        // and becomes empty.
        if (tourPurchaseId.equals("NULL", ignoreCase = true))
            tourPurchaseId = ""
        val avatar: String = c_2.a(input, "userPictureUrl", "")
        val lastModified: Int = input.optInt("lastModified", 0)
        val lat = input.optDouble("startSightLat", 0.0)
        val lng = input.optDouble("startSightLng", 0.0)
        val tourImageThumbnail: String = input.optString("tourThumbnail", "")
        val tourLocation: String = input.optString("tourLocationName", "")
        val tourDuration: Int = input.optInt("tourDurationTime", 0)
        val tourTravelModeCode: Int = input.optInt("tourTravelMode", 0)
        val tourCategoryCode: Int = input.optInt("tourCategory", 0)
        // The TypeToken keeps the generic Map<String, Int> type for Gson, which a plain class
        // literal would lose through type erasure.
        val type = object : TypeToken<Map<String, Int>>() {}.type
        var tourTransmitCodeJson = input.optJSONObject("tourAudioTransmitCode")
        // When the object is missing, the safe call passes null to Gson, which returns null, so
        // the elvis operator falls back to an empty map.
        var tourTransmitCode: Map<String, Int> = Gson().fromJson<Map<String, Int>>(
            tourTransmitCodeJson?.toString(), type
        ) ?: emptyMap()
        // The same variable is reused to hold the receive-code object, so the transmit map must
        // already be built before this line.
        tourTransmitCodeJson = input.optJSONObject("tourAudioReceiveCode")
        val tourReceiveCode: Map<String, Int> = Gson().fromJson<Map<String, Int>>(
            tourTransmitCodeJson?.toString(), type
        ) ?: emptyMap()
        // This is null when the key is absent, and the list mapper then returns an empty list.
        val sightsJSONArray: JSONArray? = input.optJSONArray("sights")
        val sights = ArrayList<Sight>()
        sights.addAll(sightListMapper.map(sightsJSONArray))
        val tourType = Tour.TourType.Factory.fromOrdinal(tourTypeCode)
        val travelMode = Tour.TravelMode.Factory.fromOrdinal(tourTravelModeCode)
        val category = Tour.Category.Factory.fromOrdinal(tourCategoryCode)
        return Tour(
            tourId, tourTitle, tourDescription, tourAuthor, avatar, tourAuthorId,
            tourMediaSize, tourLength, tourLanguage,
            tourType,
            tourPurchaseId, lastModified,
            lat, lng,
            tourImageThumbnail,
            tourLocation,
            tourDuration,
            travelMode, category,
            tourTransmitCode, tourReceiveCode,
            sights
        )
    }
}
