/*
 * Groups four read-only settings: a start URL, a user agent and two string lists.
 */
package com.example.kinogotv

data class AppConfig(
    val startUrl: String,
    val userAgent: String,
    val adHosts: List<String>,
    val adUrlPatterns: List<String>
)
