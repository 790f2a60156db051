/*
 * Runs TellarelViewModel as the app builds it, against the service StandInRule runs, and checks
 * state after each action. Work finishes off the calling thread, so every check waits through
 * settle. Checks with no settle rely on the view model updating state synchronously, such as
 * rejected comments, tab changes and clearing detail on reload.
 */
package tech.tellarel.livetv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.tellarel.livetv.stub.StandInRule

/** The view model's jobs, as the app builds it, against the stand-in service on this machine. */
@RunWith(RobolectricTestRunner::class)
class TellarelViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule val standIn = StandInRule()

    /**
     * A view model whose first load has finished.
     */
    private fun loaded() = TellarelViewModel(app).also { model -> settle { !model.state.value.loading } }

    /**
     * A loaded view model with the named channel open and its detail arrived.
     */
    private fun opened(slug: String) = loaded().also { model ->
        model.openChannel(model.state.value.channels.first { it.slug == slug })
        settle { model.state.value.detail != null }
    }

    @Test
    fun firstLoadFillsHome() {
        val model = TellarelViewModel(app)
        // loading is already true right after construction, so the first load starts in the
        // constructor.
        assertTrue(model.state.value.loading)
        settle { !model.state.value.loading }
        with(model.state.value) {
            assertEquals(null, error)
            assertEquals("Live from Tellarel", branding.heading)
            assertEquals(listOf("tellarel-news", "city-sports"), featured.map { it.slug })
            assertEquals(5, channels.size)
            assertEquals(listOf("News", "Sports", "Music", "Kids"), categories.map { it.name })
            assertEquals(listOf("home-banner"), homeAds.map { it.slug })
            // The heartbeat interval that the 20 s clock jump below relies on.
            assertEquals(20, heartbeatSeconds)
        }
    }

    @Test
    fun refreshKeepsChannelsOnScreen() {
        val model = loaded()
        // With no channel open, a reload becomes a refresh: refreshing is true, loading stays
        // false, and the 5 channels stay in place.
        model.reloadSelectedChannel()
        assertTrue(model.state.value.refreshing)
        assertFalse(model.state.value.loading)
        assertEquals(5, model.state.value.channels.size)
        settle { !model.state.value.refreshing }
    }

    @Test
    fun tabsSearchAndCategories() {
        val model = loaded()
        model.selectTab(AppTab.Settings)
        assertEquals(AppTab.Settings, model.state.value.selectedTab)
        // The query is capped at 80 characters. Typing a query or picking a category moves the tab
        // to Browse.
        model.setSearchQuery("n".repeat(100))
        assertEquals(80, model.state.value.searchQuery.length)
        assertEquals(AppTab.Browse, model.state.value.selectedTab)
        model.selectTab(AppTab.Home)
        model.selectCategory("news")
        assertEquals("news", model.state.value.selectedCategory)
        assertEquals(AppTab.Browse, model.state.value.selectedTab)
    }

    @Test
    fun openReloadAndCloseAChannel() {
        val model = opened("tellarel-news")
        with(model.state.value) {
            assertEquals("Tellarel Media", detail?.ownerName)
            assertEquals(listOf("Morning Brief", "Business Hour", "Midday News"), programmes.map { it.title })
            assertEquals(listOf("morning-talk"), detail?.related?.map { it.slug })
            assertEquals(listOf("channel-inline"), channelAds.map { it.slug })
            assertEquals(2, comments.size)
            assertTrue(commentsEnabled)
        }
        model.reloadSelectedChannel()
        // Reload clears detail at once, then loads it again.
        assertEquals(null, model.state.value.detail)
        settle { model.state.value.detail != null }
        model.closeChannel()
        assertEquals(null, model.state.value.selectedChannel)
    }

    @Test
    fun playingCountsAViewKeptAliveByHeartbeats() {
        val model = opened("tellarel-news")
        model.onPlayerPlaying("tellarel-news")
        // Playing makes this device the one current viewer and counts one view.
        settle { model.state.value.engagement.currentViewers == 1 }
        assertEquals(1, model.state.value.engagement.totalViews)
        // Another device likes the channel; the next heartbeat brings that count.
        (URL("${standIn.base}/channels/tellarel-news/like").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("X-Device-Id", "another-device")
        }.responseCode
        // Moving the clock 20 s, one heartbeat interval, fires a heartbeat whose reply carries the
        // other device's like.
        settle(Duration.ofSeconds(20)) { model.state.value.engagement.totalLikes == 1 }
        model.onPlayerStopped("tellarel-news")
        settle { model.state.value.engagement.currentViewers == 0 }
    }

    @Test
    fun likeAndFavoriteToggleOneRequestAtATime() {
        val model = opened("city-sports")
        model.toggleLike()
        // The second tap arrives while the first is busy and is ignored. The result is liked with
        // 1 like, not liked and then unliked.
        model.toggleLike()
        settle { !model.state.value.actionBusy }
        assertTrue(model.state.value.engagement.liked)
        assertEquals(1, model.state.value.engagement.totalLikes)
        model.toggleLike()
        settle { !model.state.value.actionBusy }
        assertFalse(model.state.value.engagement.liked)
        model.toggleFavorite()
        settle { !model.state.value.actionBusy }
        assertTrue(model.state.value.engagement.favorited)
        // Another channel opened while a like is on its way stays open, with its own counts.
        model.toggleLike()
        model.openChannel(model.state.value.channels.first { it.slug == "tellarel-news" })
        settle { !model.state.value.actionBusy && !model.state.value.detailLoading }
        assertEquals("Tellarel Media", model.state.value.detail?.ownerName)
        assertFalse(model.state.value.engagement.liked)
    }

    @Test
    fun shareIsRecorded() {
        val model = opened("city-sports")
        model.recordShare()
        settle { model.state.value.engagement.totalShares == 1 }
    }

    @Test
    fun commentIsPublishedAndTheNameRemembered() {
        val model = opened("tellarel-news")
        var result: Boolean? = null
        // Name and body are trimmed before sending. The name is saved, so a fresh view model reads
        // it back.
        model.postComment("  Zawadi ", " Lovely show ") { result = it }
        settle { result != null }
        assertEquals(true, result)
        assertEquals("Comment published successfully.", model.state.value.notice)
        assertEquals("Lovely show", model.state.value.comments.first().body)
        assertEquals(3, model.state.value.engagement.totalComments)
        assertEquals("Zawadi", TellarelViewModel(app).savedCommentName())
        model.dismissMessage()
        assertEquals(null, model.state.value.notice)
    }

    @Test
    fun commentLimitsApplyAfterTrimming() {
        val model = opened("tellarel-news")
        val results = mutableListOf<Boolean>()
        // Each bad input is rejected at once, before any request, so results fills without settle.
        // " A " trims to one character, too short. A 2001-character body and an 81-character name
        // are too long. " Al " and " ok " trim to two characters and pass.
        model.postComment(" A ", "Fine words", results::add)
        model.postComment("Al", "x".repeat(2_001), results::add)
        model.postComment("x".repeat(81), "Fine words", results::add)
        assertEquals(listOf(false, false, false), results)
        assertEquals("Enter a name and a comment of at least 2 characters.", model.state.value.error)
        model.postComment(" Al ", " ok ", results::add)
        settle { results.size == 4 }
        assertEquals(true, results.last())
    }

    @Test
    fun refusedCommentShowsTheServiceMessageUntilDismissed() {
        val model = opened("morning-talk")
        assertFalse(model.state.value.commentsEnabled)
        var result: Boolean? = null
        // Comments are off here, yet the post still goes out, and the service's refusal text
        // becomes the error.
        model.postComment("Zawadi", "Hello there") { result = it }
        settle { result != null }
        assertEquals(false, result)
        assertEquals("Comments are turned off for this channel.", model.state.value.error)
        model.dismissMessage()
        assertEquals(null, model.state.value.error)
    }

    @Test
    fun unknownChannelAndServiceDownGiveAnError() {
        val model = loaded()
        // An unknown slug comes back as "Channel not found." in error.
        model.openChannel(model.state.value.channels.first().copy(slug = "gone"))
        settle { !model.state.value.detailLoading }
        assertEquals("Channel not found.", model.state.value.error)
        standIn.service.stop()
        model.closeChannel()
        // With the service stopped, the refresh fails with an error but keeps the 5 channels
        // already loaded.
        model.refresh()
        settle { !model.state.value.refreshing }
        assertTrue(model.state.value.error!!.isNotBlank())
        assertEquals(5, model.state.value.channels.size)
    }

    @Test
    fun themeCyclesAndIsKeptAcrossRestarts() {
        val model = TellarelViewModel(app)
        // Starting from System, toggles give Dark, Light, System, Dark. A new view model reads the
        // last choice back, so it is persisted.
        val seen = List(4) { model.toggleTheme(); model.state.value.themePreference }
        assertEquals(listOf(ThemePreference.Dark, ThemePreference.Light, ThemePreference.System, ThemePreference.Dark), seen)
        assertEquals(ThemePreference.Dark, TellarelViewModel(app).state.value.themePreference)
    }
}
