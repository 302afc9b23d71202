// Stand-in for Getui's push SDK (com.igexin.sdk); it is not served here, and Getui's push service is
// a host these machines lack. It issues the client id itself and hands it to the app's intent service.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.UUID

class PushManager private constructor() {
    private var clientId: String? = null
    private var intentService: Class<*>? = null

    /** Starts the app's push service, which gets a client id. */
    fun initialize(context: Context, userServiceClass: Class<*>) {
        context.startService(Intent(context, userServiceClass))
        if (clientId == null) clientId = UUID.randomUUID().toString().replace("-", "")
        deliver(context)
    }

    fun registerPushIntentService(context: Context, intentServiceClass: Class<*>) {
        intentService = intentServiceClass
        deliver(context)
    }

    private fun deliver(context: Context) {
        val service = intentService ?: return
        val id = clientId ?: return
        context.startService(Intent(context, service).putExtra(GTIntentService.CLIENT_ID, id))
    }

    companion object {
        private val instance = PushManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Base of the app's intent service: hands the client id it is started with to onReceiveClientId. */
abstract class GTIntentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(CLIENT_ID)?.let { onReceiveClientId(this, it) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    abstract fun onReceiveClientId(context: Context, clientId: String)

    companion object {
        const val CLIENT_ID = "clientid"
    }
}
