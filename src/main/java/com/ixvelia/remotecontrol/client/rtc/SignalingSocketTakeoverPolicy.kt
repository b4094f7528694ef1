/*
 * Accepts the first socket open unconditionally; after that, only a current fallback socket with a
 * pending handoff and an empty primary slot may take over.
 */
package com.ixvelia.remotecontrol.client.rtc

object SignalingSocketTakeoverPolicy {
    fun shouldAcceptOpen(
        hasOpened: Boolean,
        isFallback: Boolean,
        handoffPending: Boolean,
        fallbackSocketIsCurrent: Boolean,
        primarySocketIsEmpty: Boolean,
    ): Boolean {
        if (!hasOpened) return true
        return isFallback && handoffPending && fallbackSocketIsCurrent && primarySocketIsEmpty
    }
}
