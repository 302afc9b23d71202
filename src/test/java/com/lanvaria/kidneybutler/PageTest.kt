/*
 * Drives MainActivity's page on the X5 WebView by calling the WebViewClient's callbacks and the
 * bridge directly, then reads what the activity loaded or showed. Every test calls start() first.
 * The Getui client id reaches the app through a real IntentService start, as on a device.
 */
package com.lanvaria.kidneybutler

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's jobs on the X5 WebView, the one the app runs after its first start. */
class PageTest : AppTest() {
    /**
     * Fires the start and end of a load without loading anything, which is enough for the
     * activity's reactions to a finished page.
     */
    private fun finish(url: String) {
        shadowOf(page).webViewClient.onPageStarted(page, url, null)
        shadowOf(page).webViewClient.onPageFinished(page, url)
    }

    /** Hands the client id Getui issued at the start to the IntentService, as Android would. */
    private fun deliverClientId(): String {
        var intent: Intent
        // Getui's start may have started other services first, so these are skipped until the
        // IntentService intent, whose clientid extra holds the issued id.
        do intent = shadowOf(app).nextStartedService while (intent.component!!.className != IntentService::class.java.name)
        // Creating and starting the service lets it run onReceiveClientId, which posts the
        // ClientIdReceivedEvent.
        Robolectric.buildService(IntentService::class.java, intent).create().startCommand(0, 1)
        return intent.getStringExtra("clientid")!!
    }

    @Test
    fun pageLoadedHidesSplashHandsOnClientIdAndShowsBackOnNiaodaifu() {
        start()
        val id = deliverClientId()
        assertEquals(HOME, lastUrl)
        finish("https://application.clinic.example/niaodaifu/a")
        // The id came before any page had finished, and it reaches the page only after this load
        // finishes.
        assertEquals("javascript:setClientId('$id')", lastUrl)
        assertEquals(View.GONE, act.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.back).visibility)
        finish(HOME)
        // On HOME the back button is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.back).visibility)
    }

    @Test
    fun clientIdOnLoadedPageGoesToPageAtOnce() {
        start()
        finish(HOME)
        // Here the page has finished already, so the id is sent the moment it arrives.
        assertEquals("javascript:setClientId('${deliverClientId()}')", lastUrl)
    }

    @Test
    fun loadErrorsShowOneDialogAndReloadUntilCleanLoad() {
        start()
        loadErrorsThenCleanLoad()
    }

    @Test
    fun navReloadsGoesThroughHistoryOrLoadsAndClearsHistoryLater() {
        start()
        navThroughHistory()
        bridge.nav("https://a.example/1", true)
        assertEquals("https://a.example/1", lastUrl)
        bridge.clearHistory()
        assertFalse(shadowOf(page).wasClearHistoryCalled())
        // The history is cleared only once the main looper's clock moves on, here by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(shadowOf(page).wasClearHistoryCalled())
    }

    @Test
    fun backGoesBackOrAsksPageAndTwoQuickPressesExit() {
        start()
        // Waits long enough that this press is not taken as the second of two quick presses.
        Thread.sleep(600)
        shadowOf(page).setCanGoBack(true)
        act.findViewById<ImageView>(R.id.back).performClick()
        assertEquals(1, shadowOf(page).goBackInvocations)
        // A second pause keeps the next press apart from the click, so that press asks the page
        // and only the press after it exits.
        Thread.sleep(600)
        page.loadUrl("https://notes.example/n")
        act.onBackPressed()
        // The count is still one: on a notes.example page the press goes to the page's back() and
        // not to goBack.
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertEquals("javascript:back()", lastUrl)
        assertFalse(act.isFinishing)
        act.onBackPressed()
        assertTrue(act.isFinishing)
        assertTrue(shadowOf(page).wasDestroyCalled())
    }

    @Test
    fun toastFromPage() {
        start()
        bridge.toast("已保存")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
    }
}
