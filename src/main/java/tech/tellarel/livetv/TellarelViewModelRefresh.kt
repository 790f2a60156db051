/*
 * Adds a refresh loader to TellarelViewModel that runs the bootstrap fetch and both API calls as
 * children of one coroutineScope, so any failure cancels the others and is rethrown.
 */
package tech.tellarel.livetv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import tech.tellarel.livetv.data.BootstrapConfig
import tech.tellarel.livetv.data.Channel
import tech.tellarel.livetv.data.HomePayload

// Loads bootstrap, home and channel data concurrently and waits for all three.
internal suspend fun TellarelViewModel.loadRefreshData(): Triple<BootstrapConfig, HomePayload, List<Channel>> = coroutineScope {
    val bootstrapDeferred = async { fetchBootstrapConfig() }
    val homeDeferred = async { api.home() }
    val channelDeferred = async { api.channels() }
    // Await order fixes the Triple as bootstrap, home, channels, whichever request finishes first.
    Triple(bootstrapDeferred.await(), homeDeferred.await(), channelDeferred.await())
}
