/*
 * Plays a live stream in Compose, starting with a primary source and moving through non-blank
 * fallback sources in order whenever playback fails. Each source gets its own ExoPlayer, built
 * from that source's headers and a playlist or MIME type hint. One DisposableEffect connects that
 * player to a listener and a lifecycle observer. Together they turn player states into the status
 * overlay and report onPlaying and onStopped in pairs to the host, then release the player when
 * the source changes or the player leaves composition. Coroutine effects poll the position for the
 * seek bar, apply mute and hide the tap-toggled overlay after a delay, and two private composables
 * draw the round buttons.
 */
package tech.tellarel.livetv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import tech.tellarel.livetv.data.StreamSource

@Composable
fun TellarelPlayer(
    primary: StreamSource,
    fallbacks: List<StreamSource>,
    modifier: Modifier = Modifier,
    controlsEnabled: Boolean = true,
    isFullscreen: Boolean = false,
    onFullscreenChange: (Boolean) -> Unit = {},
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onPlaying: () -> Unit,
    onStopped: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The primary stays first even if its URL is blank, and only fallbacks are filtered. For
    // example, primary A with fallbacks [B, "", C] gives [A, B, C], so index 0 is always the
    // primary.
    val sources = remember(primary, fallbacks) {
        listOf(primary) + fallbacks.filter { it.url.isNotBlank() }
    }
    // Keyed on the primary URL, so switching channel restarts at the primary. A new fallback list
    // with the same primary URL keeps the current index.
    var sourceIndex by remember(primary.url) { mutableIntStateOf(0) }
    // Guards an index that no longer fits. If the index is 2 but the list has shrunk to two
    // entries, the primary is played instead of throwing.
    val source = sources.getOrElse(sourceIndex) { primary }
    // Status, playing flag, position and duration are keyed on the source URL, so each new source
    // starts at Loading with an empty seek bar.
    var status by remember(source.url) { mutableStateOf(PlayerStatus.Loading) }
    var isPlaying by remember(source.url) { mutableStateOf(false) }
    // Mute carries across fallbacks of one channel but resets to unmuted when the primary URL
    // changes.
    var muted by remember(primary.url) { mutableStateOf(false) }
    // The overlay starts shown whenever controls are enabled, and again after a channel change.
    var controlsVisible by remember(primary.url, controlsEnabled) { mutableStateOf(controlsEnabled) }
    var positionMs by remember(source.url) { mutableLongStateOf(0L) }
    var durationMs by remember(source.url) { mutableLongStateOf(0L) }

    // A new ExoPlayer is built per source, even when a fallback repeats the URL. The previous one
    // is released in the DisposableEffect below, not here.
    val player = remember(source.url, sourceIndex) {
        // Every HTTP request for this source carries the source's headers as default properties,
        // and redirects between http and https are followed.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("StreamViewer/1.0 Android")
            .setDefaultRequestProperties(source.headers)
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(dataSourceFactory)

        // The `true` passed with the audio attributes lets ExoPlayer manage audio focus itself.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .build()
            .apply {
                volume = 1f
                playWhenReady = true
                // HLS sources get the explicit playlist type; otherwise use the declared type if any.
                val mimeType = if (
                    source.protocol.equals("hls", ignoreCase = true) ||
                    source.mimeType.contains("mpegurl", ignoreCase = true)
                ) {
                    MimeTypes.APPLICATION_M3U8
                } else {
                    // A blank declared type becomes null, which leaves ExoPlayer to infer the
                    // format from the URI.
                    source.mimeType.takeIf { it.isNotBlank() }
                }
                setMediaItem(
                    MediaItem.Builder()
                        .setUri(source.url)
                        .setMimeType(mimeType)
                        .setLiveConfiguration(
                            MediaItem.LiveConfiguration.Builder()
                                .setMaxPlaybackSpeed(1.03f)
                                .build(),
                        )
                        .build(),
                )
                // Preparation starts as soon as the player is created inside remember, before the
                // effect below attaches its listener.
                prepare()
                play()
            }
    }

    // Keyed on the player and index, so a fallback switch first disposes the previous effect,
    // which releases the old player. playingReported lives per effect, so it starts false for each
    // player.
    DisposableEffect(player, sourceIndex) {
        var playingReported = false
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Any other state, such as idle after an error, keeps the current status, so Error
                // stays visible.
                status = when (state) {
                    Player.STATE_BUFFERING -> PlayerStatus.Loading
                    Player.STATE_READY -> {
                        // Only the first READY calls onPlaying. Buffering and then becoming ready
                        // again does not report twice.
                        if (!playingReported) {
                            playingReported = true
                            onPlaying()
                        }
                        PlayerStatus.Ready
                    }
                    Player.STATE_ENDED -> {
                        isPlaying = false
                        PlayerStatus.Ended
                    }
                    else -> status
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            // Raising the index changes the source URL, so remember builds the next player and
            // this effect's dispose releases the failing one. On the last source, with three
            // sources at index 2, status stays Error.
            override fun onPlayerError(error: PlaybackException) {
                status = PlayerStatus.Error
                isPlaying = false
                // Move on to the next fallback source, if there is one.
                if (sourceIndex < sources.lastIndex) {
                    sourceIndex += 1
                    status = PlayerStatus.Loading
                }
            }
        }

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // Resumes on returning to the foreground, and reports playing again if the player
                // is still ready. ON_STOP pauses and reports stopped so the host sees the player as
                // idle while in the background.
                Lifecycle.Event.ON_START -> {
                    player.play()
                    if (player.playbackState == Player.STATE_READY && !playingReported) {
                        playingReported = true
                        onPlaying()
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    player.pause()
                    if (playingReported) {
                        playingReported = false
                        onStopped()
                    }
                }
                else -> Unit
            }
        }
        player.addListener(listener)
        // A newly added lifecycle observer is brought up to the owner's current state, so if the
        // host is already started, ON_START runs at once and calls play.
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // The observer and listener are removed before release so they stop writing state for a
        // player being discarded. The final onStopped closes any onPlaying that is still open.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener)
            if (playingReported) onStopped()
            player.release()
        }
    }

    // Runs after composition for each new URL, so the spinner shows while the new source loads.
    LaunchedEffect(source.url) { status = PlayerStatus.Loading }
    // Also reruns for each new player, which sets its own volume to 1, so mute carries into a
    // fallback player.
    LaunchedEffect(player, muted) { player.volume = if (muted) 0f else 1f }
    // The loop is cancelled when the player changes or leaves composition. Live streams with no
    // known length report C.TIME_UNSET, which maps to 0, so seeking stays disabled.
    LaunchedEffect(player) {
        // Poll position and duration for the seek bar.
        while (true) {
            positionMs = player.currentPosition.coerceAtLeast(0)
            val duration = player.duration
            durationMs = if (duration > 0 && duration != C.TIME_UNSET) duration else 0L
            delay(500)
        }
    }
    // The 2.6 s hide timer restarts only when the value actually changes, because it is keyed on
    // that value.
    LaunchedEffect(controlsVisible, controlsEnabled) {
        if (controlsEnabled && controlsVisible) {
            delay(2_600)
            controlsVisible = false
        }
    }

    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // The PlayerView is created once. update attaches whichever player is current, so a
        // fallback's new player plays in the same view. The built-in controller stays off because
        // this composable draws its own controls.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    keepScreenOn = true
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                }
            },
            update = {
                it.player = player
                it.useController = false
            },
        )
        if (controlsEnabled) {
            // This full-size transparent layer sits above the video and below the controls, which
            // are drawn later, so button taps reach the buttons first. A tap anywhere else shows
            // or hides the overlay.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = interactionSource, indication = null) {
                        controlsVisible = !controlsVisible
                    },
            )
            if (controlsVisible) {
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0x66000000), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The button is disabled when the host passes no previous callback.
                    PlayerControlButton(
                        icon = Icons.Default.SkipPrevious,
                        description = "Previous channel",
                        enabled = onPrevious != null,
                    ) {
                        // Setting true keeps the overlay shown. Because the value is usually
                        // already true, the hide timer keeps running from when the overlay first
                        // appeared.
                        controlsVisible = true
                        onPrevious?.invoke()
                    }
                    PlayerControlButton(
                        icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        description = if (isPlaying) "Pause" else "Play",
                        emphasized = true,
                    ) {
                        controlsVisible = true
                        // isPlaying is not set here. The listener updates it when the player's
                        // playing state changes, which then swaps the icon.
                        if (isPlaying) player.pause() else player.play()
                    }
                    PlayerControlButton(
                        icon = Icons.Default.SkipNext,
                        description = "Next channel",
                        enabled = onNext != null,
                    ) {
                        controlsVisible = true
                        onNext?.invoke()
                    }
                }
                // Seeking needs a known duration and a seekable item. For example, 30 000 ms of a
                // 120 000 ms stream gives a slider value of 0.25, and the result is clamped to the
                // range 0 to 1.
                val isSeekable = durationMs > 0 && player.isCurrentMediaItemSeekable
                val sliderPosition = if (durationMs > 0) {
                    (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
                } else {
                    0f
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color(0xB8000000))),
                        )
                        .padding(
                        start = 10.dp,
                        top = 5.dp,
                        end = if (isFullscreen) 72.dp else 10.dp,
                        bottom = 5.dp,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Slider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(18.dp)
                            .scale(scaleX = 1f, scaleY = 0.52f),
                        value = sliderPosition,
                        enabled = isSeekable,
                        onValueChange = {
                            controlsVisible = true
                            if (isSeekable) {
                                // Maps the fraction back to milliseconds: 0.25 × 120 000 gives a
                                // seek to 30 000 ms.
                                player.seekTo((it * durationMs).toLong())
                            }
                        },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        PlayerBottomButton(
                            icon = if (muted) {
                                Icons.AutoMirrored.Filled.VolumeOff
                            } else {
                                Icons.AutoMirrored.Filled.VolumeUp
                            },
                            description = if (muted) "Unmute" else "Mute",
                        ) {
                            // Only flips the flag. The LaunchedEffect keyed on mute applies the
                            // new volume.
                            muted = !muted
                        }
                        Spacer(Modifier.weight(1f))
                        PlayerBottomButton(
                            icon = if (isFullscreen) {
                                Icons.Default.FullscreenExit
                            } else {
                                Icons.Default.Fullscreen
                            },
                            description = if (isFullscreen) "Exit full screen" else "Full screen",
                        ) {
                            // Full screen belongs to the caller. This only asks for the opposite
                            // of the current value.
                            onFullscreenChange(!isFullscreen)
                        }
                    }
                }
            }
        }
        // Drawn last, so the status sits on top of the video and controls. Ready draws nothing.
        when (status) {
            PlayerStatus.Loading -> CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = Color.White,
                strokeWidth = 3.dp,
            )
            // Reached only when no fallback is left, because the error handler otherwise sets
            // status back to Loading.
            PlayerStatus.Error -> Text(
                text = "Live source unavailable.",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(18.dp),
            )
            PlayerStatus.Ended -> Text(
                text = "Live stream ended.",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
            PlayerStatus.Ready -> Unit
        }
    }
}

/**
 * The emphasized button is larger and white with a black icon. A disabled button dims its icon to
 * 35% alpha and ignores taps.
 */
@Composable
private fun PlayerControlButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(if (emphasized) 44.dp else 38.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = CircleShape,
        color = if (emphasized) Color.White else Color(0x33000000),
        contentColor = when {
            !enabled -> Color.White.copy(alpha = 0.35f)
            emphasized -> Color.Black
            else -> Color.White
        },
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                icon,
                description,
                modifier = Modifier.size(if (emphasized) 24.dp else 21.dp),
            )
        }
    }
}

/**
 * A fixed 32 dp translucent circle with a white icon, always clickable.
 */
@Composable
private fun PlayerBottomButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(32.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color(0x52000000),
        contentColor = Color.White,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, description, modifier = Modifier.size(19.dp))
        }
    }
}
