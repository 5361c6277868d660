/*
 * Builds a Context that uses the app's saved language. It reads the stored language code; when
 * none is stored, it takes the device's first locale and saves that code through AppPreferences.
 * It then sets that locale as the JVM default and returns a configuration context whose locale and
 * layout direction both follow it.
 */
package com.quadatec.futurehistory.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.quadatec.futurehistory.data2.AppPreferences
import java.util.Locale

object LocaleContextWrapper {

    @JvmStatic
    fun wrap(context: Context): Context = applyLocale(context)

    private fun applyLocale(context: Context): Context {
        val loc = getSavedLanguage(context)
        val locale = Locale(loc)
        // This changes the default for the whole process, so formatting elsewhere in the app
        // follows the saved language too.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    private fun getSavedLanguage(context: Context): String {
        val appSettings = AppPreferences(context)
        var language  = appSettings.language
        if(language == null){
            language = ""
            if(language?.isEmpty() == true){
                // The code is lowercased with Locale.ENGLISH, so the result does not depend on
                // whatever default locale is active.
                language = getCurrentLocale(context).language.lowercase(Locale.ENGLISH)
            }
            appSettings.language = language
        }
        return language
    }

    @Suppress("DEPRECATION")
    private fun getCurrentLocale(context: Context): Locale {
        // API 24 and later expose a locale list, and its first entry is used; older versions have
        // only the single deprecated locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.resources.configuration.locales.get(0)
        else
            context.resources.configuration.locale
    }
}
