/*
 * Three switches, for comments, programme guide and custom ads, each enabled by default.
 */
package tech.tellarel.livetv.data

data class FeatureFlags(
    val comments: Boolean = true,
    val programmeGuide: Boolean = true,
    val customAds: Boolean = true,
)
