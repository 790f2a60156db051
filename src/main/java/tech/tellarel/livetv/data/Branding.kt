/*
 * Display texts and an optional logo URL, each with a default that is used when a value is
 * omitted.
 */
package tech.tellarel.livetv.data

data class Branding(
    val appName: String = "Northwind Live TV",
    val heading: String = "Watch Live TV",
    val tagline: String = "Live channels, direct to your device.",
    val logoUrl: String? = null,
)
