// Stand-in for PermissionUtils (com.github.kayvannj.permission_utils); it is not served here.
package com.github.kayvannj.permission_utils

import android.app.Activity
import android.content.pm.PackageManager

abstract class Func {
    abstract fun call()
}

object PermissionUtil {
    fun with(activity: Activity) = PermissionRequestObject(activity)

    /** Asks the activity for the permissions not yet granted and calls granted or denied from the answer. */
    class PermissionRequestObject(private val activity: Activity) {
        private var permissions: Array<out String> = emptyArray()
        private var granted: Func? = null
        private var denied: Func? = null
        private var requestCode = 0

        fun request(vararg permissions: String) = apply { this.permissions = permissions }

        fun onAllGranted(func: Func) = apply { granted = func }

        fun onAnyDenied(func: Func) = apply { denied = func }

        fun ask(requestCode: Int) = apply {
            this.requestCode = requestCode
            val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) granted?.call() else activity.requestPermissions(missing.toTypedArray(), requestCode)
        }

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != this.requestCode) return
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) granted?.call() else denied?.call()
        }
    }
}
