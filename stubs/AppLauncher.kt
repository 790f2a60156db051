/*
 * Stand-in for the Android host: Robolectric plays the device here. It starts the stand-in
 * service, opens MainActivity as a user would from the launcher, waits for the first load and
 * prints what the screen shows. Run it with the README's start command.
 */
package tech.tellarel.livetv.stub

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.tellarel.livetv.MainActivity
import tech.tellarel.livetv.TellarelViewModel

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitUntil(15_000) { !ViewModelProvider(compose.activity)[TellarelViewModel::class.java].state.value.loading }
        compose.waitForIdle()
        println("--- MainActivity shows:")
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { text -> println(text.text) }
        }
    }
}
