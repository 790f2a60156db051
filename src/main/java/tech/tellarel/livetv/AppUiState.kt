/*
 * Holds the app's state as one immutable snapshot. It groups busy flags for loading, refreshing,
 * detail loading and actions, and optional error and notice text. It also holds setup values such
 * as branding, links, feature flags, heartbeat interval and ads, along with category, featured and
 * channel lists. Finally it records the current choices: category, search text, tab, channel and
 * its detail, engagement, comments, programmes and theme.
 */
package tech.tellarel.livetv

import tech.tellarel.livetv.data.AdSlot
import tech.tellarel.livetv.data.Branding
import tech.tellarel.livetv.data.Category
import tech.tellarel.livetv.data.Channel
import tech.tellarel.livetv.data.ChannelDetail
import tech.tellarel.livetv.data.EngagementStats
import tech.tellarel.livetv.data.FeatureFlags
import tech.tellarel.livetv.data.LegalLinks
import tech.tellarel.livetv.data.Programme
import tech.tellarel.livetv.data.SocialLinks
import tech.tellarel.livetv.data.ViewerComment

/**
 * As a data class it gets structural equality and copy(), so a change means copying with only the
 * altered fields. A new instance starts with loading true, no selection, empty lists and search
 * text, the Home tab, heartbeatSeconds at 30, comments enabled and the System theme.
 */
data class AppUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val detailLoading: Boolean = false,
    val actionBusy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val branding: Branding = Branding(),
    val legal: LegalLinks = LegalLinks(),
    val social: SocialLinks = SocialLinks(),
    val features: FeatureFlags = FeatureFlags(),
    val heartbeatSeconds: Int = 30,
    val homeAds: List<AdSlot> = emptyList(),
    val channelAds: List<AdSlot> = emptyList(),
    val categories: List<Category> = emptyList(),
    val featured: List<Channel> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val selectedCategory: String? = null,
    val searchQuery: String = "",
    val selectedTab: AppTab = AppTab.Home,
    val selectedChannel: Channel? = null,
    val detail: ChannelDetail? = null,
    val engagement: EngagementStats = EngagementStats(),
    val comments: List<ViewerComment> = emptyList(),
    val programmes: List<Programme> = emptyList(),
    val commentsEnabled: Boolean = true,
    val themePreference: ThemePreference = ThemePreference.System
)
