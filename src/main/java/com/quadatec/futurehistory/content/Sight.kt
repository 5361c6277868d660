/*
 * Holds one sight's content per language and answers questions about its media and local files.
 * Titles, texts and media URLs are looked up in per-language maps, with an empty string for a
 * missing language. Audio and video accessors prefer a file that TourFiles finds under this
 * sight's id and otherwise fall back to the remote URL. The constructor coordinates are copied
 * into the inherited latitude and longitude. The download flags change only through
 * setDownloadState.
 */
package com.quadatec.futurehistory.content

import android.content.Context
import android.net.Uri
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.data2.SightsManager
import com.quadatec.futurehistory.download.TourFiles
import com.quadatec.futurehistory.support.BuildFlavor
import java.io.File
import java.io.Serializable

/**
 * Represents a sight.
 */
open class Sight(
    val id: Int,
    val sourceLanguage: String,
    localizations: List<String>,
    private val titles: Map<String,String>,
    private val teasers: Map<String,String>,
    private val texts: Map<String,String>,
    private val audioUrls: Map<String,String>,
    private val videoUrls: Map<String,String>,
    private val videoArMode: Boolean,
    val videoArDescription: String?,
    private val latitude2: Double,
    private val longitude2: Double,
    val viewDirection: Double,
    val viewAngle: Double,
    val isLandscape: Boolean,
    @get:JvmName("showsYearInTitle") val showYearInTitle: Boolean,
    val baseImage: ImageVO?,
    val overlayImage: ImageVO?,
    val thumbnailName: String?,
    userId: Int,
    val userName: String,

    val tourSkus: List<String>,
    val categories: List<Int>,
    val tags: List<Int>,
    created: Int,
    val changed:Int
) : RoutePoint(), Serializable {

    /**
     * Both years fall back to 0 when the image is absent, and formatYear then renders it as "0".
     */
    val year = baseImage?.year ?: 0
    val overlayYear = overlayImage?.year ?: 0

    private fun valueOrEmpty(map: Map<String,String>, key: String): String = map[key] ?: ""

    /**
     * Copies the constructor coordinates into the inherited latitude and longitude, so code that
     * treats this sight as a RoutePoint sees its position.
     */
    init {
        latitude = latitude2
        longitude = longitude2
    }

    private var downloading = false
    private var paused = false

    /**
     * Zero and positive years print as plain numbers. A negative year goes through the
     * year_before_christ string with its absolute value, so -44 is formatted with 44.
     */
    private fun formatYear(context: Context, year:Int): String {
        var text = year.toString()
        if (year < 0) {
            text = context.getString(R.string.year_before_christ, Math.abs(year))
        }
        return text
    }

    /**
     * Returns null when the language has no video URL. If the file that TourFiles names for this
     * language exists under this sight's id, it is returned as a file Uri. Otherwise the remote
     * URL is parsed.
     */
    fun getVideoUri(language:String, context: Context): Uri? {
        if (!hasVideo(language)) return null
        val fileName = TourFiles.videoFileName(language)
        val path = TourFiles.tourFilePath(context, id, fileName)
        val file = File(path)
        return if (file.exists()) Uri.fromFile(file) else Uri.parse(getVideoUrl(language))
    }

    fun getVideoUrl(language:String): String = valueOrEmpty(videoUrls, language)

    fun getYearText(context: Context) = formatYear(context, year)

    fun getOverlayYearText(context: Context) = formatYear(context, overlayYear)

    fun hasAudio(language:String):Boolean = !audioUrls[language].isNullOrEmpty()

    fun hasOverlayImage():Boolean {
        return overlayImage?.url?.isNotEmpty() == true
    }

    fun hasBaseImage():Boolean = baseImage?.url?.isNotEmpty() == true

    fun hasThumbnail():Boolean = !thumbnailName.isNullOrEmpty()

    /**
     * Unlike hasAudio and hasVideo, this checks only the key, so a language mapped to an empty
     * title still counts as having one.
     */
    fun hasTitle(language:String):Boolean = titles.containsKey(language)

    fun hasVideo(language:String):Boolean = !videoUrls[language].isNullOrEmpty()

    fun isSightDownloaded(context: Context, language:String): Boolean = TourFiles.isComplete(context, this, language)

    fun isLanguageDownloaded(context: Context, language:String): Boolean = TourFiles.videoExists(context, id, language)

    /**
     * The only place that changes the two flags read by isDownloading and isPaused.
     */
    fun setDownloadState(isPaused: Boolean, isDownloadingCurrent: Boolean) {
        paused = isPaused
        downloading = isDownloadingCurrent
    }

    fun isLanguageReady(context: Context, language: String): Boolean = TourFiles.isDownloaded(context, this, language)

    fun deleteDownloads(context: Context) = TourFiles.deleteTourFiles(context, id)

    fun getAudioUri(language:String, context: Context): Uri? {
        if (!hasAudio(language)) return null
        val fileName = TourFiles.audioFileName(language)
        val path = TourFiles.tourFilePath(context, id, fileName)
        val file = File(path)
        return if (file.exists()) Uri.fromFile(file) else Uri.parse(getAudioUrl(language))
    }

    fun getAudioUrl(language: String): String = valueOrEmpty(audioUrls, language)

    fun isVideoArMode(): Boolean = videoArMode

    fun isDownloading(): Boolean = downloading

    fun isPaused(): Boolean = paused

    /**
     * Passes the image url and the name baseImage.jpg to TourFiles.resolveMediaUri. Returns null
     * when there is no base image with a non-empty url.
     */
    fun getBaseImageFile(context: Context): Any? = if (hasBaseImage())
        TourFiles.resolveMediaUri(context, id, baseImage?.url, "baseImage.jpg")
    else
        null

    fun getOverlayImageFile(context: Context): Any? = if (hasOverlayImage())
        TourFiles.resolveMediaUri(context, id, overlayImage!!.url, "overlayImage.jpg")
    else
        null

    fun getThumbnailFile(context: Context): Any? = if (hasThumbnail())
        TourFiles.resolveMediaUri(context, id, thumbnailName, "thumbnail.jpg")
    else
        null

    /**
     * Get teaser for given language.
     */
    fun getTeaser(language:String): String {
        return valueOrEmpty(teasers, language)
    }

    /**
     * Get text for given language.
     */
    fun getText(language:String): String =
        valueOrEmpty(texts, language)

    /**
     * Get title for given language.
     */
    fun getTitle(language:String): String = valueOrEmpty(titles, language)

    /**
     * Uses the language that SightsManager picks for this sight instead of one supplied by the
     * caller.
     */
    fun displayTitleFor(context: Context, sightsManager: SightsManager): String {
        val effectiveLang = sightsManager.languageFor(this)
        return getDisplayTitle(context, effectiveLang)
    }

    /**
     * A missing title becomes empty. When showYearInTitle is set and the build flavor is not Esoc,
     * the title and year text are combined through sight_title_with_year.
     */
    fun getDisplayTitle(context: Context, language:String): String{
        var title = valueOrEmpty(titles, language)
        val yearText = getYearText(context)
        if (showYearInTitle && !BuildFlavor.isEsocFlavor){
            title = context.getString(R.string.sight_title_with_year, title, yearText)
        }
        return title
    }
}
