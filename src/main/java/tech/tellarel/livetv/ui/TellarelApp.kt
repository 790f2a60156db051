/*
 * Draws the whole app from one AppUiState snapshot and sends every user action to
 * TellarelViewModel. The composables hold no data of their own, except fullscreen mode and the
 * comment form's text. TellarelApp chooses among a spinner, the channel screen and one of three
 * tabs, and lays a message strip over whichever it shows. Home, Browse and the channel screen
 * build lazy lists from the shared section, channelItems and ads helpers. Channel rows call
 * openChannel, which sets selectedChannel, so the next state swaps the tabs for ChannelScreen.
 */
package tech.tellarel.livetv.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import tech.tellarel.livetv.AppTab
import tech.tellarel.livetv.AppUiState
import tech.tellarel.livetv.TellarelViewModel
import tech.tellarel.livetv.data.AdSlot
import tech.tellarel.livetv.data.Channel

/**
 * The app's screens: Home, Browse and Settings under a bottom bar, and a channel's screen over
 * them while a channel is selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TellarelApp(state: AppUiState, viewModel: TellarelViewModel) {
    val context = LocalContext.current
    // One opener, shared by Home, Settings and the channel's ads, that hands each URL to whatever
    // app answers ACTION_VIEW.
    val openLink: (String) -> Unit = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    val channel = state.selectedChannel
    // rememberSaveable keeps fullscreen through activity recreation. It stays here, above
    // ChannelScreen, so the top bar can be hidden too.
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    // Active only while a channel is open. The first Back leaves fullscreen and the second closes
    // the channel. With no channel, Back gets the default handling.
    BackHandler(enabled = channel != null) {
        if (fullscreen) fullscreen = false else viewModel.closeChannel()
    }
    // The top bar is hidden only in fullscreen with a channel open, so a leftover fullscreen flag
    // with no channel still shows the bar.
    Scaffold(
        topBar = {
            if (!fullscreen || channel == null) TopAppBar(
                title = { Text(channel?.name ?: state.branding.appName) },
                navigationIcon = {
                    if (channel != null) IconButton(onClick = viewModel::closeChannel) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::reloadSelectedChannel) { Icon(Icons.Default.Refresh, "Reload") }
                },
            )
        },
        bottomBar = { if (channel == null) TellarelNavigationBar(state.selectedTab, viewModel::selectTab) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            (state.error ?: state.notice)?.let { text ->
                Surface(color = if (state.error != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(text, Modifier.weight(1f))
                        IconButton(onClick = viewModel::dismissMessage) { Icon(Icons.Default.Close, "Dismiss") }
                    }
                }
            }
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                channel != null -> ChannelScreen(state, channel, viewModel, fullscreen, { fullscreen = it }, openLink)
                state.selectedTab == AppTab.Home -> HomeScreen(state, viewModel, openLink)
                state.selectedTab == AppTab.Browse -> BrowseScreen(state, viewModel)
                else -> SettingsScreen(state, viewModel, openLink)
            }
        }
    }
}

/**
 * The landing tab: branding, optional ads, featured channels, a category strip, then every live
 * channel, all in one LazyColumn.
 */
