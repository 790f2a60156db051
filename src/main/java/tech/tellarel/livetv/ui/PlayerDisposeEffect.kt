/*
 * Cleans up a player when a Compose DisposableEffect leaves: dispose detaches the lifecycle
 * observer and the player listener before releasing the player, so neither reacts to the teardown.
 * It then calls onStopped only if viewStarted shows that playback had begun.
 */
package tech.tellarel.livetv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class PlayerDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: TellarelPlayerListener,
    private val viewStarted: Ref.BooleanRef,
    private val onStopped: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        player.release()
        if (viewStarted.element) onStopped()
    }
}
