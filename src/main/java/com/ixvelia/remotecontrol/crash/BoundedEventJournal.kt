/*
 * Appends sanitized event lines to events.log and rotates it to events.previous.log when the next
 * line would push it past maxBytes, so at most two files of about that size exist. snapshot reads
 * up to maxBytes from the end of each file, older file first, and keeps the final maxChars
 * characters.
 */
package com.ixvelia.remotecontrol.crash

import java.io.File
import java.io.RandomAccessFile

internal class BoundedEventJournal(
    private val directory: File,
    private val maxBytes: Int = 32 * 1024,
) {
    private val current = File(directory, "events.log")
    private val previous = File(directory, "events.previous.log")

    init {
        // A stored line is at most 400 characters plus a newline, so at most about 1.2 KB of
        // UTF-8, which always fits in a freshly rotated file.
        require(maxBytes >= 2048)
    }

    private fun readTail(file: File): String {
        if (!file.isFile) return ""
        RandomAccessFile(file, "r").use { source ->
            val size = minOf(source.length(), maxBytes.toLong()).toInt()
            source.seek(source.length() - size)
            val bytes = ByteArray(size)
            source.readFully(bytes)
            return bytes.toString(Charsets.UTF_8)
        }
    }

    fun append(events: List<String>) {
        check(directory.isDirectory || directory.mkdirs())
        for (event in events) {
            val line = "${event.replace('\n', ' ').replace('\r', ' ').take(400)}\n"
            val bytes = line.toByteArray()
            if (current.length() + bytes.size > maxBytes) {
                if (previous.exists()) check(previous.delete())
                if (current.exists()) check(current.renameTo(previous))
            }
            current.appendBytes(bytes)
        }
    }

    fun snapshot(maxChars: Int = 12_000): String {
        require(maxChars > 0)
        return (readTail(previous) + readTail(current)).takeLast(maxChars)
    }
}
