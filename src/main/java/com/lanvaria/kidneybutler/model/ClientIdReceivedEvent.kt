/*
 * Immutable message object that wraps a single client id string.
 */
package com.lanvaria.kidneybutler.model

class ClientIdReceivedEvent (val clientId: String)
