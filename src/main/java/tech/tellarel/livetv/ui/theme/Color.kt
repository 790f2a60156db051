/*
 * Named brand colours as ARGB values, some of which the light and dark colour schemes in Theme.kt
 * use.
 */
package tech.tellarel.livetv.ui.theme

import androidx.compose.ui.graphics.Color

val TellarelBlue = Color(0xFF275DDB)

val TellarelCyan = Color(0xFF22C5D6)

val TellarelViolet = Color(0xFF7047EB)

val TellarelCoral = Color(0xFFFF5C73)

val TellarelNavy = Color(0xFF071326)

val TellarelNavySoft = Color(0xFF10233C)

val TellarelInk = Color(0xFF111D2E)

val TellarelCanvas = Color(0xFFF2F6FB)

val TellarelLine = Color(0xFFDDE5EF)

val TellarelMuted = Color(0xFF64748B)
