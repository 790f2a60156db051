/*
 * Immutable ad slot record with generated equality and copy; slug, names, sizes, status and both
 * flags are required, while provider, creative, media, advertiser and pixel dimensions may be
 * null.
 */
package tech.tellarel.livetv.data

data class AdSlot(
    val slug: String,
    val placementName: String,
    val placement: String,
    val webSize: String,
    val mobileSize: String,
    val placeholder: Boolean,
    val status: String,
    val provider: String?,
    val creativeType: String?,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val destinationUrl: String?,
    val contentText: String?,
    val mimeType: String?,
    val width: Int?,
    val height: Int?,
    val advertiserName: String?,
    val googleSlotId: String?,
    val testMode: Boolean,
)
