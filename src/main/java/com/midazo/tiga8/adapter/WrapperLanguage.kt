/*
 * Copies the current configuration and changes only its locale, so strings come in that language
 * while other settings stay as they were.
 */
package com.midazo.tiga8.adapter

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    // A context whose resources are in the given language
    fun wrap(context: Context, language: String): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }
}
