/*
 * Lets a system WebView page pick an image either from a file picker or from a new camera photo.
 * onShowFileChooser stores the WebView's callback and asks the activity for camera permission
 * through requestCamera, whose block calls start. start launches one chooser with both options
 * under request code 10000. onResult takes the outcome and answers the stored callbacks with the
 * picked URIs, the camera file, or null. mCameraFilePath is lateinit and is set only in start, so
 * start must run before onResult.
 */
package com.lanvaria.kidneybutler.js

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.lanvaria.kidneybutler.MainActivity
import java.io.File

class MyChromeClientSys(private val act: MainActivity) : WebChromeClient() {

    var cbs: ValueCallback<Array<Uri>>? = null
    var cb: ValueCallback<Uri>? = null

    private lateinit var mCameraFilePath: String

    private fun start() {


        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"


        // The camera writes its photo to a fresh file under DCIM/browser-photos
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val cameraDataDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                + File.separator + "browser-photos")
        cameraDataDir.mkdirs()
        // Each chooser gets its own path from the current millisecond, e.g. 123456 gives
        // browser-photos/123456.jpg, so an earlier photo is not overwritten.
        mCameraFilePath = cameraDataDir.absolutePath + File.separator + System.currentTimeMillis() + ".jpg"
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(mCameraFilePath)))



        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "请选择要上传的文件")
        act.startActivityForResult(chooserIntent, 10000)

    }

    override fun onShowFileChooser(webView: WebView?, valueCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        cbs = valueCallback
        // Clearing cb means onResult reports only to the multi-URI callback for this request.
        cb = null
        act.requestCamera {
            start()
        }
        return true
    }
    fun onResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null && (data.data != null || data.clipData != null)) {
            cb?.onReceiveValue(data.data)

            if (cbs!=null) {
                val dataStr = data.dataString
                val clipData = data.clipData

                // A multiple selection arrives as clipData, e.g. three items become a three-URI
                // array; a single pick comes as dataString.
                if (clipData != null) {
                    val results = mutableListOf<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        results.add(clipData.getItemAt(i).uri)
                    }
                    cbs?.onReceiveValue(results.toTypedArray())
                } else if (dataStr != null) {
                    cbs?.onReceiveValue(arrayOf(Uri.parse(dataStr)))
                }
            }
        } else {
            // No picked URI (a camera may answer OK with an empty intent): fall back to the photo the
            // camera may have written
            if (File(mCameraFilePath).exists()) {
                cb?.onReceiveValue(Uri.fromFile(File(mCameraFilePath)))
                cbs?.onReceiveValue(arrayOf(Uri.fromFile(File(mCameraFilePath))))
            } else {
                cb?.onReceiveValue(null)
                // Answering null reports a cancelled choice, so the WebView's pending file request
                // is not left unanswered.
                cbs?.onReceiveValue(null)
            }
        }

    }
}
