/*
 * Closed set of three theme choices, so a when over it can be exhaustive.
 */
package tech.tellarel.livetv

enum class ThemePreference { System, Light, Dark }
