/*
 * Turns each page call into an EventBus event that carries the page's callback name, so the work
 * and the reply to the page happen in MainActivity. Only toast acts directly, and it moves itself
 * onto the UI thread. The bridge holds no state, so the page may call its methods in any order and
 * as often as it likes.
 */
package com.lanvaria.kidneybutler.js

import android.app.Activity
import android.webkit.JavascriptInterface
import com.lanvaria.kidneybutler.model.GeneralEvent
import com.lanvaria.kidneybutler.model.LoginRequest
import com.lanvaria.kidneybutler.model.NavEvent
import com.lanvaria.kidneybutler.model.PayEvent
import com.lanvaria.kidneybutler.model.ScanEvent
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

/**
 * The bridge the H5 page calls as window.android. Calls come on the WebView's own thread; the
 * events are handled on the main thread by MainActivity.
 */
class JsInterface(private val activity: Activity) {

    @JavascriptInterface
    fun login(callback: String) {
        val req = LoginRequest()
        req.callback = callback
        EventBus.getDefault().post(req)
    }

    @JavascriptInterface
    fun pay(prepayId: String, callback: String) {
        EventBus.getDefault().post(PayEvent(prepayId, callback))
    }

    @JavascriptInterface
    fun scan(callback: String) {
        EventBus.getDefault().post(ScanEvent(callback))
    }

    /**
     * reload picks the path: without it, MainActivity goes back through the history to a URL it
     * already holds, else loads it.
     */
    @JavascriptInterface
    fun nav(url: String, reload: Boolean) {
        EventBus.getDefault().post(NavEvent(url, reload))
    }

    @JavascriptInterface
    fun clearHistory() {
        // No event class exists for this action; MainActivity tells it apart by the string in the
        // GeneralEvent.
        EventBus.getDefault().post(GeneralEvent("clearHistory"))
    }

    @JavascriptInterface
    fun toast(text: String) {
        // The Toast is built on the UI thread, since bridge calls arrive off it.
        activity.runOnUiThread { activity.toast(text) }
    }
}
