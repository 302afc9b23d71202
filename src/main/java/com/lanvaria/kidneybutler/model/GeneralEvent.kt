/*
 * Immutable message object identified only by a free-form type string.
 */
package com.lanvaria.kidneybutler.model

class GeneralEvent (val type: String)
