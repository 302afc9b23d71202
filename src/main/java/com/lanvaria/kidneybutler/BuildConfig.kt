package com.lanvaria.kidneybutler

/**
 * Build flavour settings. This build is the doctor app: it opens h5/doctor/index and shows the
 * doctor's splash.
 */
object BuildConfig {
    const val isDoc = true
}
