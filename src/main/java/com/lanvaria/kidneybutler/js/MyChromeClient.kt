package com.lanvaria.kidneybutler.js

import android.content.Intent
import android.net.Uri
import com.lanvaria.kidneybutler.MainActivity
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * File chooser for the X5 WebView: it hands the X5 callbacks to MyChromeClientSys's chooser. The
 * activity must pass results of request code 10000 to onResult.
 */
class MyChromeClient(act: MainActivity) : WebChromeClient() {

    private val chooser = MyChromeClientSys(act)

    override fun onShowFileChooser(webView: WebView?, valueCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        return chooser.onShowFileChooser(null, valueCallback, null)
    }

    fun onResult(resultCode: Int, data: Intent?) {
        chooser.onResult(resultCode, data)
    }
}
