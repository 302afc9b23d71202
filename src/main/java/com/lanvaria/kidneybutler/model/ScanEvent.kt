/*
 * Immutable message object that holds only a callback string.
 */
package com.lanvaria.kidneybutler.model

class ScanEvent (val callback: String)
