/*
 * Carries a current and a previous url, both defaulting to empty strings.
 */
package com.lanvaria.kidneybutler.model

class LoadEvent (val url: String = "", val prevUrl: String = "")
