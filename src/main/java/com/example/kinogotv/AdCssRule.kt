/*
 * Holds one domain string with its list of selector strings; equality compares both.
 */
package com.example.kinogotv

data class AdCssRule(
    val domain: String,
    val selectors: List<String>
)
