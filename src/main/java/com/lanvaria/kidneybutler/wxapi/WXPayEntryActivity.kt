/*
 * Plain activity that passes incoming intents to the shared WxApi.api and reports payment results.
 * A PayResp becomes a PayedEvent on the default EventBus. The event counts as successful only when
 * errCode is 0 and carries extData as its callback.
 */
package com.lanvaria.kidneybutler.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvaria.kidneybutler.WxApi
import com.lanvaria.kidneybutler.model.PayedEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxApi.api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WxApi.api?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
    }

    override fun onResp(baseResp: BaseResp) {
        if (baseResp is PayResp) {
            EventBus.getDefault().post(
                PayedEvent(baseResp.errCode == 0, baseResp.extData)
            )
        }
        // Finishing sits outside the type check, so any response type closes the activity.
        finish()
    }
}
