/*
 * Bundles branding, legal and social links, feature flags, home and channel ad slots, and a
 * heartbeat interval in seconds.
 */
package tech.tellarel.livetv.data

data class BootstrapConfig(
    val branding: Branding,
    val legal: LegalLinks,
    val social: SocialLinks,
    val features: FeatureFlags,
    val homeAds: List<AdSlot>,
    val channelAds: List<AdSlot>,
    val heartbeatSeconds: Int,
)
