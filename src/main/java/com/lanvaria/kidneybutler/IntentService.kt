package com.lanvaria.kidneybutler

import android.content.Context
import com.igexin.sdk.GTIntentService
import com.lanvaria.kidneybutler.model.ClientIdReceivedEvent
import org.greenrobot.eventbus.EventBus

/**
 * Receives Getui's callbacks; the client id goes to MainActivity, which hands it to the page.
 */
class IntentService : GTIntentService() {
    override fun onReceiveClientId(context: Context, clientId: String) {
        EventBus.getDefault().post(ClientIdReceivedEvent(clientId))
    }
}
