/*
 * Passes incoming intents to the WeChat SDK through the shared WxApi.api and turns its callbacks
 * into app actions. An authorization response is copied into an AuthedEvent, posted on the default
 * EventBus, and then the activity finishes. A payment response is printed and also finishes the
 * activity. Message requests from WeChat either relaunch the app or show extension info in a
 * toast.
 */
package com.lanvaria.kidneybutler.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.sharesdk.wechat.utils.WXAppExtendObject
import cn.sharesdk.wechat.utils.WXMediaMessage
import cn.sharesdk.wechat.utils.WechatHandlerActivity
import com.lanvaria.kidneybutler.WxApi
import com.lanvaria.kidneybutler.model.AuthedEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

class WXEntryActivity : WechatHandlerActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If WxApi.api is still null, nothing is dispatched, so onResp never runs for this intent.
        WxApi.api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the intent just handed to
        // the SDK.
        setIntent(intent)
        WxApi.api?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {}

    override fun onResp(br: BaseResp) {
        if (br is SendAuth.Resp) {

            val event = AuthedEvent()
            event.errCode = br.errCode
            // Null fields become empty strings because AuthedEvent holds non-null strings; for
            // example, a response whose code is null posts code as an empty string.
            event.code = br.code ?: ""
            event.url = br.url ?: ""
            event.state = br.state ?: ""
            EventBus.getDefault().post(event)

            finish()
        }
        if (br is PayResp) {
            println(br.errCode)
            println(br.prepayId)

            finish()
        }
    }

    override fun onGetMessageFromWXReq(msg: WXMediaMessage?) {
        if (msg != null) {
            val iLaunchMyself = packageManager.getLaunchIntentForPackage(packageName)
            startActivity(iLaunchMyself)
        }
    }

    override fun onShowMessageFromWXReq(msg: WXMediaMessage?) {
        if (msg != null && msg.mediaObject is WXAppExtendObject) {
            val obj = msg.mediaObject as WXAppExtendObject
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show()
        }
    }
}
