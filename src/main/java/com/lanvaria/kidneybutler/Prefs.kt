/*
 * Helpers over the default shared preferences; setPref writes one Int asynchronously through
 * apply().
 */
package com.lanvaria.kidneybutler

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's one preferences file (useX5, lastVersion).
 */
fun Context.prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.setPref(key: String, value: Int) {
    prefs().edit().putInt(key, value).apply()
}
