package com.lanvaria.kidneybutler

import android.content.Context
import com.lanvaria.kidneybutler.model.AuthResponse
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import org.json.JSONObject

/**
 * WeChat login and pay through the OpenSDK, and the trade of a login code for the user's ids.
 */
object WxApi {
    // The app's WeChat Open Platform and WeChat Pay settings: placeholders, to be filled in.
    const val APP_ID = "wx0000000000000000"
    const val APP_SECRET = "00000000000000000000000000000000"
    const val MCH_ID = "0000000000"
    const val API_KEY = "00000000000000000000000000000000"

    // WeChat's OAuth access_token endpoint; a try or a test points it at a stand-in.
    var oauthUrl = "https://api.weixin.qq.com/sns/oauth2/access_token"

    var api: IWXAPI? = null

    fun reg(context: Context) {
        api = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        api!!.registerApp(APP_ID)
    }

    fun sendAuth(callback: String) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = callback
        api?.sendReq(req)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun goPay(prepayId: String, callback: String) {
        val req = PayReq()
        req.appId = APP_ID
        req.partnerId = MCH_ID
        req.prepayId = prepayId
        req.packageValue = "Sign=WXPay"
        req.nonceStr = UUID.randomUUID().toString().replace("-", "")
        req.timeStamp = (System.currentTimeMillis() / 1000).toString()
        req.extData = callback
        req.sign = sign(mapOf("appid" to req.appId, "partnerid" to req.partnerId, "prepayid" to req.prepayId,
                "package" to req.packageValue, "noncestr" to req.nonceStr, "timestamp" to req.timeStamp))
        api?.sendReq(req)
    }

    /** WeChat Pay's MD5 sign: the fields sorted by name as k=v&..., then &key=API_KEY, upper-case hex. */
    @Throws(NoSuchAlgorithmException::class)
    private fun sign(fields: Map<String, String>): String {
        val text = fields.toSortedMap().map { "${it.key}=${it.value}" }.joinToString("&") + "&key=" + API_KEY
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
    }

    @Throws(IOException::class)
    fun getOpenId(code: String): AuthResponse {
        val json = JSONObject(URL("$oauthUrl?appid=$APP_ID&secret=$APP_SECRET&code=" +
                URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code").readText())
        val res = AuthResponse()
        res.expires_in = json.optInt("expires_in")
        res.access_token = json.optString("access_token")
        res.refresh_token = json.optString("refresh_token")
        res.openid = json.optString("openid")
        res.scope = json.optString("scope")
        res.unionid = json.optString("unionid")
        return res
    }
}
