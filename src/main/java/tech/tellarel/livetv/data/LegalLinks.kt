/*
 * Holds the addresses of seven legal and information pages, each with a fixed default; bootstrap
 * fills all seven by position from the server's legal section.
 */
package tech.tellarel.livetv.data

data class LegalLinks(
    val about: String = "https://portal.example/about-us",
    val contact: String = "https://portal.example/contact-us",
    val privacy: String = "https://portal.example/privacy-policy",
    val terms: String = "https://portal.example/terms-and-conditions",
    val cookies: String = "https://portal.example/cookie-policy",
    val advertising: String = "https://portal.example/advertising-policy",
    val disclaimer: String = "https://portal.example/disclaimer",
)
