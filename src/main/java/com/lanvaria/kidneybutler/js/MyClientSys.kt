package com.lanvaria.kidneybutler.js

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanvaria.kidneybutler.model.LoadEvent
import com.pawegio.kandroid.indeterminateProgressDialog
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread

/**
 * Platform WebView counterpart of MyClient with the same load, error and retry handling.
 */
class MyClientSys(private val context: Context) : WebViewClient() {

    var pd: ProgressDialog? =null

    var success = true

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        success = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // The dismiss and LoadEvent only happen after a load that reported no error of the page itself.
        if (success) {
            context.runOnUiThread {
                pd?.dismiss()
                pd = null
            }
            EventBus.getDefault().post(LoadEvent(url ?: "", view.url))
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

        super.onReceivedError(view, request, error)
        // A failed image or script leaves the page loaded: only the page's own errors count.
        if (request?.isForMainFrame == false) return

        success = false

        Log.i("wv", view?.url)

        context.runOnUiThread {
            // Only one dialog is created however many errors arrive before a successful finish.
            if (pd==null) {
                pd = context.indeterminateProgressDialog("正在加载...")
            }
        }


        // Keep retrying until the page loads
        view?.reload()
    }

    /**
     * Older API levels (below 23) call only this deprecated overload, so it repeats the same
     * handling. From 23 the overload above handles errors, and its super call forwards the page's
     * own errors here too, so this one then does nothing.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return

        success = false

        Log.i("wv", view?.url)

        context.runOnUiThread {
            if (pd==null) {
                pd = context.indeterminateProgressDialog("正在加载...")
            }
        }


        view?.reload()
    }

}
