// Stand-in for Koi's isContextAlive (com.mcxiaoke.koi.async); Koi is not served here.
package com.mcxiaoke.koi.async

import android.app.Activity
import android.content.Context

/** False once an activity is finishing or destroyed. */
fun Context.isContextAlive(): Boolean = this !is Activity || !(isFinishing || isDestroyed)
