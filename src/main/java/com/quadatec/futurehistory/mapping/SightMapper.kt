package com.quadatec.futurehistory.mapping

import com.quadatec.futurehistory.content.ImageVO
import com.quadatec.futurehistory.content.Sight
import com.quadatec.futurehistory.support.JsonUtils
import org.json.JSONObject
import java.util.Locale

/**
 * Builds one Sight; missing fields fall back to defaults instead of throwing.
 */
class SightMapper : Mapper<JSONObject, Sight> {
    override fun map(input: JSONObject): Sight {
        val id = input.optInt("id")
        // The English locale keeps lowercasing independent of the device locale, e.g. a Turkish
        // dotted i.
        val sourceLanguage = input.optString("sourceLanguage", "").lowercase(Locale.ENGLISH)
        val localizations = JsonUtils.getStringList(input, "localizations")
        // Localized fields are looked up only for the languages listed under localizations, so
        // that list is read first.
        val displayTitles = JsonUtils.getLocalizedStrings(input, localizations, "title")
        val teasers = JsonUtils.getLocalizedStrings(input, localizations, "teaser")
        val texts = JsonUtils.getLocalizedStrings(input, localizations, "text")
        val audioURLs = JsonUtils.getLocalizedStrings(input, localizations, "audioURL")
        val videoURLs = JsonUtils.getLocalizedStrings(input, localizations, "videoURL")
        val videoArmode = input.optBoolean("videoAR", false)
        val videoArDescription = JsonUtils.getOptionalString(input, "videoARdescription")
        // Without a fallback, optDouble yields NaN when the key is missing or not numeric.
        val lat = input.optDouble("lat")
        val lng = input.optDouble("lng")
        val viewDirection = input.optDouble("viewDirection")
        val angle = input.optDouble("angle")
        // Any other value, including a missing one, means not landscape.
        val landscape = input.optString("aspectRatio").equals("landscape", ignoreCase = true)
        // The year is shown unless the key is present and false.
        val showYear = input.optBoolean("showYear", true)
        val mainImage = ImageVO.factory.fromJson(input.optJSONObject("imageMain"))
        val overlayImage = ImageVO.factory.fromJson(input.optJSONObject("imageOverlay"))
        val thumbnailUrl = JsonUtils.getOptionalString(input, "imageThumbnailURL")
        // Without a fallback, optInt yields 0 for a missing or non-numeric value.
        val userId = input.optInt("userId")
        val userName = input.optString("userName")
        val purchaseIds = JsonUtils.getStringList(input, "purchaseId")
        val categories = JsonUtils.getIntList(input, "categories")
        val tags = JsonUtils.getIntList(input, "tags")
        val created = input.optInt("created")
        val changed = input.optInt("changed")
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
