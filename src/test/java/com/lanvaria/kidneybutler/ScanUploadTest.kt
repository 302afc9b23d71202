/*
 * Checks how MainActivity handles the bridge's scan call and the page's file input. Each of them
 * starts an activity for result, and the test feeds a result back with receiveResult, then reads
 * the page URL or the values in answers. The scanner uses request code 10001, the permission
 * request (which Robolectric records as a started activity) uses 10086, and the file chooser uses
 * 10000. answers collects, in order, every value the file input's ValueCallback receives.
 */
package com.lanvaria.kidneybutler

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** QR scan and photo upload on the X5 WebView. */
class ScanUploadTest : AppTest() {
    /**
     * The three permissions the upload path asks for, all granted or all denied together by
     * choose.
     */
    private val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val answers = mutableListOf<Array<Uri>?>()

    /** The page's file input asks for a file; returns the chooser the app started, if any. */
    private fun choose(grant: Int): Intent? {
        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { answers.add(it) }, null)
        assertEquals(10086, shadowOf(act).nextStartedActivityForResult.requestCode)
        // The grant is also recorded in the shadow app, so later file inputs find the permissions
        // held and open the chooser without asking.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*perms)
        act.onRequestPermissionsResult(10086, perms, IntArray(perms.size) { grant })
        // Null after a denial, because no chooser is started then.
        return shadowOf(act).nextStartedActivityForResult?.also { assertEquals(10000, it.requestCode) }?.intent
    }

    @Test
    fun scanAnswersCallbackWithQuotedTextOrEmptyOnFailure() {
        start()
        bridge.scan("onScan")
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(10001, started.requestCode)
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        // The scanned text contains quotes, so the page gets a double-quoted literal with the
        // inner quotes escaped.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent()
                .putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS).putExtra(CodeUtils.RESULT_STRING, "say \"hi\""))
        assertEquals("javascript:onScan(\"say \\\"hi\\\"\")", lastUrl)

        // Runs the real scanner and hands back whatever result it set. That result is not a
        // success, so the callback gets an empty quoted string.
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        shadowOf(act).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("javascript:onScan('')", lastUrl)
    }

    @Test
    fun uploadAnswersPickedUrisCameraPhotoOrNull() {
        start()
        val chooser = choose(PackageManager.PERMISSION_GRANTED)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picked = Uri.parse("content://media/images/1")
        // A single pick comes back as the result's data URI.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.removeAt(0))

        // permissions now granted: the chooser opens at once
        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { answers.add(it) }, null)
        // Several picks come back in clipData, and the callback gets every URI in clip order.
        val many = Intent().apply { clipData = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(Uri.parse("content://media/images/2"))) } }
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, many)
        assertArrayEquals(arrayOf(picked, Uri.parse("content://media/images/2")), answers.removeAt(0))

        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { answers.add(it) }, null)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_CANCELED, null)
        // A cancel answers the callback with null, not with an empty array.
        assertNull(answers.removeAt(0))

        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { answers.add(it) }, null)
        val next = shadowOf(act).nextStartedActivity
        // The camera intent is the chooser's first initial intent. Its EXTRA_OUTPUT names the file
        // the photo should go to, and the test writes that file as a camera would.
        val camera = next.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(photo.path!!).apply { parentFile!!.mkdirs(); writeText("jpeg") }
        // as many camera apps do, OK comes with an intent that holds no URI
        shadowOf(act).receiveResult(next, Activity.RESULT_OK, Intent())
        // With no URI in the result, the answer falls back to the camera's EXTRA_OUTPUT URI.
        assertArrayEquals(arrayOf(photo), answers.removeAt(0))
    }

    @Test
    fun deniedPermissionToastsAndOpensNoChooser() {
        start()
        // A denial leaves the callback unanswered, so answers stays empty.
        assertNull(choose(PackageManager.PERMISSION_DENIED))
        assertEquals("需要您的授权才能上传文件！", ShadowToast.getTextOfLatestToast())
        assertEquals(0, answers.size)
    }
}
