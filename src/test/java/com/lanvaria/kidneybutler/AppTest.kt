package com.lanvaria.kidneybutler

import android.app.ProgressDialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

const val HOME = "https://application.clinic.example/h5/doctor/index"

/**
 * Starts MainActivity as its host does. Each test class runs in a JVM of its own: the X5 SDK's
 * core state is static, and only the first start in a JVM takes the system WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val act: MainActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()

    /** With x5, the X5 core is up first, as it is after the app's first run. */
    fun start(x5: Boolean = true) {
        if (x5) WebView(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The system WebView the page runs in; the X5 WebView wraps one here. */
    val page: android.webkit.WebView get() = act.sysWv ?: act.wv!!.view as android.webkit.WebView
    val lastUrl: String? get() = shadowOf(page).lastLoadedUrl
    val bridge get() = shadowOf(page).getJavascriptInterface("android") as com.lanvaria.kidneybutler.js.JsInterface

    /** nav without reload goes back through the history to a URL it holds, else loads it. */
    fun navThroughHistory() {
        shadowOf(page).pushEntryToHistory("https://a.example/1")
        shadowOf(page).pushEntryToHistory("https://a.example/2")
        bridge.nav("https://a.example/1", false)
        assertEquals(0, page.copyBackForwardList().currentIndex)
        bridge.nav("https://a.example/3", false)
        assertEquals("https://a.example/3", lastUrl)
    }

    /** A failed load of the page itself (main frame), or of one of its images or scripts. */
    fun loadError(mainFrame: Boolean) = shadowOf(page).webViewClient.onReceivedError(page, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(HOME)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    /** Page errors show one dialog and reload; the next clean load dismisses it and posts LoadEvent. */
    fun loadErrorsThenCleanLoad() {
        val client = shadowOf(page).webViewClient
        client.onPageStarted(page, HOME, null)
        repeat(2) { loadError(mainFrame = true) }
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(2, shadowOf(page).reloadInvocations)
        client.onPageFinished(page, HOME)
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.splash).visibility)
        client.onPageStarted(page, HOME, null)
        client.onPageFinished(page, HOME)
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, act.findViewById<View>(R.id.splash).visibility)

        // a missing image on a page that loads: no dialog, no reload, and LoadEvent shows back
        val url = "https://application.clinic.example/niaodaifu/a"
        client.onPageStarted(page, url, null)
        loadError(mainFrame = false)
        client.onPageFinished(page, url)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(2, shadowOf(page).reloadInvocations)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.back).visibility)
    }

    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun stop() {
        if (::controller.isInitialized) controller.destroy()
    }
}
