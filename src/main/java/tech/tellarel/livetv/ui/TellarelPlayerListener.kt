/*
 * Turns ExoPlayer callbacks into Compose state: playback state and isPlaying feed statusState and
 * isPlayingState, while player errors advance sourceIndex through the stream sources. The
 * viewStarted flag makes onPlaying fire once, from whichever callback first sees real playback.
 */
package tech.tellarel.livetv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import tech.tellarel.livetv.data.StreamSource

internal class TellarelPlayerListener(
    private val player: ExoPlayer,
    private val viewStarted: Ref.BooleanRef,
    private val onPlaying: () -> Unit,
    private val statusState: MutableState<PlayerStatus>,
    private val isPlayingState: MutableState<Boolean>,
    private val sources: List<StreamSource>,
    private val sourceIndex: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // STATE_IDLE falls to the else branch and keeps the previous status, so an Error set by
        // onPlayerError is not overwritten when the player goes idle.
        statusState.value = when (state) {
            Player.STATE_BUFFERING -> PlayerStatus.Loading
            Player.STATE_READY -> PlayerStatus.Ready
            Player.STATE_ENDED -> PlayerStatus.Ended
            else -> statusState.value
        }
        isPlayingState.value = player.isPlaying
        if (state == Player.STATE_READY && player.isPlaying && !viewStarted.element) {
            viewStarted.element = true
            onPlaying()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        if (isPlaying) {
            statusState.value = PlayerStatus.Ready
            if (!viewStarted.element) {
                viewStarted.element = true
                onPlaying()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Fall back to the next stream source; report an error once all have failed.
        if (sourceIndex.intValue < sources.lastIndex) {
            // With three sources lastIndex is 2, so errors move the index 0→1→2 and a third error
            // sets Error. An empty list reports Error on the first error. Only the index changes
            // here; nothing in this class loads the next source.
            sourceIndex.intValue += 1
        } else {
            statusState.value = PlayerStatus.Error
        }
    }
}
