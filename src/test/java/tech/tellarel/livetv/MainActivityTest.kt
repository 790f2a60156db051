/*
 * Drives MainActivity under Robolectric the way a user would, by tapping text and content
 * descriptions, against the service StandInRule runs. Each step waits for text to appear on
 * screen. Only the lifecycle check reads the view model directly.
 */
package tech.tellarel.livetv

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.tellarel.livetv.stub.StandInRule

/** The app as a user drives it, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 starts the service before order 1 launches the activity. The view model starts
     * loading as soon as it is created.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 s of wall time. Each poll moves the looper clock on by 50 ms. The match
     * is by substring, so a phrase inside the long stats line counts.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        // Robolectric's clock stands still unless moved, and the player's retries wait on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun openAChannelWatchItAndLikeIt() {
        waitForText("Live from Tellarel")
        // Index 0, because the name appears in both the Featured and Live channels lists.
        compose.onAllNodesWithText("Tellarel News")[0].performClick()
        waitForText("Rolling news")
        waitForText("1 watching · 1 views")
        // Back from the background, playing counts a new view.
        val model = ViewModelProvider(compose.activity)[TellarelViewModel::class.java]
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // This step uses settle on the model because nothing on screen changes while the activity
        // is stopped.
        settle { model.state.value.engagement.currentViewers == 0 }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("1 watching · 2 views")
        compose.onNodeWithText("Like").performClick()
        waitForText("Liked")
        waitForText("1 likes")
    }

    @Test
    fun playerFallsBackOrShowsTheSourceUnavailable() {
        waitForText("Live from Tellarel")
        compose.onNodeWithText("Browse").performClick()
        compose.onNodeWithText("Search channels").performTextInput("Hill")
        compose.onNodeWithText("Hill Music").performClick()
        // Hill Music should end up with no playable source. Back returns to Browse, and the search
        // field still holds its query.
        waitForText("Live source unavailable.")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Search channels").performTextReplacement("City")
        compose.onNodeWithText("City Sports").performClick()
        // City Sports should reach playback, which shows as one viewer.
        waitForText("1 watching")
    }
}
