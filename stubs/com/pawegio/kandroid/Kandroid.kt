// Stand-in for the parts of kandroid (com.pawegio.kandroid) that the app calls; it is not served here.
package com.pawegio.kandroid

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Runs action on the main thread after delayMillis. */
fun runDelayed(delayMillis: Long, action: () -> Unit) = Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)

/** Shows a spinning progress dialog with the message. */
fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog = ProgressDialog.show(this, null, message, true)
