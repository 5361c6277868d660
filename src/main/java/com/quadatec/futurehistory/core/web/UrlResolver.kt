/*
 * Normalises one address per call and keeps no state between calls.
 */
package com.quadatec.futurehistory.core.web

import android.net.Uri

/**
 * Turns a web address from the resources into a URL a web view can load: "https://" is added when
 * no scheme is given. Returns null for a blank address, a scheme other than http(s), or no host.
 */
object UrlResolver {

    @JvmStatic
    fun resolve(address: String): String? {
        val trimmed = address.trim()
        if (trimmed.isEmpty()) return null

        val url = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrEmpty()) return null

        return uri.toString()
    }
}