@Composable
private fun HomeScreen(state: AppUiState, viewModel: TellarelViewModel, openLink: (String) -> Unit) {
    LazyColumn {
        item {
            Column(Modifier.padding(16.dp)) {
                Text(state.branding.heading, style = MaterialTheme.typography.headlineSmall)
                Text(state.branding.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Ads appear only while the customAds feature flag is on. With the flag off, homeAds is
        // ignored even when it has slots.
        if (state.features.customAds) ads(state.homeAds, openLink)
        section("Featured")
        channelItems(state.featured, viewModel)
        section("Categories")
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a category calls selectCategory. TellarelViewModelTest expects that call
                // to switch the tab to Browse as well, so this chip opens a filtered Browse list.
                items(state.categories) { category ->
                    AssistChip(onClick = { viewModel.selectCategory(category.slug) }, label = { Text("${category.name} (${category.channelCount})") })
                }
            }
        }
        section("Live channels")
        channelItems(state.channels, viewModel)
    }
}

/**
 * Filters locally on state.channels and makes no request, so Browse shows only the channels that
 * have already loaded.
 */
@Composable
private fun BrowseScreen(state: AppUiState, viewModel: TellarelViewModel) {
    // Both conditions must hold. Example: selectedCategory "news" and query " hill " (trimmed to
    // "hill") keep only channels in the news category whose name contains "hill", in any case. A
    // blank query matches every name. A channel with no category drops out whenever a category is
    // selected.
    val shown = state.channels.filter { channel ->
        (state.selectedCategory == null || channel.category?.slug == state.selectedCategory) &&
            channel.name.contains(state.searchQuery.trim(), ignoreCase = true)
    }
    LazyColumn {
        item {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                label = { Text("Search channels") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "All" is the null category. It is selected exactly when no slug is, so one chip
                // is always highlighted.
                item { FilterChip(selected = state.selectedCategory == null, onClick = { viewModel.selectCategory(null) }, label = { Text("All") }) }
                items(state.categories) { category ->
                    FilterChip(selected = state.selectedCategory == category.slug, onClick = { viewModel.selectCategory(category.slug) }, label = { Text(category.name) })
                }
            }
        }
        // When nothing matches, channelItems adds no rows, so this message is the only thing under
        // the chips.
        if (shown.isEmpty()) item { Text("No channels found.", Modifier.padding(16.dp)) }
        channelItems(shown, viewModel)
    }
}

/**
 * Theme switch plus a fixed list of outbound links. Every link opens through openLink.
 */
@Composable
private fun SettingsScreen(state: AppUiState, viewModel: TellarelViewModel, openLink: (String) -> Unit) {
    // Legal pages first, then social profiles, each as a label-to-URL pair. Every pair makes a
    // row, whatever its URL holds.
    val links = with(state.legal) {
        listOf("About us" to about, "Contact us" to contact, "Privacy policy" to privacy, "Terms and conditions" to terms, "Cookie policy" to cookies, "Advertising policy" to advertising, "Disclaimer" to disclaimer)
    } + with(state.social) { listOf("Facebook" to facebook, "WhatsApp" to whatsapp, "YouTube" to youtube) }
    LazyColumn {
        item {
            ListItem(
                headlineContent = { Text("Theme") },
                trailingContent = { Button(onClick = viewModel::toggleTheme) { Text(state.themePreference.name) } },
            )
        }
        section("Links")
        items(links) { (label, url) ->
            ListItem(headlineContent = { Text(label) }, supportingContent = { Text(url) }, modifier = Modifier.clickable { openLink(url) })
        }
    }
}

/**
 * The player sits on top. Below it is a scrolling list of stats, actions, guide, ads, related
 * channels and comments, which is dropped in fullscreen.
 */
@Composable
private fun ChannelScreen(
    state: AppUiState,
    channel: Channel,
    viewModel: TellarelViewModel,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    openLink: (String) -> Unit,
) {
    val context = LocalContext.current
    val detail = state.detail
    // Matches by slug, so a channel opened from Related still finds its place when the same
    // channel is in the live list.
    val index = state.channels.indexOfFirst { it.slug == channel.slug }
    // Example: at index 3, previous is channels[2]. At index 0 or -1 (not in the list), there is
    // none.
    val previous = state.channels.getOrNull(index - 1).takeIf { index > 0 }
    // takeIf stops index -1 from turning into getOrNull(0). A channel missing from the list would
    // otherwise get the first channel as "next". The last channel gets null from getOrNull.
    val next = state.channels.getOrNull(index + 1).takeIf { index >= 0 }
    // Keyed on the slug, so the form resets for each channel. The name starts from the one the
    // view model saved after the last successful post.
    var commentName by remember(channel.slug) { mutableStateOf(viewModel.savedCommentName()) }
    var commentBody by remember(channel.slug) { mutableStateOf("") }
    // The player stays outside the list, so scrolling never disposes it.
    Column(Modifier.fillMaxSize()) {
        // Inline, the width sets the height at 16:9. In fullscreen, the player takes the whole
        // column.
        val playerModifier = if (fullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        val playback = detail?.playback
        when {
            // With no detail, the spinner shows only while detailLoading. After a failed load, the
            // box stays empty under the error strip.
            detail == null -> Box(playerModifier, contentAlignment = Alignment.Center) { if (state.detailLoading) CircularProgressIndicator() }
            playback == null -> Box(playerModifier, contentAlignment = Alignment.Center) { Text("Live source unavailable.") }
            // A new player for each channel, so two channels on one stream each count their view.
            else -> key(channel.slug) {
                TellarelPlayer(
                    primary = playback,
                    fallbacks = detail.fallbacks,
                    modifier = playerModifier,
                    isFullscreen = fullscreen,
                    onFullscreenChange = onFullscreenChange,
                    onPrevious = previous?.let { { viewModel.openChannel(it) } },
                    onNext = next?.let { { viewModel.openChannel(it) } },
                    onPlaying = { viewModel.onPlayerPlaying(channel.slug) },
                    onStopped = { viewModel.onPlayerStopped(channel.slug) },
                )
            }
        }
        // Fullscreen shows the player alone, and without detail there is nothing to list.
        if (fullscreen || detail == null) return@Column
        LazyColumn(Modifier.weight(1f)) {
            item {
                val stats = state.engagement
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(channel.name, style = MaterialTheme.typography.titleLarge)
                    Text(detail.description)
                    Text("By ${detail.ownerName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "${stats.currentViewers} watching · ${stats.totalViews} views · ${stats.totalLikes} likes · " +
                            "${stats.totalFavorites} favourites · ${stats.totalShares} shares · ${stats.totalComments} comments",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Like, favourite and comment are disabled while actionBusy, so only one
                        // of these requests runs at a time. Share is never gated.
                        TextButton(onClick = viewModel::toggleLike, enabled = !state.actionBusy) {
                            Icon(if (stats.liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, null, Modifier.padding(end = 4.dp))
                            Text(if (stats.liked) "Liked" else "Like")
                        }
                        TextButton(onClick = viewModel::toggleFavorite, enabled = !state.actionBusy) {
                            Icon(if (stats.favorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.padding(end = 4.dp))
                            Text(if (stats.favorited) "Favourite" else "Add to favourites")
                        }
                        // The share is recorded as soon as the chooser opens, whether or not the
                        // user sends anything.
                        TextButton(onClick = {
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, channel.shareUrl)
                            context.startActivity(Intent.createChooser(send, "Share ${channel.name}"))
                            viewModel.recordShare()
                        }) {
                            Icon(Icons.Default.Share, null, Modifier.padding(end = 4.dp))
                            Text("Share")
                        }
                    }
                }
            }
            // Needs both the feature flag and at least one programme, so an empty guide shows no
            // lone heading.
            if (state.features.programmeGuide && state.programmes.isNotEmpty()) {
                section("Programme guide")
                items(state.programmes) { programme ->
                    ListItem(
                        headlineContent = { Text(programme.title) },
                        supportingContent = { Text("${programme.startsAt} – ${programme.endsAt} ${programme.timezone}".trim()) },
                        trailingContent = { Text(programme.status) },
                    )
                }
            }
            if (state.features.customAds) ads(state.channelAds, openLink)
            if (detail.related.isNotEmpty()) {
                section("Related channels")
                channelItems(detail.related, viewModel)
            }
            // Two switches: the app-wide comments feature and this channel's commentsEnabled.
            if (state.features.comments && state.commentsEnabled) {
                section("Comments")
                item {
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(commentName, { commentName = it }, Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true)
                        OutlinedTextField(commentBody, { commentBody = it }, Modifier.fillMaxWidth(), label = { Text("Comment") })
                        Button(
                            onClick = { viewModel.postComment(commentName, commentBody) { posted -> if (posted) commentBody = "" } },
                            enabled = !state.actionBusy,
                        ) { Text("Post comment") }
                    }
                }
                items(state.comments) { comment ->
                    ListItem(headlineContent = { Text(comment.viewerName) }, supportingContent = { Text(comment.body) })
                }
            }
        }
    }
}

/**
 * One bold heading row with the list's 16 dp side padding, used between every group of rows.
 */
private fun LazyListScope.section(title: String) = item {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp))
}

