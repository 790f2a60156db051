/*
 * One viewer comment, as parseComment builds it from comment JSON.
 */
package tech.tellarel.livetv.data

data class ViewerComment(
    val id: Long,
    val viewerName: String,
    val avatarUrl: String?,
    val body: String,
    val likeCount: Int,
    val createdAt: String,
)
