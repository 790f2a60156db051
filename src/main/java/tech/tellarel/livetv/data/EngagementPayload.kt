/*
 * Pairs engagement counts with a comments-enabled flag and the comment list.
 */
package tech.tellarel.livetv.data

data class EngagementPayload(
    val stats: EngagementStats,
    val commentsEnabled: Boolean,
    val comments: List<ViewerComment>,
)
