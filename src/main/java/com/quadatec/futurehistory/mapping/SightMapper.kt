/*
 * Builds one Sight from a single JSON sight object. Each field is read with org.json's lenient opt
 * accessors or the support helpers, and the values are then passed by position to the Sight
 * constructor. A missing key falls back to a default such as 0, NaN, false or an empty string
 * instead of throwing.
 */
package com.quadatec.futurehistory.mapping

import com.quadatec.futurehistory.content.ImageVO
import com.quadatec.futurehistory.content.Sight
import com.quadatec.futurehistory.support.getIntList
import com.quadatec.futurehistory.support.getLocalizedStrings
import com.quadatec.futurehistory.support.getOptionalString
import com.quadatec.futurehistory.support.getStringList
import org.json.JSONObject
import java.util.Locale

class SightMapper : Mapper<JSONObject, Sight> {
    override fun map(input: JSONObject): Sight {
        val id = input.optInt("id")
        // Lowercased with a fixed English locale so the result does not depend on the device
        // locale, for example the Turkish dotted and dotless i; a missing key gives an empty
        // string.
        val sourceLanguage = input.optString("sourceLanguage", "").lowercase(Locale.ENGLISH)
        // Read first because the localized lookups for title, teaser, text and the audio and video
        // URLs below all take this list.
        val localizations = getStringList(input, "localizations")
        val displayTitles = getLocalizedStrings(input, localizations, "title")
        val teasers = getLocalizedStrings(input, localizations, "teaser")
        val texts = getLocalizedStrings(input, localizations, "text")
        val audioURLs = getLocalizedStrings(input, localizations, "audioURL")
        val videoURLs = getLocalizedStrings(input, localizations, "videoURL")
        val videoArmode = input.optBoolean("videoAR", false)
        val videoArDescription = getOptionalString(input, "videoARdescription")
        // optDouble gives NaN when the key is missing or not numeric, so the coordinates, view
        // direction and angle can be NaN.
        val lat = input.optDouble("lat")
        val lng = input.optDouble("lng")
        val viewDirection = input.optDouble("viewDirection")
        val angle = input.optDouble("angle")
        // True only when aspectRatio is the word landscape, in any case; a missing key or any
        // other value gives false.
        val landscape = input.optString("aspectRatio").equals("landscape", ignoreCase = true)
        // Defaults to true, so the year is shown unless the key explicitly holds false.
        val showYear = input.optBoolean("showYear", true)
        val mainImage = ImageVO.Factory.fromJson(input.optJSONObject("imageMain"))
        val overlayImage = ImageVO.Factory.fromJson(input.optJSONObject("imageOverlay"))
        val thumbnailUrl = getOptionalString(input, "imageThumbnailURL")
        val userId = input.optInt("userId")
        val userName = input.optString("userName")
        val purchaseIds = getStringList(input, "purchaseId")
        val categories = getIntList(input, "categories")
        val tags = getIntList(input, "tags")
        val created = input.optInt("created")
        val changed = input.optInt("changed")
        // The arguments are passed by position, so their order must match the parameter order of
        // the Sight constructor.
        return Sight(
            id, sourceLanguage, localizations, displayTitles, teasers, texts,
            audioURLs, videoURLs,
            videoArmode, videoArDescription,
            lat, lng, viewDirection, angle,
            landscape, showYear,
            mainImage, overlayImage,
            thumbnailUrl,
            userId, userName,
            purchaseIds, categories, tags,
            created, changed
        )
    }
}
