/*
 * One playable stream: address, protocol, MIME type and parsed headers.
 */
package tech.tellarel.livetv.data

data class StreamSource(
    val name: String,
    val url: String,
    val protocol: String,
    val mimeType: String,
    val headers: Map<String, String>,
)
