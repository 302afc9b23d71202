/*
 * Immutable pair of a prepay id and a callback string.
 */
package com.lanvaria.kidneybutler.model

class PayEvent (val prepayId: String, val callback: String)
