/*
 * Payment outcome as a success flag plus the callback string to answer.
 */
package com.lanvaria.kidneybutler.model

class PayedEvent (val success: Boolean, val callback: String)
