/*
 * Follows the first start in a JVM, with no X5 core up yet. MainActivity takes the system WebView
 * with caching off, loads HOME and shows the doctor splash. Once X5 reports its core ready, the
 * app stores useX5 and restarts itself. The next start builds the X5 WebView and loads from cache
 * when it can.
 */
package com.lanvaria.kidneybutler

import android.webkit.WebSettings
import android.widget.ImageView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun firstStartTakesSystemWebViewThenX5InitRestartsIntoX5() {
        start(x5 = false)
        val splash = act.findViewById<ImageView>(R.id.splash)
        // Writes a summary of the start to the test log; the assertions below check the same
        // facts.
        println("Started MainActivity: ${if (act.wv != null) "X5" else "system"} WebView, loaded $lastUrl, " +
                "bridge android: ${bridge.javaClass.simpleName}, splash " +
                act.resources.getResourceEntryName(shadowOf(splash.drawable).createdFromResId) +
                if (splash.visibility == View.VISIBLE) " shown" else " hidden")
        assertNull(act.wv)
        assertEquals(HOME, lastUrl)
        assertEquals(R.drawable.launchdoc, shadowOf(splash.drawable).createdFromResId)
        assertEquals(View.VISIBLE, splash.visibility)
        assertTrue(page.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, page.settings.cacheMode)
        assertEquals(302000, act.prefs().getInt("lastVersion", 0))

        // X5 reports its core ready, then no X5 view: the app stores useX5 and restarts
        idleUntil { act.isFinishing }
        assertTrue(act.prefs().getBoolean("useX5", false))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // start replaces controller without destroying the old activity, so the finishing one is
        // destroyed here first.
        controller.destroy()
        start(x5 = false)
        assertNotNull(act.wv)
        assertEquals(HOME, lastUrl)
        // Under X5 the cache mode changes from LOAD_NO_CACHE to cache-else-network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, page.settings.cacheMode)
    }
}
