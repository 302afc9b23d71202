package com.lanvaria.kidneybutler.js

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.lanvaria.kidneybutler.model.LoadEvent
import com.pawegio.kandroid.indeterminateProgressDialog
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread

/**
 * Client for the X5 WebView. It posts LoadEvent only for a load with no errors of the page itself
 * and shows a loading dialog while such errors are being retried.
 */
class MyClient(private val context: Context) : WebViewClient() {

    private var pd: ProgressDialog? =null

    private var success = true

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Reset on every start, so an error only suppresses LoadEvent for the load it happened in.
        success = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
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
            // Repeated errors reuse one dialog rather than stacking new ones.
            if (pd==null) {
                pd = context.indeterminateProgressDialog("正在加载...")
            }
        }


        // Keep retrying until the page loads
        view?.reload()
    }

}
