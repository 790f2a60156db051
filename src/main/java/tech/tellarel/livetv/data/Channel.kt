/*
 * Describes one channel: its identity, descriptive text, optional images and category, location
 * fields, a share URL, and boolean switches for featuring, verification, comments and ads.
 */
package tech.tellarel.livetv.data

data class Channel(
    val id: Long,
    val name: String,
    val slug: String,
    val shortDescription: String,
    val logoUrl: String?,
    val thumbnailUrl: String?,
    val coverUrl: String?,
    val category: Category?,
    val language: String,
    val country: String,
    val state: String,
    val district: String,
    val featured: Boolean,
    val verified: Boolean,
    val commentsEnabled: Boolean,
    val adsEnabled: Boolean,
    val shareUrl: String,
)
