/*
 * Hosts one web page in either an X5 WebView (QbSdk) or the system WebView and connects that page
 * to native features through EventBus. onCreate reads preferences, starts X5 setup and registers
 * for events. onPostCreate then builds whichever view applies, and the viewLoaded flag makes sure
 * only the first builder runs. Subscribers receive events such as login, pay, scan and navigation,
 * and answer the page by loading javascript: URLs into both wv and sysWv, with the null one
 * skipped by safe calls. Values that must survive asynchronous returns are kept in fields:
 * clientId, isLoaded and scanCallback.
 */
package com.lanvaria.kidneybutler

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.github.kayvannj.permission_utils.Func
import com.github.kayvannj.permission_utils.PermissionUtil
import com.igexin.sdk.PushManager
import com.lanvaria.kidneybutler.js.JsInterface
import com.lanvaria.kidneybutler.js.MyChromeClient
import com.lanvaria.kidneybutler.js.MyChromeClientSys
import com.lanvaria.kidneybutler.js.MyClient
import com.lanvaria.kidneybutler.js.MyClientSys
import com.lanvaria.kidneybutler.model.AuthResponse
import com.lanvaria.kidneybutler.model.AuthedEvent
import com.lanvaria.kidneybutler.model.ClientIdReceivedEvent
import com.lanvaria.kidneybutler.model.GeneralEvent
import com.lanvaria.kidneybutler.model.LoadEvent
import com.lanvaria.kidneybutler.model.LoginRequest
import com.lanvaria.kidneybutler.model.NavEvent
import com.lanvaria.kidneybutler.model.PayEvent
import com.lanvaria.kidneybutler.model.PayedEvent
import com.lanvaria.kidneybutler.model.ScanEvent
import com.mcxiaoke.koi.async.isContextAlive
import com.pawegio.kandroid.runDelayed
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.sdk.WebView
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.uuzuche.lib_zxing.activity.ZXingLibrary
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    var wv: WebView? = null
    var sysWv: android.webkit.WebView? = null
    private var requestObject: PermissionUtil.PermissionRequestObject? = null
    private var clientId: String? = null
    /**
     * Picks which view onNavEvent and onActivityResult act on. It starts from the stored
     * preference and is then overwritten by whichever of loadWithX5 or load actually builds the
     * view.
     */
    private var useX5 = false
    /**
     * Set by the first builder to run, so a late X5 callback cannot add a second view.
     */
    private var viewLoaded = false


    /**
     * All four clients are created with this activity. chromeClient and chromeClientSys also
     * receive the results for request code 10000.
     */
    private val chromeClient = MyChromeClient(this)
    private val myClient = MyClient(this)
    private val myClientSys = MyClientSys(this)
    private val chromeClientSys = MyChromeClientSys(this)

    private var lastVersion: Int = 0
    private var useCache: Boolean = true

    /**
     * Relaunches the app's launch intent with CLEAR_TOP and finishes this instance. The !!
     * requires the package to have a launch intent.
     */
    private fun restart() {
        val i = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // onCoreInitFinished stores true here, so a launch that comes after the X5 core has
        // initialised goes straight to X5.
        useX5 = prefs().getBoolean("useX5", false)
        lastVersion = prefs().getInt("lastVersion", 0)
        // the web cache is bypassed on the first start of a different version
        if (lastVersion != 302000) {
            useCache = false
        }
        setPref("lastVersion", 302000)


        QbSdk.setTbsListener(object : TbsListener {
            override fun onInstallFinish(code: Int) {
                Log.i("x5", "installed")
            }

            override fun onDownloadProgress(progress: Int) {
                Log.i("x5", "download $progress%")
            }

            override fun onDownloadFinish(code: Int) {
                Log.i("x5", "downloaded")
            }
        })
        // Lets the X5 core download over a non-Wi-Fi connection.
        QbSdk.setDownloadWithoutWifi(true)
        // Setup starts only when the core is not yet initialised. Its callbacks can arrive after
        // onPostCreate has already built the system view, and in that case loadWithX5 returns
        // without doing anything because of viewLoaded.
        if (!QbSdk.isTbsCoreInited()) {


            QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                    Log.i("x5", "core inited")
                    // commit writes the preference synchronously, before the view callback can
                    // restart the activity.
                    prefs().edit().putBoolean("useX5", true).commit()
                }

                override fun onViewInitFinished(isX5Core: Boolean) {
                    Log.i("x5", "view inited")
                    // If no X5 core is available, the activity restarts. If the X5 core is
                    // available, the X5 view is built.
                    if (!isX5Core) {
                        restart()
                    } else {
                        loadWithX5()
                    }
                }
            })
        }



        // Paired with unregister in onDestroy. Every @Subscribe method below runs on the main
        // thread.
        EventBus.getDefault().register(this)
        WxApi.reg(this)

        ZXingLibrary.initDisplayOpinion(this);

        // Starts the push SDK with this app's service classes, using the application context.
        PushManager.getInstance().initialize(this.applicationContext, PushService::class.java)
        PushManager.getInstance().registerPushIntentService(this.applicationContext, IntentService::class.java)

        (findViewById(R.id.back) as ImageView).onClick {

            onBackPressed()

        }
    }

    /**
     * Set by the first LoadEvent and never reset. It tells clientIdReceived whether the page can
     * take the id right away.
     */
    private var isLoaded: Boolean = false
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loaded(le: LoadEvent) {
        this.isLoaded = true
        (findViewById(R.id.splash) as ImageView).setImageDrawable(null)
        (findViewById(R.id.splash) as ImageView).visibility = View.GONE
        if (clientId != null) {
            val js = "javascript:setClientId('$clientId')"
            wv?.loadUrl(js)
            sysWv?.loadUrl(js)
            clientId = null
        }

        // The back arrow is shown only for URLs that contain this fragment. INVISIBLE keeps its
        // layout space.
        if (le.url.contains("niaodaifu")) {
            (findViewById(R.id.back) as ImageView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.back) as ImageView).visibility = View.INVISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun clientIdReceived(evt: ClientIdReceivedEvent) {
        // If the page has not loaded yet, the id waits here until loaded() delivers it.
        this.clientId = evt.clientId
        if (isLoaded) {
            val js = "javascript:setClientId('$clientId')"
            wv?.loadUrl(js)
            sysWv?.loadUrl(js)
        }
    }

    /**
     * Adds an X5 WebView to the main frame, exposes JsInterface to the page as "android", applies
     * the settings and loads the start page.
     */
    private fun loadWithX5() {
        if (!viewLoaded) {
            useX5 = true
            wv = WebView(this)
            (findViewById(R.id.main) as FrameLayout).addView(wv)


            wv!!.webViewClient = myClient;

            wv!!.webChromeClient = chromeClient

            wv!!.addJavascriptInterface(JsInterface(this), "android")
            wv!!.settings.javaScriptEnabled = true
            wv!!.settings.allowFileAccess = false;
            wv!!.settings.layoutAlgorithm = com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.NORMAL;
            wv!!.settings.setSupportZoom(false);
            wv!!.settings.setSupportMultipleWindows(false);

            wv!!.settings.setAppCacheEnabled(false)
            wv!!.settings.domStorageEnabled = true;

            // useCache false, on the first launch after the stored marker changes, forces
            // LOAD_NO_CACHE. Otherwise cached content is used before the network.
            if (useCache) {
                wv!!.settings.cacheMode = com.tencent.smtt.sdk.WebSettings.LOAD_CACHE_ELSE_NETWORK;
            } else {
                wv!!.settings.cacheMode = com.tencent.smtt.sdk.WebSettings.LOAD_NO_CACHE;
            }
            WebView.setWebContentsDebuggingEnabled(false);
            wv!!.setVerticalScrollBarEnabled(false);
            // The extension can be null, hence the safe call.
            wv!!.x5WebViewExtension?.setScrollBarFadingEnabled(false)
            wv!!.loadUrl("https://application.clinic.example/h5/doctor/index")
            viewLoaded = true
        }
    }

    /**
     * Does the same as loadWithX5, but on the system WebView and its own clients.
     */
    private fun load() {
        if (!viewLoaded) {
            useX5 = false

            sysWv = android.webkit.WebView(this)


            (findViewById(R.id.main) as FrameLayout).addView(sysWv)


            sysWv!!.webViewClient = myClientSys;

            sysWv!!.webChromeClient = chromeClientSys

            sysWv!!.addJavascriptInterface(JsInterface(this), "android")
            sysWv!!.settings.javaScriptEnabled = true
            sysWv!!.settings.allowFileAccess = false;
            sysWv!!.settings.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.NORMAL;
            sysWv!!.settings.setSupportZoom(false);
            sysWv!!.settings.setSupportMultipleWindows(false);

            sysWv!!.settings.setAppCacheEnabled(false)
            sysWv!!.settings.domStorageEnabled = true;

            if (useCache) {
                sysWv!!.settings.cacheMode = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK;
            } else {
                sysWv!!.settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE;
            }
            android.webkit.WebView.setWebContentsDebuggingEnabled(false);
            sysWv!!.setVerticalScrollBarEnabled(false);
            sysWv!!.loadUrl("https://application.clinic.example/h5/doctor/index")
            viewLoaded = true
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This build flag swaps the splash image before the splash is raised above the web
        // content.
        if (BuildConfig.isDoc) {
            (findViewById(R.id.splash) as ImageView).setImageResource(R.drawable.launchdoc)
        }
        (findViewById(R.id.splash) as ImageView).bringToFront()

        (findViewById(R.id.splash) as ImageView).invalidate()
        // X5 is used when its core is already initialised or the stored preference asks for it.
        // Otherwise the system view is built.
        if (QbSdk.isTbsCoreInited() || useX5) {
            loadWithX5()
        } else {
            load()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goAuth(req: LoginRequest) {
        // The page supplies the callback name, and WxApi handles the rest of the login.
        WxApi.sendAuth(req.callback)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun goPay(evt: PayEvent) {
        WxApi.goPay(evt.prepayId, evt.callback)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayed(evt: PayedEvent) {
        // An empty callback name sends nothing back. success is placed inside single quotes, so
        // the page function receives it as a string.
        if (evt.callback.length != 0) {
            wv?.loadUrl("javascript:${evt.callback}('${evt.success}')")
            sysWv?.loadUrl("javascript:${evt.callback}('${evt.success}')")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onAuthed(event: AuthedEvent) {
        // A non-zero errCode shows a toast and calls setOpenId with two empty strings, so the page
        // still receives an answer.
        if (event.errCode != 0) {
            toast("您已取消微信授权")
            wv?.loadUrl("javascript:setOpenId('','')")
            sysWv?.loadUrl("javascript:setOpenId('','')")
        } else {
            // getOpenId runs off the main thread. Its result is passed back through runOnUiThread
            // because the WebViews must be used on the UI thread.
            bg {
                // a failed trade answers the page with empty ids
                val authed = try { WxApi.getOpenId(event.code) } catch (e: Exception) { AuthResponse() }

                runOnUiThread {
                    val js = "javascript:setOpenId('${authed.openid}', '${authed.unionid}')"
                    wv?.loadUrl(js)
                    sysWv?.loadUrl(js)
                }

            }
        }
    }


    /**
     * The callback used if a scan result arrives before any ScanEvent has set one.
     */
    private var scanCallback: String = "android.toast"


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun scan(event: ScanEvent) {
        val i = Intent(this, CaptureActivity::class.java)
        this.scanCallback = event.callback
        // onActivityResult matches this request code.
        startActivityForResult(i, 10001)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGeneralEvent(event: GeneralEvent) {
        // Only "clearHistory" is handled; other types are ignored. It runs after 100 ms.
        when (event.type) {
            "clearHistory" -> {
                runDelayed(100) {
                    wv?.clearHistory()
                    sysWv?.clearHistory()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNavEvent(evt: NavEvent) {
        // A reload loads the URL directly. Otherwise the history is searched from newest to oldest
        // for an exact URL match and moves there. Example: with 5 entries, current index 4 and a
        // match at index 1, steps = 1 - 4 = -3, so the view goes back three pages. A match at a
        // newer index gives a positive step and moves forward. With no match, the URL is loaded.
        if (evt.reload) {
            wv?.loadUrl(evt.url)
            sysWv?.loadUrl(evt.url)
        } else {
            if (!useX5) {
                // The !! assumes the view matching useX5 was built.
                val backForwardList = sysWv!!.copyBackForwardList()
                val currentIndex = backForwardList.currentIndex


                var previous = -1
                for (i in backForwardList.size - 1 downTo 0) {
                    if (backForwardList.getItemAtIndex(i).url == evt.url) {
                        previous = i
                        break
                    }
                }
                if (previous >= 0) {
                    val steps = previous - currentIndex
                    sysWv!!.goBackOrForward(steps)
                } else {
                    sysWv!!.loadUrl(evt.url)
                }
            } else {
                val backForwardList = wv!!.copyBackForwardList()
                val currentIndex = backForwardList.currentIndex


                var previous = -1
                for (i in backForwardList.size - 1 downTo 0) {
                    if (backForwardList.getItemAtIndex(i).url == evt.url) {
                        previous = i
                        break
                    }
                }
                if (previous >= 0) {
                    val steps = previous - currentIndex
                    wv!!.goBackOrForward(steps)
                } else {
                    wv!!.loadUrl(evt.url)
                }
            }
        }
    }

    /**
     * Results go to the view matching useX5. Request 10000 is passed to the chrome client. Request
     * 10001 is a scan result, and a null data Intent or a null extras bundle sends nothing to the
     * page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!useX5) {
            when (requestCode) {
                10000 -> {
                    chromeClientSys.onResult(resultCode, data)
                }
                10001 -> {
                    if (null != data) {
                        val bundle = data.extras
                        if (bundle == null) {
                            return
                        }
                        if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                            val result = bundle.getString(CodeUtils.RESULT_STRING)

                            // the scanned text is passed as an escaped JS string literal
                            sysWv!!.loadUrl("javascript:" + scanCallback + "(${JSONObject.quote(result.toString())})")
                        } else {
                            // A scan that did not succeed calls the callback with an empty string.
                            sysWv!!.loadUrl("javascript:" + scanCallback + "('')")
                        }
                    }
                }
            }
        } else {
            when (requestCode) {
                10000 -> {
                    chromeClient.onResult(resultCode, data)
                }
                10001 -> {
                    if (null != data) {
                        val bundle = data.extras
                        if (bundle == null) {
                            return
                        }
                        if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                            val result = bundle.getString(CodeUtils.RESULT_STRING)

                            // the scanned text is passed as an escaped JS string literal
                            wv!!.loadUrl("javascript:" + scanCallback + "(${JSONObject.quote(result.toString())})")
                        } else {
                            // Same as the system branch: a failed scan passes an empty string.
                            wv!!.loadUrl("javascript:" + scanCallback + "('')")
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for camera and storage permissions with request code 10086. cb runs only when every
     * permission is granted. Any denial shows a toast, but only while the activity is still alive.
     * The request object is kept so onRequestPermissionsResult can forward the results to it.
     */
    fun requestCamera(cb: () -> Unit) {
        requestObject = PermissionUtil.with(this).request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onAllGranted(
                        object : Func() {
                            override fun call() {
                                cb()
                            }
                        }
                )
                .onAnyDenied(
                        object : Func() {
                            override fun call() {
                                if (this@MainActivity.isContextAlive()) {
                                    toast("需要您的授权才能上传文件！")
                                }
                            }
                        }
                )
                .ask(10086);
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // If nothing has been requested yet, requestObject is null and the call is skipped.
        requestObject?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Set when the activity is constructed, so a back press within 500 ms of creation also exits.
     */
    private var lastBackTap = Calendar.getInstance()

    override fun onBackPressed() {
        // Example: a tap at time t followed by one at t+300 ms exits the app, while a tap at t+600
        // ms takes the normal back path and resets the timer.
        if (Calendar.getInstance().timeInMillis < (lastBackTap.timeInMillis + 500)) {
            exit()
        } else {
            lastBackTap = Calendar.getInstance()

            // The field is copied into a local value so the null check smart-casts. A view goes
            // back in its own history only if its URL does not contain the excluded host and it
            // has something to go back to.
            val tmpWv = wv
            if (tmpWv != null) {
                val url = tmpWv.url
                if (url != null && !url.contains("notes.example")) {
                    if (tmpWv.canGoBack()) {
                        tmpWv.goBack()
                        return
                    }
                }
            }
            val tmpSysWv = sysWv
            if (tmpSysWv != null) {
                val url = tmpSysWv.url
                if (url != null && !url.contains("notes.example")) {
                    if (tmpSysWv.canGoBack()) {
                        tmpSysWv.goBack()
                        return
                    }
                }
            }
            // When neither view goes back natively, the page's back() function decides what to do.
            runJs("back()")


        }
    }

    /**
     * Runs the script in whichever view exists.
     */
    private fun runJs(js: String) {
        wv?.loadUrl("javascript:" + js)
        sysWv?.loadUrl("javascript:" + js)
    }


    /**
     * Removes child views, clears the tag and history, and destroys both views before finishing,
     * so nothing touches them after destroy.
     */
    private fun exit() {
        wv?.removeAllViews()
        wv?.tag = null
        wv?.clearHistory()
        wv?.destroy()

        sysWv?.removeAllViews()
        sysWv?.tag = null
        sysWv?.clearHistory()
        sysWv?.destroy()


        finish()

    }


}
