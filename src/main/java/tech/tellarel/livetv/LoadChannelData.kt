/*
 * Loads a channel's detail, engagement and schedule as three concurrent API requests and returns
 * them together as a triple.
 */
package tech.tellarel.livetv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.tellarel.livetv.data.Channel
import tech.tellarel.livetv.data.ChannelDetail
import tech.tellarel.livetv.data.EngagementPayload
import tech.tellarel.livetv.data.Programme

suspend fun TellarelViewModel.loadChannelData(channel: Channel): Triple<ChannelDetail, EngagementPayload, List<Programme>> {
    val slug = channel.slug

    // coroutineScope waits for all three; a failed detail or engagement request cancels the others
    // and rethrows from this call.
    return coroutineScope {

        val detailDeferred = async {
            api.channel(slug)
        }

        val engagementDeferred = async {
            api.engagement(slug)
        }

        // A failed schedule request falls back to an empty list.
        val scheduleDeferred = async {
            runCatching { api.schedule(slug) }
                .getOrElse { emptyList() }
        }

        // The triple's order is detail, engagement, then schedule.
        Triple(
            detailDeferred.await(),
            engagementDeferred.await(),
            scheduleDeferred.await()
        )
    }
}
