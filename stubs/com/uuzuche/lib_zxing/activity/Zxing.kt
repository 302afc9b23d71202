// Stand-in for lib_zxing's scanner (com.uuzuche.lib_zxing.activity); it is not served here, and the
// camera it reads codes with is a device these machines lack.
package com.uuzuche.lib_zxing.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object CodeUtils {
    const val RESULT_TYPE = "result_type"
    const val RESULT_STRING = "result_string"
    const val RESULT_SUCCESS = 1
    const val RESULT_FAILED = 2
}

object ZXingLibrary {
    /** The real library sizes its viewfinder to the screen here; this scanner shows none. */
    fun initDisplayOpinion(context: Context) {}
}

/** The scanner screen: with no camera it reads nothing and answers a failed scan. */
class CaptureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED).putExtra(CodeUtils.RESULT_STRING, ""))
        finish()
    }
}
