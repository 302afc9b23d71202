package com.lanvaria.kidneybutler

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service Getui's push runs in; PushManager.initialize starts it.
 */
class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
