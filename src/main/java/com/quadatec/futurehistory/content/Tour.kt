/*
 * Holds a tour's metadata and its ordered list of sights, and derives display texts and download
 * state from them. Download progress and the next sight to fetch both walk the sights in list
 * order and ask each whether it is downloaded in the tour's language. A code entered by the user
 * is matched against the transmit map first, then the receive map, to pick a guide or guest role.
 * The nested enums are built from stored ordinals, so the order of their constants is part of the
 * data format.
 */
package com.quadatec.futurehistory.content

import android.content.Context
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.common.formatSize
import com.quadatec.futurehistory.data.TourPurchaseManager
import com.quadatec.futurehistory.model.broadcast.BroadcastRole
import com.quadatec.futurehistory.model.broadcast.Scaler
import com.quadatec.futurehistory.support.LocationHelper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.Serializable
import java.text.DecimalFormat

/**
 * Tour content with its sights.
 */
open class Tour(
    val id:Int,
    val title:String,
    val description:String,
    val userName:String,
    val userPictureUrl:String,
    userId:Int,
    val downloadSize:Int,
    private val length:Int,
    val language:String,
    val tourType: TourType,
    val sku:String,
    val lastModified:Int,
    private val latitude3:Double,
    private val longitude3:Double,
    val tourThumbnailUrl: String,
    val tourLocationName:String,
    private val durationMinutes:Int,
    val travelMode:TravelMode,
    val category: Category,
    private val tourAudioTransmitCodes: Map<String,Int>,
    private val tourAudioReceiveCodes: Map<String,Int>,
    val sights:ArrayList<Sight>
) : RoutePoint(), Serializable {

    init {
        latitude = latitude3
        longitude = longitude3
    }

    /**
     * Prefixes a code name with the tour id, e.g. id 12 and name a give 12_a.
     */
    private fun makeCodeKey(name: String): String = "${id}_$name"

    /**
     * Returns the first key whose value equals code, in map iteration order. When nothing matches,
     * first() throws and runCatching turns that into null.
     */
    private fun findCodeKey(map: Map<String,Int>, code: Int): String? =
        runCatching { map.filterValues { it == code }.keys.first() }.getOrNull()

    fun hasGuideAndBroadcast() = tourType == TourType.WITH_GUIDE_AND_BROADCAST

    /**
     * Returns true if the tour is self guided.
     */
    fun isSelfGuided() = when (tourType) {
        TourType.WITH_GUIDE,
        TourType.WITH_GUIDE_AND_BROADCAST -> false
        else -> true
    }

    fun hasSights(): Boolean = !sights.isEmpty()

    fun isProvidedByPartner() = tourType == TourType.PROVIDED_BY_PARTNER

    fun isPurchased(tourPurchaseManager: TourPurchaseManager): Boolean = tourPurchaseManager.isPurchased(this)

    fun isAccessible(tourPurchaseManager: TourPurchaseManager): Boolean = tourPurchaseManager.isAvailable(this)

    /**
     * Progress is the fraction of downloaded sights, so this is true only when every sight is
     * downloaded. A tour without sights gives 0 and therefore false.
     */
    fun hasAnySightDownloaded(context: Context): Boolean = getDownloadProgress(context) >= 1

    fun isWithin(bounds: LatLngBounds): Boolean {
        val location = LatLng(latitude, longitude)
        return bounds.contains(location)
    }

    fun deleteSightDownloads(context: Context) {
        if (sights.isEmpty()) return
        for (i in 0 until sights.size)
            sights[i].deleteDownloads(context)
    }

    /**
     * Input that is not an integer returns null. The scaled number is checked against transmit
     * codes before receive codes, so a code present in both maps yields the guide role.
     */
    fun findBroadcastTarget(input: String): BroadcastRole? {
        val number = try {
            input.toInt()
        } catch (e: NumberFormatException) {
            return null
        }
        val code = Scaler.scale(number)
        findCodeKey(tourAudioTransmitCodes, code)?.let {
            return BroadcastRole.GuideRole(makeCodeKey(it))
        }

        findCodeKey(tourAudioReceiveCodes, code)?.let {
            return BroadcastRole.GuestRole(makeCodeKey(it))
        }

        return null
    }

    /**
     * Counts sights downloaded in the tour's language, e.g. 3 of 4 gives 0.75. An empty tour
     * returns 0 instead of dividing by zero.
     */
    fun getDownloadProgress(context: Context): Float {
        if (sights.isEmpty())
            return 0f

        var downloadedCount = 0f
        for (i in 0 until sights.size) {
            val sight = sights[i]
            val isDownloaded = sight.isSightDownloaded(context, language)
            if (isDownloaded)
                downloadedCount += 1f
        }
        return (downloadedCount / sights.size)
    }

    fun getLengthText(context: Context): String = LocationHelper.formatDistance(context, length)

    fun getDistanceText(context: Context): String = LocationHelper.formatDistance(context, distance)

    fun getDownloadSizeText(): String = formatSize(downloadSize)

    /**
     * Returns the first sight in list order that is not yet downloaded, or null when all are
     * downloaded or there are none.
     */
    fun findNextSight(context: Context):Sight? {
        if (sights.isEmpty())
            return null
        for (i in 0 until sights.size) {
            val sight = sights[i]
            val isDownloaded = sight.isSightDownloaded(context, language)
            if (!isDownloaded)
                return sight
        }
        return null
    }

    /**
     * Minutes become hours with at most one decimal, e.g. 90 gives 1.5 and 120 gives 2, using the
     * default locale's separator.
     */
    fun getDurationText(context: Context): String {
        val hours = DecimalFormat("##.#").format((durationMinutes / 60f).toDouble())
        return context.getString(R.string.tour_duration_time_in_hours, hours)
    }

    enum class TravelMode {
        BY_FOOT,
        BY_BIKE;

        companion object Factory {
            /**
             * Maps a stored index straight into values(). An index outside the constants throws
             * ArrayIndexOutOfBoundsException.
             */
            fun fromOrdinal(value: Int) = TravelMode.values()[value]
        }
    }

    /**
     * fromOrdinal resolves constants by position, so adding or reordering them changes which type
     * a stored number means.
     */
    enum class TourType {
        NON_COMMERCIAL,
        WITH_GUIDE,
        SELF_GUIDED_COMMERCIAL,
        SELF_GUIDED_FREE,
        PROVIDED_BY_PARTNER,
        WITH_GUIDE_AND_BROADCAST,
        ;

        companion object Factory {
            fun fromOrdinal(value: Int) = TourType.values()[value]
        }
    }

    enum class Category {
        CATEGORY_0,
        CATEGORY_1;

        companion object Factory {
            fun fromOrdinal(value: Int) = Category.values()[value]
        }
    }
}
