package com.lanvaria.kidneybutler

import android.os.Looper
import com.tencent.smtt.sdk.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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
