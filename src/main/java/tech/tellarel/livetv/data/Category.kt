/*
 * Describes a channel category with optional icon and banner URLs and a channel count.
 */
package tech.tellarel.livetv.data

data class Category(
    val id: Long,
    val name: String,
    val slug: String,
    val iconUrl: String?,
    val bannerUrl: String?,
    val channelCount: Int,
)
