/*
 * Mutable holder for token response fields, each defaulting to zero or empty.
 */
package com.lanvaria.kidneybutler.model

class AuthResponse {
    var expires_in = 0
    var access_token = ""
    var refresh_token = ""
    var openid = ""
    var scope = ""
    var unionid = ""
}
