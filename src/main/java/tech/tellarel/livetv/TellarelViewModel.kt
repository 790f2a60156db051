/*
 * Holds the whole screen state of a live TV app in one StateFlow, and every method changes it by
 * copying the current AppUiState and writing the copy back. Network calls go through TellarelApi
 * inside viewModelScope. refresh loads the catalogue, loadChannel loads one channel, and the
 * engagement methods handle likes, favourites, shares and comments. Coroutines that may finish
 * after the user has moved on check the selected channel's slug before they apply a result. View
 * tracking is a separate path: the player's playing and stopped reports open and close a view
 * session and its heartbeat job, held in private fields. Shared preferences store the theme and
 * the last comment name.
 */
package tech.tellarel.livetv

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.tellarel.livetv.data.BootstrapConfig
import tech.tellarel.livetv.data.Channel
import tech.tellarel.livetv.data.EngagementStats
import tech.tellarel.livetv.data.TellarelApi

/**
 * Takes the Application because construction opens shared preferences and builds the API client
 * from it.
 */
class TellarelViewModel(
    application: Application,
) : AndroidViewModel(application) {
    internal val api = TellarelApi(application)
    private val preferences = application.getSharedPreferences("tellarel_preferences", Context.MODE_PRIVATE)
    /**
     * Declared after preferences so that loadThemePreference can read them during initialisation;
     * the other fields start at AppUiState defaults until refresh fills them.
     */
    internal val _state = MutableStateFlow(
        AppUiState(themePreference = loadThemePreference()),
    )
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * Runs the heartbeat for the current view session; it is replaced or cancelled whenever the
     * session changes.
     */
    private var heartbeatJob: Job? = null
    /**
     * Set as soon as a view start is requested, before the session exists, so it marks a session
     * that is either open or starting.
     */
    private var activeViewSlug: String? = null
    /**
     * Non-null only after startView has succeeded; while a start is pending, activeViewSlug is set
     * and this is still null.
     */
    internal var activeViewSession: String? = null
    /**
     * The last slug the player reported as playing, cleared when that slug stops; a pending
     * startView compares against it to see whether the player moved on.
     */
    internal var playerRequestedSlug: String? = null

    /**
     * refresh only launches a coroutine, so the constructor returns before any network call
     * completes.
     */
    init { refresh() }

    fun refresh() {
        if (_state.value.refreshing) return
        viewModelScope.launch {
            // With no channels yet this is a first load (loading=true, refreshing=false); with
            // channels on screen it is a background reload (loading=false, refreshing=true).
            _state.value = _state.value.copy(
                loading = _state.value.channels.isEmpty(),
                refreshing = _state.value.channels.isNotEmpty(),
                error = null,
            )
            try {
                // If bootstrap or home fails, the other calls are cancelled and the catch below
                // reports it. A channels failure only yields an empty list.
                val (bootstrap, home, live) = coroutineScope {
                    val bootstrap = async { api.bootstrap() }
                    val home = async { api.home() }
                    val all = async { runCatching { api.channels() }.getOrElse { emptyList() } }
                    Triple(bootstrap.await(), home.await(), all.await())
                }
                // applyBootstrap writes bootstrap.homeAds first, and the copy below keeps them
                // only when home.adSlots is empty.
                applyBootstrap(bootstrap)
                // The full channel list wins; if it came back empty, whether from failure or no
                // data, the home payload's live list is shown instead.
                _state.value = _state.value.copy(
                    loading = false,
                    refreshing = false,
                    categories = home.categories,
                    featured = home.featured,
                    channels = live.ifEmpty { home.live },
                    homeAds = home.adSlots.ifEmpty { bootstrap.homeAds },
                )
            } catch (error: Exception) {
                // Both flags are cleared here too, so the guard at the top of refresh does not
                // stay set after a failure.
                _state.value = _state.value.copy(loading = false, refreshing = false, error = error.friendlyMessage())
            }
        }
    }

    fun selectTab(tab: AppTab) {
        // Changing tabs drops any pending notice but keeps the error.
        _state.value = _state.value.copy(notice = null, selectedTab = tab)
    }

    fun setSearchQuery(value: String) {
        // The query is cut to 80 characters, and typing always jumps to the Browse tab.
        _state.value = _state.value.copy(searchQuery = value.take(80), selectedTab = AppTab.Browse)
    }

    fun selectCategory(slug: String?) {
        _state.value = _state.value.copy(selectedCategory = slug, selectedTab = AppTab.Browse)
    }

    fun openChannel(channel: Channel) {
        loadChannel(channel, force = false)
    }

    /**
     * With no channel open, a reload means reloading the catalogue; otherwise the forced load
     * skips the cached-detail check.
     */
    fun reloadSelectedChannel() {
        val channel = _state.value.selectedChannel
        if (channel == null) {
            refresh()
        } else {
            loadChannel(channel, force = true)
        }
    }

    private fun loadChannel(channel: Channel, force: Boolean) {
        // Reopening the channel that is already shown does nothing once its detail is loaded; if
        // its detail is still null, it is loaded again.
        if (!force && _state.value.selectedChannel?.slug == channel.slug && _state.value.detail != null) {
            return
        }

        // This must run before selectedChannel changes, because closePlayerSession stops the
        // session for whichever channel is selected at that moment.
        closePlayerSession()
        // The previous channel's stats, comments and programmes are cleared so they never appear
        // under the new channel while it loads.
        _state.value = _state.value.copy(
            selectedChannel = channel,
            detail = null,
            detailLoading = true,
            error = null,
            notice = null,
            engagement = EngagementStats(),
            comments = emptyList(),
            programmes = emptyList(),
        )

        viewModelScope.launch {
            try {
                val (detail, engagement, programmes) = loadChannelData(channel)
                // A different channel may have been opened while this one was loading.
                if (_state.value.selectedChannel?.slug != channel.slug) return@launch
                _state.value = _state.value.copy(
                    detail = detail,
                    detailLoading = false,
                    channelAds = detail.adSlots,
                    engagement = engagement.stats,
                    comments = engagement.comments,
                    commentsEnabled = engagement.commentsEnabled,
                    programmes = programmes,
                )
            } catch (error: Exception) {
                // A failure for a channel the user has already left is dropped silently.
                if (_state.value.selectedChannel?.slug == channel.slug) {
                    _state.value = _state.value.copy(detailLoading = false, error = error.friendlyMessage())
                }
            }
        }
    }

    fun closeChannel() {
        // The session is stopped before the selection is cleared, for the same reason as in
        // loadChannel; engagement and channelAds are left as they are.
        closePlayerSession()
        _state.value = _state.value.copy(
            selectedChannel = null,
            detail = null,
            detailLoading = false,
            notice = null,
            comments = emptyList(),
            programmes = emptyList(),
        )
    }

    /**
     * Both calls are ignored when no channel is open or another engagement action is still
     * running.
     */
    fun toggleLike() = engagementAction { slug -> api.toggleLike(slug) }
    fun toggleFavorite() = engagementAction { slug -> api.toggleFavorite(slug) }

    fun recordShare() {
        val slug = _state.value.selectedChannel?.slug ?: return
        viewModelScope.launch {
            // A failed share leaves the stats as they were and shows no error, as does a share for
            // a channel the user has left.
            runCatching { api.recordShare(slug) }.onSuccess { stats ->
                if (_state.value.selectedChannel?.slug == slug) _state.value = _state.value.copy(engagement = stats)
            }
        }
    }

    fun postComment(name: String, body: String, onComplete: (Boolean) -> Unit) {
        // With no channel open, the callback gets false and the state is left unchanged.
        val slug = _state.value.selectedChannel?.slug ?: return onComplete(false)
        val cleanName = name.trim()
        val cleanBody = body.trim()
        // The limits apply to the trimmed text, so a name of " a " becomes "a" (1 character) and
        // is rejected.
        if (cleanName.length !in 2..80 || cleanBody.length !in 2..2_000) {
            _state.value = _state.value.copy(error = "Enter a name and a comment of at least 2 characters.")
            onComplete(false)
            return
        }
        // The name is saved before the request, so it is kept even if posting fails.
        preferences.edit().putString("comment_name", cleanName).apply()
        viewModelScope.launch {
            _state.value = _state.value.copy(actionBusy = true, error = null)
            try {
                val response = api.postComment(slug, cleanName, cleanBody)
                // The new comments are placed before the ones already loaded, unless the user has
                // left the channel meanwhile.
                val shown = _state.value.selectedChannel?.slug == slug
                _state.value = _state.value.copy(
                    actionBusy = false,
                    engagement = if (shown) response.stats else _state.value.engagement,
                    comments = if (shown) response.comments + _state.value.comments else _state.value.comments,
                    notice = "Comment published successfully.",
                )
                onComplete(true)
            } catch (error: Exception) {
                // A failed post keeps the comments already shown and only reports the error.
                _state.value = _state.value.copy(actionBusy = false, error = error.friendlyMessage())
                onComplete(false)
            }
        }
    }

    /**
     * Returns an empty string when no name has been saved yet.
     */
    fun savedCommentName(): String = preferences.getString("comment_name", "").orEmpty()

    fun onPlayerPlaying(slug: String) {
        playerRequestedSlug = slug
        // Nothing starts if a session for this slug is open or starting, or if any heartbeat is
        // still running.
        if (activeViewSlug == slug || heartbeatJob?.isActive == true) return
        // Taken before startView returns, so a second report for this slug starts no second session.
        activeViewSlug = slug
        viewModelScope.launch {
            try {
                val session = api.startView(slug)
                // The player moved on before the view started, so close the session right away.
                if (playerRequestedSlug != slug) {
                    runCatching { api.endView(slug, session.uuid) }
                    return@launch
                }
                activeViewSlug = slug
                activeViewSession = session.uuid
                _state.value = _state.value.copy(engagement = session.stats)
                // Any earlier heartbeat is cancelled before the loop for this session starts.
                heartbeatJob?.cancel()
                heartbeatJob = viewModelScope.launch { heartbeatLoop(slug, session) }
            } catch (error: Exception) {
                // View tracking is best effort; playback continues without it.
                if (activeViewSlug == slug && activeViewSession == null) activeViewSlug = null
            }
        }
    }

    fun onPlayerStopped(slug: String) {
        if (playerRequestedSlug == slug) playerRequestedSlug = null
        // Stop reports for any slug other than the tracked one are ignored.
        if (activeViewSlug != slug) return
        val session = activeViewSession
        activeViewSlug = null
        activeViewSession = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        // A null session means startView has not returned yet; since playerRequestedSlug was
        // cleared above, that pending coroutine will end the session itself.
        if (session != null) {
            // NonCancellable lets the session end even from onCleared, after viewModelScope is
            // cancelled. The stats are shown only while the channel is still open.
            viewModelScope.launch(NonCancellable) {
                runCatching { api.endView(slug, session) }
                    .onSuccess { stats ->
                        if (_state.value.selectedChannel?.slug == slug) _state.value = _state.value.copy(engagement = stats)
                    }
            }
        }
    }

    fun toggleTheme() {
        // Cycles System → Dark → Light → System.
        val next = when (_state.value.themePreference) {
            ThemePreference.System -> ThemePreference.Dark
            ThemePreference.Dark -> ThemePreference.Light
            ThemePreference.Light -> ThemePreference.System
        }
        // The enum name is stored, which loadThemePreference parses back.
        preferences.edit().putString("theme", next.name).apply()
        _state.value = _state.value.copy(themePreference = next)
    }

    fun dismissMessage() {
        _state.value = _state.value.copy(notice = null, error = null)
    }

    /**
     * Runs one engagement request for the selected channel, with actionBusy stopping a second
     * request from starting while the first is running.
     */
    private fun engagementAction(block: suspend (String) -> EngagementStats) {
        val slug = _state.value.selectedChannel?.slug ?: return
        if (_state.value.actionBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(actionBusy = true, error = null)
            try {
                // The request runs before the state is read, so changes made meanwhile are kept;
                // stats for a channel the user has left are dropped.
                val stats = block(slug)
                _state.value = _state.value.copy(
                    actionBusy = false,
                    engagement = if (_state.value.selectedChannel?.slug == slug) stats else _state.value.engagement,
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(actionBusy = false, error = error.friendlyMessage())
            }
        }
    }

    private fun applyBootstrap(bootstrap: BootstrapConfig) {
        // Bootstrap ads are written as defaults; refresh and loadChannel may replace them with ads
        // from the home or detail payloads.
        _state.value = _state.value.copy(
            branding = bootstrap.branding,
            legal = bootstrap.legal,
            social = bootstrap.social,
            features = bootstrap.features,
            heartbeatSeconds = bootstrap.heartbeatSeconds,
            homeAds = bootstrap.homeAds,
            channelAds = bootstrap.channelAds,
        )
    }

    private fun closePlayerSession() {
        // Uses the selected channel's slug as the player's slug; onPlayerStopped does nothing
        // unless that slug matches the tracked view.
        _state.value.selectedChannel?.slug?.let(::onPlayerStopped)
    }

    /**
     * A missing or unrecognised saved name falls back to System.
     */
    private fun loadThemePreference(): ThemePreference =
        preferences.getString("theme", ThemePreference.System.name)
            ?.let { saved -> runCatching { ThemePreference.valueOf(saved) }.getOrNull() }
            ?: ThemePreference.System

    /**
     * Checks run in order, so a message containing both phrases gets the no-connection text; a
     * non-empty message that matches neither is shown as it is.
     */
    private fun Exception.friendlyMessage(): String {
        val text = message.orEmpty()
        return when {
            text.contains("Unable to resolve host", ignoreCase = true) -> "No internet connection. Check your network and try again."
            text.contains("timeout", ignoreCase = true) -> "The service took too long to respond. Please try again."
            text.isBlank() -> "Tellarel Live TV is temporarily unavailable."
            else -> text
        }
    }

    override fun onCleared() {
        // Ends any open view session before the scope is torn down; the end call runs under
        // NonCancellable in onPlayerStopped.
        closePlayerSession()
        super.onCleared()
    }
}
