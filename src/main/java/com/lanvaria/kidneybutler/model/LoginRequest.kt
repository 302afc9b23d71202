/*
 * Mutable request holder with one callback string, empty by default.
 */
package com.lanvaria.kidneybutler.model

class LoginRequest {
    var callback = ""
}
