/*
 * Checks SystemExitTrace.read on plain-text traces and on protobuf tombstones built by hand with
 * small protobuf encoders. The text comes back with a diagnostics block that reports status, input
 * size and truncation. A tombstone is rendered as a readable summary of the crashing thread only.
 * A message that is cut short still yields partial text, marked as incomplete.
 */
package com.ixvelia.remotecontrol.crash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SystemExitTraceTest {
    /**
     * Encodes value as a protobuf base-128 varint: seven bits per byte, lowest group first, with
     * the high bit set on every byte but the last. For example, 300 gives 0xAC 0x02.
     */
    private fun varint(value: Long): ByteArray {
        val out = ArrayList<Byte>()
        var v = value
        while (v >= 0x80) { out += (v and 0x7f or 0x80).toByte(); v = v ushr 7 }
        return (out + v.toByte()).toByteArray()
    }
    /**
     * A varint field: the tag is field shl 3 with wire type 0, followed by the value.
     */
    private fun num(field: Int, value: Long) = varint((field shl 3).toLong()) + varint(value)
    /**
     * A length-delimited field (wire type 2): the tag, then the byte length of the joined parts,
     * then the parts. It is used for nested messages and, through str, for strings.
     */
    private fun msg(field: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return varint((field shl 3 or 2).toLong()) + varint(body.size.toLong()) + body
    }
    private fun str(field: Int, value: String) = msg(field, value.toByteArray())
    private fun read(bytes: ByteArray, proto: Boolean) = SystemExitTrace.read(bytes.inputStream(), proto)

    @Test
    fun readsTextAndTombstones() {
        val text = read("main thread blocked".toByteArray(), false)
        assertEquals("main thread blocked", text.text)
        assertTrue(text.diagnostics.contains("TraceStatus=ok"))
        // One character past MAX_TEXT_CHARS marks the text as truncated while the input itself was
        // read in full. The 49153 input bytes are that length, so MAX_TEXT_CHARS is 49152.
        val long = read("x".repeat(SystemExitTrace.MAX_TEXT_CHARS + 1).toByteArray(), false)
        assertTrue(long.text.endsWith("x\n[trace truncated]"))
        assertTrue(long.diagnostics.contains("TraceStatus=partial\nTraceInputBytes=49153\nTraceInputTruncated=false\nTraceTextTruncated=true"))

        // The expected text below shows which field feeds each line. For example, top-level field
        // 1 prints as Architecture: 1, signal field 9 prints as the fault address 0xdead, and the
        // frame's pc 0x1a2b prints as 1a2b.
        val tombstone = num(1, 1) + str(2, "brand/device:15") + str(4, "2025-01-01 10:00:00") +
            num(5, 4321) + num(6, 4330) +
            msg(10, num(1, 11), str(2, "SIGSEGV"), num(3, 1), str(4, "SEGV_MAPERR"), num(8, 1), num(9, 0xdead)) +
            msg(16, num(1, 4321), msg(2, num(1, 4321), str(2, "main"))) +
            msg(16, num(1, 4330), msg(2, num(1, 4330), str(2, "RenderThread"),
                msg(4, num(1, 0x1a2b), str(4, "libnative.so"), num(5, 4096), str(6, "crash_here"), str(8, "abc")),
                str(7, "unwound")))
        val native = read(tombstone, true)
        assertEquals(
            "Android native tombstone\nTimestamp: 2025-01-01 10:00:00\nBuild fingerprint: brand/device:15\n" +
                "Architecture: 1; pid: 4321; crashing tid: 4330\nSignal: SIGSEGV (11), code: SEGV_MAPERR (1)\n" +
                "Fault address: 0xdead\nCrashing thread: RenderThread (tid=4330)\n" +
                "#0 pc 1a2b crash_here (libnative.so+4096) BuildId: abc\nBacktrace note: unwound\n",
            native.text
        )
        assertTrue(native.diagnostics.contains("TraceStatus=ok"))
        // Only the crashing thread, tid 4330, is printed. The main thread is counted as one
        // omitted thread.
        assertTrue(native.diagnostics.contains("TraceFrameCount=1\nTraceOtherThreadsOmitted=1"))

        // Dropping the last three bytes cuts into the final thread entry. The crashing thread then
        // cannot be shown, TraceMalformed is set, and the reported input size is the shortened
        // one.
        val cut = read(tombstone.copyOf(tombstone.size - 3), true)
        assertTrue(cut.text.contains("[crashing thread unavailable"))
        assertTrue(cut.text.endsWith("[trace incomplete; see TraceStatus/limits in logs]"))
        assertTrue(cut.diagnostics.contains("TraceStatus=partial\nTraceInputBytes=${tombstone.size - 3}\nTraceInputTruncated=false\nTraceMalformed=true"))
    }
}
