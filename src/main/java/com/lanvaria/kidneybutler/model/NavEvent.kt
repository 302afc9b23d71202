/*
 * Navigation target url, with a reload flag that defaults to false when omitted.
 */
package com.lanvaria.kidneybutler.model

class NavEvent (val url: String, val reload: Boolean = false)
