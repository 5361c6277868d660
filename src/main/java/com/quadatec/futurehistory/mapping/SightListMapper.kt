/*
 * Turns a JSON array of sight objects, which may be null, into a list by passing each element in
 * order to the injected SightMapper.
 */
package com.quadatec.futurehistory.mapping

import com.quadatec.futurehistory.content.Sight
import org.json.JSONArray

/**
 * Maps a JSONArray of sights to a list.
 */

class SightListMapper(private val mapper : SightMapper) : ListMapper<JSONArray?, List<Sight>> {
    override fun map(array: JSONArray?): List<Sight> {
        val sights = mutableListOf<Sight>()
        // A null array gives an empty list instead of failing.
        if (array != null) {
            for (i in 0 until array.length()) {
                sights.add(mapper.map(array.optJSONObject(i)))
            }
        }
        return sights
    }
}