/**
 * Shared row builder for featured, live, browse results and related channels. A tap always goes to
 * openChannel.
 */
private fun LazyListScope.channelItems(channels: List<Channel>, viewModel: TellarelViewModel) = items(channels) { channel ->
    ListItem(
        headlineContent = { Text(channel.name) },
        supportingContent = { Text(channel.shortDescription) },
        overlineContent = channel.category?.let { category -> { Text(category.name) } },
        trailingContent = if (channel.verified) ({ Text("Verified") }) else null,
        modifier = Modifier.clickable { viewModel.openChannel(channel) },
    )
}

/** Ads show their text, or their placement's name while the slot is a placeholder. */
private fun LazyListScope.ads(slots: List<AdSlot>, openLink: (String) -> Unit) = items(slots) { slot ->
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable(enabled = slot.destinationUrl != null) { slot.destinationUrl?.let(openLink) },
    ) {
        Column(Modifier.padding(12.dp)) {
            // Falls back to the placement name when the slot has no advertiser.
            Text("Ad · ${slot.advertiserName ?: slot.placementName}", style = MaterialTheme.typography.labelSmall)
            // contentText wins. Without it, a placeholder reads "Advertise here (<mobileSize>)",
            // and any other slot shows its placement name.
            Text(slot.contentText ?: if (slot.placeholder) "Advertise here (${slot.mobileSize})" else slot.placementName)
        }
    }
}
