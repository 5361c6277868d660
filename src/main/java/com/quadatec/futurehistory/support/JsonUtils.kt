@file:JvmName("JsonUtils")

package com.quadatec.futurehistory.support

import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

// Utility functions related to parsing JSON with Java's JSONObject.

fun parseJsonObject(input: String): JSONObject? {
    // Returns null instead of throwing when the input is not a valid JSON object.
    var jsonObject: JSONObject? = null
    try {
        jsonObject = JSONObject(input)
    } catch (ex: JSONException) {
        ex.printStackTrace()
    }

    return jsonObject
}

/**
 * Get a list of string values from a key in a JSONObject
 * @param jsonObject the JSONObject from which to retrieve the list
 * @param key the key
 * @return the list of values, or an empty list if the key was not found.
 */
fun getStringList(jsonObject: JSONObject, key: String): List<String> {
    val list = ArrayList<String>()
    val array = jsonObject.optJSONArray(key)
    if (array != null) {
        for (i in 0 until array.length()) {
            // Non-string elements are added in their text form.
            val value = array.optString(i)
            list.add(value)
        }
    }
    return list
}

fun getIntList(jsonObject: JSONObject, key: String): List<Int> {
    val list = ArrayList<Int>()
    val array = jsonObject.optJSONArray(key)
    if (array != null) {
        for (i in 0 until array.length()) {
            // Elements that cannot be read as an int become 0, so the list always has the same
            // length as the array.
            val value = array.optInt(i)
            list.add(value)
        }
    }
    return list
}

fun getLocalizedStrings(jsonObject: JSONObject, localizations: List<String>, key: String): Map<String, String> {
    val translationsMap = LinkedHashMap<String, String>()

    // For each localization, add its value from the nested object if it is set
    val localizedJson = jsonObject.optJSONObject(key)
    // If the key is missing or is not an object, the map stays empty.
    if (localizedJson != null) {
        for (locale in localizations) {
            val field = getOptionalString(localizedJson, locale)
            if (field != null && localizedJson.has(locale)) {
                // Keys are lowercased, so requested localizations that differ only in case share
                // one entry and the later value wins.
                translationsMap[locale.lowercase(Locale.ENGLISH)] = field
            }
        }
    }

    return translationsMap
}

// A value of "null" (any case) is treated as missing.
fun getOptionalString(jsonObject: JSONObject, key: String): String? {
    // optString yields an empty string for a missing key, so only a literal null value, in any
    // case, becomes null, and an absent key returns an empty string.
    val value = jsonObject.optString(key)
    return if (value.equals("null", ignoreCase = true)) null else value
}
