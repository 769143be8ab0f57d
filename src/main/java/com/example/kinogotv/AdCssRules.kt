/*
 * Wraps a list of AdCssRule values in one data class value.
 */
package com.example.kinogotv

data class AdCssRules(
    val rules: List<AdCssRule>
)
