package com.quadatec.futurehistory.content

import org.json.JSONObject
import f.a.a.c_2
import java.io.Serializable

/**
 * Immutable view model for an image that contains only year, url, etc.
 */
data class ImageVO(
    val year: Int,
    val url: String,
    val license: ArrayList<Int>,
    val sourceName: String,
    val sourceUrl: String,
    val author: String,
    val width: Int,
    val height: Int,
) : Serializable {
    companion object Factory {
        fun fromJson(json: JSONObject?): ImageVO? {
            // A missing or JSON-null url yields null rather than an image with an empty url.
            if (json == null || json.isNull("url"))
                return null

            val year = json.optInt("year", 0)
            val url = json.optString("url", "")
            // Read from the key licence. A missing array leaves the list empty, and a non-numeric
            // entry is stored as 0.
            val licence = arrayListOf<Int>().apply {
                json.optJSONArray("licence")?.run {
                    for (i in 0 until length()) {
                        add(this.optInt(i))
                    }
                }
            }
            val author = json.optString("author", "")
            val copyRight = c_2.a(json, "copyright", "")
            val imageSourceUrl = c_2.a(json, "imageSourceURL", "")
            val width = json.optInt("width", 0)
            val height = json.optInt("height", 0)

            return ImageVO(
                year = year,
                url = url,
                license = licence,
                sourceName = copyRight,
                sourceUrl = imageSourceUrl,
                author = author,
                width = width,
                height = height
            )
        }
    }
}
