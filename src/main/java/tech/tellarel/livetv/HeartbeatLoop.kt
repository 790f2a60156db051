/*
 * Sends periodic heartbeats while this slug stays requested, copying each returned engagement into
 * state.
 */
package tech.tellarel.livetv

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tech.tellarel.livetv.data.ViewSession

suspend fun TellarelViewModel.heartbeatLoop(slug: String, session: ViewSession) {
    while (coroutineContext.isActive && playerRequestedSlug == slug) {
        delay(session.heartbeatSeconds * 1000L)
        // Ends as soon as no session id remains, checked after each wait.
        val sessionId = activeViewSession ?: return
        runCatching {
            api.heartbeat(slug, sessionId)
        }.onSuccess { engagement ->
            _state.value = _state.value.copy(engagement = engagement)
        }
    }
}
