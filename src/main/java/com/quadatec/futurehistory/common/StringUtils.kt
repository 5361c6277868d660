/*
 * Maps null, empty or whitespace-only input to null and returns any other string unchanged.
 */
package com.quadatec.futurehistory.common

fun nullIfBlank(value: String?): String? {
    return if (value.isNullOrBlank()) null else value
}
