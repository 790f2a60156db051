/*
 * Wraps content in MaterialTheme with one of two fixed colour schemes, chosen only by the
 * darkTheme flag. The caller decides the flag, and there is no dynamic or system-derived colour
 * here.
 */
package tech.tellarel.livetv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * In the dark scheme, primary is the cyan brand colour with navy content on it. Roles not listed
 * keep the darkColorScheme defaults.
 */
private val DarkColorScheme =
    darkColorScheme(
        primary = TellarelCyan,
        onPrimary = TellarelNavy,
        primaryContainer = Color(0xFF173A65),
        onPrimaryContainer = Color(0xFFE4F4FF),
        secondary = Color(0xFFAFC6FF),
        onSecondary = TellarelNavy,
        secondaryContainer = Color(0xFF1A2F52),
        background = Color(0xFF060E1A),
        onBackground = Color(0xFFF3F7FD),
        surface = Color(0xFF0D1929),
        onSurface = Color(0xFFF3F7FD),
        surfaceVariant = Color(0xFF14243A),
        onSurfaceVariant = Color(0xFFA9B9CC),
        error = Color(0xFFFF8090),
        outline = Color(0xFF2A3C54),
    )

/**
 * The light scheme sets the same roles as the dark one, with a blue primary, violet secondary and
 * white surfaces. Roles not listed take the lightColorScheme defaults.
 */
private val LightColorScheme =
    lightColorScheme(
        primary = TellarelBlue,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE7EEFF),
        onPrimaryContainer = Color(0xFF163A8D),
        secondary = TellarelViolet,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFF0EAFF),
        background = TellarelCanvas,
        onBackground = TellarelInk,
        surface = Color.White,
        onSurface = TellarelInk,
        surfaceVariant = Color(0xFFEAF0F7),
        onSurfaceVariant = TellarelMuted,
        error = Color(0xFFC63145),
        outline = TellarelLine,
    )

@Composable
fun TellarelLiveTVTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    val colorScheme =
        if (darkTheme) {
            DarkColorScheme
        } else {
            LightColorScheme
        }

    // Typography is the same for both schemes; only the colours differ between light and dark.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
