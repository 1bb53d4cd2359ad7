/*
 * Reads the saved language from the private MyPreference file. Anything that sets it must write
 * under PREFERENCE_NAME and LANGUAGE, as RegisterActivityTest does for "in".
 */
package com.midazo.tiga8.adapter

import android.content.Context

class MyPreference(context: Context) {
    companion object {
        const val PREFERENCE_NAME = "MyPreference"
        const val LANGUAGE = "language"
    }

    private val preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    // The saved language code, English when none is saved
    val language: String?
        get() = preference.getString(LANGUAGE, "en")
}
