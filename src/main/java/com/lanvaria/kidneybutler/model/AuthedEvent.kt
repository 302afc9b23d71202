/*
 * Mutable authorization result where the strings start empty and errCode starts at zero.
 */
package com.lanvaria.kidneybutler.model

class AuthedEvent {
    var errCode = 0;
    var code = "";
    var state = "";
    var url = "";
}
