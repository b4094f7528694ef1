/*
 * Reads a crash trace from a stream, capped at MAX_INPUT_BYTES, and returns a bounded report text
 * together with key=value diagnostics. Plain text is decoded as UTF-8 and clipped to
 * MAX_TEXT_CHARS. Protobuf input is split by the nested wire-format Reader into flat field lists,
 * and nested messages are decoded only on demand. Only the header values, the signal, the abort
 * message, the causes and the crashing thread's frames are rendered. Size limits and parse
 * failures do not throw; they set flags that turn TraceStatus into partial.
 */
package com.ixvelia.remotecontrol.crash

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object SystemExitTrace {
    private const val MAX_FIELD_CHARS = 8192
    const val MAX_INPUT_BYTES = 2 * 1024 * 1024
    const val MAX_TEXT_CHARS = 48 * 1024

    data class Result(val text: String, val diagnostics: String)

    @Throws(IOException::class)
    fun read(input: InputStream?, nativeProto: Boolean): Result {
        val format = if (nativeProto) "android-tombstone-protobuf" else "text"
        if (input == null) return Result("", "TraceFormat=" + format + "\nTraceStatus=unavailable")
        /**
         * use closes the stream on every path, including when read throws.
         */
        val encoded = input.use { source ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Reads one byte past the limit so truncation can be detected.
            while (bytes.size() <= MAX_INPUT_BYTES) {
                // The request shrinks to the room left below MAX_INPUT_BYTES + 1, so the buffer
                // never grows past one probe byte beyond the limit. At exactly 2 MiB, only 1 byte
                // is asked for.
                val read = source.read(buffer, 0, minOf(buffer.size, MAX_INPUT_BYTES + 1 - bytes.size()))
                if (read < 0) break
                // A zero-length read is not end of stream, so a single-byte read() is used to make
                // progress instead of looping without advancing.
                if (read == 0) {
                    val b = source.read()
                    if (b < 0) break
                    bytes.write(b)
                } else {
                    bytes.write(buffer, 0, read)
                }
            }
            bytes.toByteArray()
        }
        val inputTruncated = encoded.size > MAX_INPUT_BYTES
        /**
         * copyOf drops the probe byte, so data never exceeds MAX_INPUT_BYTES.
         */
        val data = if (inputTruncated) encoded.copyOf(MAX_INPUT_BYTES) else encoded
        if (!nativeProto) {
            val text = data.toString(Charsets.UTF_8)
            // The text length counts UTF-16 chars, not bytes.
            val truncated = inputTruncated || text.length > MAX_TEXT_CHARS
            return Result(
                text.take(MAX_TEXT_CHARS) + if (truncated) "\n[trace truncated]" else "",
                "TraceFormat=" + format +
                    "\nTraceStatus=" + (if (truncated) "partial" else "ok") +
                    "\nTraceInputBytes=" + data.size +
                    "\nTraceInputTruncated=" + inputTruncated +
                    "\nTraceTextTruncated=" + (text.length > MAX_TEXT_CHARS)
            )
        }
        /**
         * These flags are set by the local helpers below and together decide TraceStatus.
         */
        var malformed = false
        var fieldTruncated = false
        var textTruncated = false
        /**
         * Decodes a length-delimited field's payload as a nested message. A missing field or a
         * non-length-delimited field yields an empty list. A malformed payload also yields an
         * empty list, so fields that parsed before the error are dropped, and the malformed flag
         * is set.
         */
        fun children(field: Field?): List<Field> {
            if (field == null || field.wire != 2) return emptyList()
            return try { Reader(data, field.start, field.end).fields() }
            catch (_: InvalidProto) { malformed = true; emptyList() }
        }
        /**
         * Appends value plus a newline, clipped to the room left under MAX_TEXT_CHARS. For
         * example, with 10 chars left and a 20-char value, 10 chars land and textTruncated is set.
         */
        fun line(builder: StringBuilder, value: String) {
            val space = MAX_TEXT_CHARS - builder.length
            if (value.length + 1 > space) textTruncated = true
            if (space > 0) builder.append((value + "\n").take(space))
        }
        /**
         * Decodes at most MAX_FIELD_CHARS * 4 bytes, enough for MAX_FIELD_CHARS chars of up to 4
         * UTF-8 bytes each. A cut in the middle of a byte sequence can leave a replacement
         * character. NUL characters become '?'.
         */
        fun Field?.text(): String {
            if (this == null || wire != 2) return ""
            val length = end - start
            val value = String(data, start, minOf(length, MAX_FIELD_CHARS * 4), Charsets.UTF_8)
            if (length > MAX_FIELD_CHARS * 4 || value.length > MAX_FIELD_CHARS) fieldTruncated = true
            return value.take(MAX_FIELD_CHARS).replace('\u0000', '?')
        }
        /**
         * The last matching occurrence wins, as in protobuf for repeated scalars. num falls back
         * to 0 when the field is absent or has a different wire type.
         */
        fun List<Field>.last(number: Int) = lastOrNull { it.number == number && it.wire == 2 }
        fun List<Field>.num(number: Int) = lastOrNull { it.number == number && it.wire == 0 }?.value ?: 0L
        fun List<Field>.textAt(number: Int) = last(number).text()

        val fields = ArrayList<Field>()
        /**
         * On a parse error, the top-level fields read before it are kept.
         */
        Reader(data).let {
            try { while (true) fields += it.next() ?: break }
            catch (_: InvalidProto) { malformed = true }
        }
        val result = StringBuilder()
        val crashId = fields.num(6)
        val signal = children(fields.last(10))
        val threads = fields.filter { it.number == 16 && it.wire == 2 }
        /**
         * A thread matches when its field 1 equals crashId, and its field 2 message is then used.
         * A crashId of 0 matches nothing. If several threads match, the last one wins.
         */
        val crashingThread = threads.map { children(it) }
            .filter { crashId != 0L && it.num(1) == crashId }
            .map { children(it.last(2)) }
            .lastOrNull()
        /**
         * Lacking both the pid varint and the crashing-tid varint counts as malformed.
         */
        if (fields.none { (it.number == 5 || it.number == 6) && it.wire == 0 }) malformed = true

        line(result, "Android native tombstone")
        line(result, "Timestamp: " + fields.textAt(4))
        line(result, "Build fingerprint: " + fields.textAt(2))
        line(result, "Architecture: " + fields.num(1) + "; pid: " + fields.num(5) + "; crashing tid: " + crashId)
        /**
         * toInt keeps only the low 32 bits of the varint.
         */
        val code = signal.num(3).toInt()
        line(result, "Signal: " + signal.textAt(2) + " (" + signal.num(1) + "), code: " + signal.textAt(4) + " (" + code + ")")
        /**
         * The fault address is printed only when field 8 is non-zero.
         */
        if (signal.num(8) != 0L) line(result, "Fault address: 0x" + java.lang.Long.toHexString(signal.num(9)))
        fields.textAt(14).takeIf { it.isNotBlank() }?.let { line(result, "Abort message: $it") }
        fields.filter { it.number == 15 && it.wire == 2 }.forEach { line(result, "Cause: " + children(it).textAt(1)) }
        val frames = crashingThread?.filter { it.number == 4 && it.wire == 2 }.orEmpty()
        val crashingThreadName = crashingThread?.textAt(2)
        line(result, "Crashing thread: " + (crashingThreadName ?: "") + " (tid=" + crashId + ")")
        if (crashingThread == null) line(result, "[crashing thread unavailable; unrelated threads are not substituted]")
        frames.forEachIndexed { index, frame ->
            if (result.length >= MAX_TEXT_CHARS) { textTruncated = true; return@forEachIndexed }
            val f = children(frame)
            val pc = java.lang.Long.toHexString(f.num(1))
            val function = f.textAt(6)
            val file = f.textAt(4)
            // The offset is printed as an unsigned value.
            val offset = f.num(5).toULong().toString()
            val build = f.textAt(8)
            line(result, "#$index pc $pc $function ($file+$offset) BuildId: $build")
        }
        if (frames.isEmpty()) line(result, "[crashing thread backtrace unavailable]")
        crashingThread?.filter { it.number == 7 && it.wire == 2 }?.forEach {
            line(result, "Backtrace note: " + it.text())
        }

        /**
         * A missing backtrace alone is enough to mark the result partial.
         */
        val incomplete = inputTruncated || malformed || fieldTruncated || textTruncated || frames.isEmpty()
        if (incomplete) result.append("\n[trace incomplete; see TraceStatus/limits in logs]")
        return Result(result.toString(), buildString {
            append("TraceFormat=").append(format)
            append("\nTraceStatus=").append(if (incomplete) "partial" else "ok")
            append("\nTraceInputBytes=").append(data.size)
            append("\nTraceInputTruncated=").append(inputTruncated)
            append("\nTraceMalformed=").append(malformed)
            append("\nTraceFieldTruncated=").append(fieldTruncated)
            append("\nTraceTextTruncated=").append(textTruncated)
            append("\nTraceCrashingThreadFound=").append(crashingThread != null)
            append("\nTraceFrameCount=").append(frames.size)
            // Counts the thread entries that were not rendered, excluding the crashing thread when
            // it was found.
            append("\nTraceOtherThreadsOmitted=").append(threads.size - if (crashingThread != null) 1 else 0)
            append("\nTraceScope=crashing-thread; memory dumps, maps and log buffers omitted")
        })
    }

    class InvalidProto : Exception()
    /**
     * For wire type 0, value holds the varint. For wire type 2, start and end delimit the payload
     * inside data. For wire types 1 and 5, only number and wire are kept.
     */
    data class Field(val number: Int, val wire: Int, val value: Long = 0, val start: Int = 0, val end: Int = 0)

    // Minimal reader for the protobuf wire format.
    class Reader(val data: ByteArray, var position: Int = 0, val end: Int = data.size) {
        /**
         * Caps the fields read per Reader at 65536. Each nested Reader starts its own count.
         */
        private var fields = 0

        @Throws(InvalidProto::class)
        fun fields() = buildList { while (true) add(next() ?: return@buildList) }

        @Throws(InvalidProto::class)
        fun next(): Field? {
            // Reaching end exactly is a clean stop; advance never moves position past end.
            if (position == end) return null
            if (++fields > 65536) throw InvalidProto()
            val tag = varint()
            // A tag of 0 or a negative (overflowed) tag is rejected, as are field numbers above
            // 2^29 - 1. A tag from 1 to 7 gives number 0.
            if (tag <= 0 || tag ushr 3 > 536870911L) throw InvalidProto()
            val number = (tag ushr 3).toInt()
            if (number == 0) throw InvalidProto()
            // Wire types 3, 4, 6 and 7 are rejected.
            return when (val wire = (tag and 7L).toInt()) {
                0 -> Field(number, wire, varint())
                1 -> { advance(8); Field(number, wire) }
                // advance returns the new position, which becomes the end of the payload.
                2 -> { val length = varint(); val start = position; Field(number, wire, start = start, end = advance(length)) }
                5 -> { advance(4); Field(number, wire) }
                else -> throw InvalidProto()
            }
        }
        private fun advance(length: Long): Int {
            // The check is against this Reader's end, so a nested payload cannot run past its
            // parent.
            if (length < 0 || length > end - position) throw InvalidProto()
            return (position + length.toInt()).also { position = it }
        }
        private fun varint(): Long {
            var value = 0L
            // At most 10 bytes are read, and the 10th may only be 0 or 1 because 63 bits are
            // already filled. For example, 0x96 0x01 gives 0x16 | (1 shl 7) = 150.
            repeat(10) { shift ->
                if (position >= end) throw InvalidProto()
                val raw = data[position++].toInt() and 255
                if (shift == 9 && raw > 1) throw InvalidProto()
                value = value or ((raw and 127).toLong() shl (shift * 7))
                if (raw and 128 == 0) return value
            }
            // Ten bytes that all have the continuation bit set are invalid.
            throw InvalidProto()
        }
    }
}
