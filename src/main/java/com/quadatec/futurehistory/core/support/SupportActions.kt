/*
 * Builds and starts the intents behind the drawer's support entries, reading strings through the
 * given activity and starting each intent from it. Rating is handed to StoreLauncher; sharing and
 * mailing go through a chooser, so the user picks the handling app each time.
 */
package com.quadatec.futurehistory.core.support

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.support.store.StoreLauncher

/**
 * The drawer's support entries: rate the app in the store, share a link to it, write an e-mail.
 */
object SupportActions {

    @JvmStatic
    fun rateApp(activity: AppCompatActivity) {
        StoreLauncher.openStore(activity)
    }

    /**
     * Shares the app's store page through any app that takes plain text.
     */
    @JvmStatic
    fun shareApp(activity: AppCompatActivity) {
        val appName = activity.getString(R.string.app_name)
        // Built from the running package name, so each build links to its own store page.
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, appName)
            putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, appName, link))
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.main_drawer_menu_share, appName)))
    }

    /**
     * Opens an e-mail draft to [to] (and [cc] unless empty) with [subject], letting the user pick
     * the mail app under [chooserTitle].
     */
    @JvmStatic
    fun sendEmail(activity: AppCompatActivity, to: String, cc: String, subject: String, chooserTitle: String) {
        // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mailto; the addresses
        // go into extras as arrays, the type that EXTRA_EMAIL and EXTRA_CC take.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            if (cc.isNotEmpty()) putExtra(Intent.EXTRA_CC, arrayOf(cc))
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        activity.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
