/*
 * Formats a byte count with decimal units and always rounds up. Counts below 2000 KB are shown in
 * KB, e.g. 1,500,001 bytes gives 1501 KB, and larger counts in MB, e.g. 2,500,000 bytes gives 3
 * MB.
 */
package com.quadatec.futurehistory.common

import kotlin.math.ceil

fun formatSize(sizeBytes: Int): String {
    val sizeKb = sizeBytes.toDouble() / 1000
    if (sizeKb < 2 * 1000) {
        return "${ceil(sizeKb).toInt()} KB"
    }
    val sizeMb = sizeKb / 1000
    return "${ceil(sizeMb).toInt()} MB"
}
