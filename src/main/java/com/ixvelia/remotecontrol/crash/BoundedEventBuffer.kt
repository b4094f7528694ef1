/*
 * Keeps the last capacity lines in two deques: drain empties pending to hand off a batch, while
 * recent keeps history for snapshot, which joins it with newlines and keeps the final 12,000
 * characters.
 */
package com.ixvelia.remotecontrol.crash

import java.util.ArrayDeque

internal class BoundedEventBuffer(private val capacity: Int = 128) {
    private val pending = ArrayDeque<String>()
    private val recent = ArrayDeque<String>()

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun append(line: String) {
        if (pending.size == capacity) pending.removeFirst()
        if (recent.size == capacity) recent.removeFirst()
        pending += line
        recent += line
    }

    @Synchronized
    fun drain(): List<String> = pending.toList().also { pending.clear() }

    @Synchronized
    fun snapshot(): String = recent.joinToString("\n").takeLast(12_000)
}
