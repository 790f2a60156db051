/*
 * Groups category, featured-channel, live-channel and ad-slot lists into one value.
 */
package tech.tellarel.livetv.data

data class HomePayload(
    val categories: List<Category>,
    val featured: List<Channel>,
    val live: List<Channel>,
    val adSlots: List<AdSlot>,
)
