package com.lanvaria.kidneybutler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.uuzuche.lib_zxing.activity.CodeUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page's jobs on the system WebView, which only the first start in a JVM takes. */
class SystemWebViewTest : AppTest() {
    @Test
    fun pageJobsOnSystemWebView() {
        start(x5 = false)
        assertNull(act.wv)
        loadErrorsThenCleanLoad()
        navThroughHistory()

        // scan result and upload answer on this WebView
        bridge.scan("onScan")
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS).putExtra(CodeUtils.RESULT_STRING, "K1"))
        assertEquals("javascript:onScan(\"K1\")", lastUrl)
        val answers = mutableListOf<Array<Uri>?>()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { answers.add(it) }, null)
        val chooser = shadowOf(act).nextStartedActivityForResult
        assertEquals(10000, chooser.requestCode)
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://media/images/1")), answers.single())

        // back: the page's back() on a notes.example page, exit on a second quick press
        Thread.sleep(600)
        page.loadUrl("https://notes.example/n")
        act.onBackPressed()
        assertEquals("javascript:back()", lastUrl)
        act.onBackPressed()
        assertTrue(shadowOf(page).wasDestroyCalled())
    }
}
