/*
 * Runs WxApi's login and pay requests, and WeChat's answers to them, through the real OpenSDK.
 * Requests are caught by wrapping WxApi.api in a recording proxy. Answers are sent with
 * MMessageActV2, so WXEntryActivity or WXPayEntryActivity starts from a real intent. Results are
 * checked at the page URL or as toasts. The login test points the global WxApi.oauthUrl at a
 * loopback WxOAuthServer.
 */
package com.lanvaria.kidneybutler

import android.app.Activity
import android.os.Bundle
import com.lanvaria.kidneybutler.wxapi.WXEntryActivity
import com.lanvaria.kidneybutler.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.WxOAuthServer

/** WeChat login, pay and messages, with WeChat's answers delivered the way WeChat sends them. */
class WeChatTest : AppTest() {
    /**
     * Every request sent through WxApi.api since startRecording, in order.
     */
    private val sent = mutableListOf<BaseReq>()

    /** Starts the app and records what WxApi sends to WeChat (which isn't installed here). */
    private fun startRecording() {
        start()
        val real = WxApi.api!!
        // A dynamic proxy over IWXAPI records each sendReq argument and still forwards every call
        // to the real API, so the app behaves as before.
        WxApi.api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq") sent.add(args[0] as BaseReq)
            // The proxy passes null args for methods with no parameters, hence the empty array.
            m.invoke(real, *(args ?: emptyArray()))
        } as IWXAPI
    }

    private fun <T : Activity> deliver(target: Class<T>, fill: (Bundle) -> Unit): T {
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = target.name
            bundle = Bundle().also(fill)
        })
        // WeChat's own intents carry this token extra, and the OpenSDK's handleIntent reads it
        // before handling the intent.
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        return Robolectric.buildActivity(target, intent).setup().get()
    }

    /**
     * state is cb to match the callback the login test passes to the bridge.
     */
    private fun authResp(err: Int, code: String?) = SendAuth.Resp().apply { errCode = err; this.code = code; state = "cb" }

    @Test
    fun loginTradesCodeForIdsAtOAuthServer() {
        val server = WxOAuthServer(WxApi.APP_ID, WxApi.APP_SECRET)
        // The URL is set before the app starts, so every trade in this test goes to the loopback
        // server.
        WxApi.oauthUrl = server.url
        try {
            startRecording()
            bridge.login("cb")
            val req = sent.single() as SendAuth.Req
            assertEquals("snsapi_userinfo", req.scope)
            assertEquals("cb", req.state)
            assertTrue(req.checkArgs())
            // The entry activity finishes at once. The trade runs off the main thread, so the test
            // idles until the page URL changes.
            assertTrue(deliver(WXEntryActivity::class.java) { authResp(0, "code1").toBundle(it) }.isFinishing)
            idleUntil { lastUrl!!.startsWith("javascript:setOpenId") }
            // The server records the ids it issued for code1, and the expected URL is built from
            // them.
            val ids = server.issued.getValue("code1")
            assertEquals("javascript:setOpenId('${ids.getString("openid")}', '${ids.getString("unionid")}')", lastUrl)

            // the trade fails (server gone): the page still gets its answer, with empty ids
            server.stop()
            // code2 goes to a stopped server, so the request fails and the page gets empty ids.
            deliver(WXEntryActivity::class.java) { authResp(0, "code2").toBundle(it) }
            idleUntil { lastUrl == "javascript:setOpenId('', '')" }
        } finally {
            // A second stop here shuts the server down even when an assertion fails early.
            server.stop()
        }
    }

    @Test
    fun cancelledLoginToastsAndClearsOpenId() {
        startRecording()
        // -2 is the OpenSDK's user-cancel code.
        deliver(WXEntryActivity::class.java) { authResp(-2, null).toBundle(it) }
        assertEquals("您已取消微信授权", ShadowToast.getTextOfLatestToast())
        // Unlike the success URL, this one has no space after the comma.
        assertEquals("javascript:setOpenId('','')", lastUrl)
    }

    @Test
    fun payRequestIsSignedAndResultReachesCallback() {
        startRecording()
        bridge.pay("wx2017prepay", "onPay")
        val req = sent.single() as PayReq
        assertTrue(req.checkArgs())
        assertEquals("wx2017prepay", req.prepayId)
        assertEquals("onPay", req.extData)
        // Builds the expected sign text by hand, with the keys in sorted order (appid, noncestr,
        // package, partnerid, prepayid, timestamp) followed by the API key, so the signature is
        // checked independently of WxApi.
        val text = "appid=${req.appId}&noncestr=${req.nonceStr}&package=Sign=WXPay&partnerid=${req.partnerId}" +
                "&prepayid=wx2017prepay&timestamp=${req.timeStamp}&key=${WxApi.API_KEY}"
        val md5 = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(md5, req.sign)

        // errCode 0 reaches the callback named in extData as 'true', and -1 reaches it as 'false'.
        for ((err, result) in listOf(0 to "true", -1 to "false")) {
            deliver(WXPayEntryActivity::class.java) { PayResp().apply { errCode = err; prepayId = req.prepayId; extData = req.extData }.toBundle(it) }
            assertEquals("javascript:onPay('$result')", lastUrl)
        }
        deliver(WXPayEntryActivity::class.java) { PayResp().apply { extData = "" }.toBundle(it) }
        assertEquals("javascript:onPay('false')", lastUrl)
    }

    @Test
    fun messagesFromWeChatBringAppForwardOrShowExtInfo() {
        startRecording()
        // A GetMessageFromWX request brings MainActivity forward.
        deliver(WXEntryActivity::class.java) { GetMessageFromWX.Req().apply { transaction = "t1" }.toBundle(it) }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val msg = WXMediaMessage(WXAppExtendObject().apply { extInfo = "order/42" })
        // The extInfo of an app-extend message is shown as a toast.
        deliver(WXEntryActivity::class.java) { ShowMessageFromWX.Req().apply { message = msg }.toBundle(it) }
        assertEquals("order/42", ShadowToast.getTextOfLatestToast())
        // A response that is neither a login nor a message still finishes the entry activity.
        assertTrue(deliver(WXEntryActivity::class.java) { PayResp().toBundle(it) }.isFinishing)
    }
}
