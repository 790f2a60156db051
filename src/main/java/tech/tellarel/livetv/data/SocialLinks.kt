/*
 * Social page addresses, each defaulting to that platform's home page.
 */
package tech.tellarel.livetv.data

data class SocialLinks(
    val facebook: String = "https://www.facebook.com/",
    val whatsapp: String = "https://www.whatsapp.com/",
    val youtube: String = "https://www.youtube.com/",
)
