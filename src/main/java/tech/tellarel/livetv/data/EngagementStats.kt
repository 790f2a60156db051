/*
 * Holds viewer, view, comment, like, share and favorite counts plus liked and favorited flags.
 */
package tech.tellarel.livetv.data

/**
 * All fields default to zero or false.
 */
data class EngagementStats(
    val currentViewers: Int = 0,
    val totalViews: Int = 0,
    val totalComments: Int = 0,
    val totalLikes: Int = 0,
    val totalShares: Int = 0,
    val totalFavorites: Int = 0,
    val liked: Boolean = false,
    val favorited: Boolean = false,
)
