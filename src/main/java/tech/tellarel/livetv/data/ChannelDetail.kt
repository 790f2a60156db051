/*
 * Groups one channel's data: an optional playback source plus fallback sources, engagement counts,
 * related channels, category navigation and ad slots.
 */
package tech.tellarel.livetv.data

data class ChannelDetail(
    val channel: Channel,
    val description: String,
    val ownerName: String,
    val playback: StreamSource?,
    val fallbacks: List<StreamSource>,
    val engagement: EngagementStats,
    val related: List<Channel>,
    val categoryNavigation: List<Category>,
    val adSlots: List<AdSlot>,
)
