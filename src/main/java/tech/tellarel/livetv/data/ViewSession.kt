/*
 * Session uuid, heartbeat seconds (at least 15) and stats from startView.
 */
package tech.tellarel.livetv.data

data class ViewSession(
    val uuid: String,
    val heartbeatSeconds: Int,
    val stats: EngagementStats,
)
