package tech.tellarel.livetv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.tellarel.livetv.stub.StandInService

/** The app as a user drives it, against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val standIn = object : ExternalResource() {
        val service = StandInService()
        override fun before() { System.setProperty("tellarel.api.base", service.start(0)) }
        override fun after() = service.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun openAChannelWatchItAndLikeIt() {
        waitForText("Live from Tellarel")
        compose.onAllNodesWithText("Tellarel News")[0].performClick()
        waitForText("Rolling news")
        waitForText("1 watching · 1 views")
        compose.onNodeWithText("Like").performClick()
        waitForText("Liked")
        waitForText("1 likes")
    }
}
