// Stand-in for ShareSDK's WeChat handler (cn.sharesdk.wechat.utils); ShareSDK is not served here.
// It reads WeChat's requests with the real OpenSDK and hands their messages to the two callbacks.
package cn.sharesdk.wechat.utils

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXAppExtendObject(var extInfo: String? = null)

class WXMediaMessage(var mediaObject: Any? = null)

open class WechatHandlerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq) {
                if (req is GetMessageFromWX.Req) onGetMessageFromWXReq(WXMediaMessage())
                if (req is ShowMessageFromWX.Req) {
                    val obj = req.message?.mediaObject
                    onShowMessageFromWXReq(WXMediaMessage(if (obj is com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) WXAppExtendObject(obj.extInfo) else obj))
                }
            }

            override fun onResp(resp: BaseResp) {}
        })
    }

    open fun onGetMessageFromWXReq(msg: WXMediaMessage?) {}

    open fun onShowMessageFromWXReq(msg: WXMediaMessage?) {}
}
