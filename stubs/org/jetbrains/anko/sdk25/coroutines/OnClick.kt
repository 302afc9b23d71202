// Stand-in for Anko's onClick (org.jetbrains.anko.sdk25.coroutines); Anko is not served here.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }
