/*
 * Hosts the Compose UI. It collects the view model's state, turns the theme preference into a dark
 * or light flag, and passes both state and view model to TellarelApp.
 */
package tech.tellarel.livetv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.tellarel.livetv.ui.TellarelApp
import tech.tellarel.livetv.ui.theme.TellarelLiveTVTheme

/**
 * The launcher: the view model outlives configuration changes, and System follows the device's
 * dark setting.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: TellarelViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED.
            // Each new state recomposes the whole tree, including the theme choice below.
            val state by viewModel.state.collectAsStateWithLifecycle()
            val darkTheme = when (state.themePreference) {
                ThemePreference.System -> isSystemInDarkTheme()
                ThemePreference.Dark -> true
                ThemePreference.Light -> false
            }
            TellarelLiveTVTheme(darkTheme = darkTheme) {
                TellarelApp(state, viewModel)
            }
        }
    }
}
