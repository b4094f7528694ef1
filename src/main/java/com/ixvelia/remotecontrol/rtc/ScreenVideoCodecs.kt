/*
 * Splits the SDP into lines and walks it one media section at a time, replacing each video section
 * in place with a rewritten copy while all other lines pass through unchanged. The separator is
 * detected once and reused for the join, so CRLF input comes back as CRLF.
 */
package com.ixvelia.remotecontrol.rtc

/**
 * Rewrites every active video section of an SDP so the preferred codecs come first, followed by
 * their RTX payloads and the RED/ULPFEC payloads. Attributes of all other payloads are dropped.
 * Sections without a matching preferred codec are left unchanged.
 */
object ScreenVideoCodecs {
    fun preferCodecs(sdp: String, preferred: List<String>): String {
        val lineBreak = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(lineBreak).toMutableList()
        var start = 0
        while (start < lines.size) {
            val sectionStart = start
            if (!lines[sectionStart].startsWith("m=video ")) {
                start++
                continue
            }
            var end = sectionStart + 1
            // end is exclusive and stops at the next m= line or the end of the text. Session-level
            // lines before the first m= are skipped by the outer loop.
            while (end < lines.size && !lines[end].startsWith("m=")) end++
            val originalSection = lines.subList(sectionStart, end).toList()
            // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97" splits into four or more tokens,
            // and the payload numbers start at index 3.
            val header = originalSection.first().split(Regex("\\s+"))
            // A port of 0 marks a rejected media section.
            val section = if (header.size >= 4 && header[1] != "0") {
                val payloads = header.drop(3)
                val payloadSet = payloads.toSet()
                val codecNames = mutableMapOf<String, String>()
                val apt = mutableMapOf<String, String>()
                // Codec names are kept only for payloads listed in the header. apt links are
                // recorded for any fmtp line, so "a=fmtp:97 apt=96" maps 97 to 96.
                originalSection.forEach { line ->
                    Regex("^a=rtpmap:(\\d+) ([^/]+)/").find(line)?.let { match ->
                        if (match.groupValues[1] in payloadSet) {
                            codecNames[match.groupValues[1]] = match.groupValues[2]
                        }
                    }
                    Regex("^a=fmtp:(\\d+) .*?\\bapt=(\\d+)(?:[;\\s]|$)").find(line)?.let { match ->
                        apt[match.groupValues[1]] = match.groupValues[2]
                    }
                }
                // The result follows the order of the preferred list. Every payload whose name
                // matches is included, in rtpmap order, and distinct drops repeats caused by
                // duplicate preferred names.
                val primary = preferred.flatMap { codec ->
                    codecNames.filterValues { it.equals(codec, ignoreCase = true) }.keys
                }
                    .distinct()
                if (primary.isEmpty()) originalSection else {
                    // For example, with preferred ["VP8"], 96 VP8, 97 rtx apt=96, 98 VP9, 99 rtx
                    // apt=98, 100 red and 101 ulpfec, the order becomes 96 97 100 101.
                    val primaryWithRtx = primary.flatMap { codecId ->
                        listOf(codecId) + codecNames
                            .filter { (key, name) -> name.equals("rtx", ignoreCase = true) && apt[key] == codecId }
                            .keys
                    }
                    val redundancy = codecNames
                        .filterValues { it.equals("red", ignoreCase = true) || it.equals("ulpfec", ignoreCase = true) }
                        .keys
                    val ordered = primaryWithRtx + redundancy
                    val selected = ordered.toSet()
                    // Keeps the media, port and protocol tokens and rejoins them with single
                    // spaces.
                    val newHeader = listOf(
                        header.take(3).joinToString(" ") + " " + ordered.joinToString(" ")
                    )
                    // Lines that carry no numeric payload id, such as a=mid or a=rtcp-fb:*, are
                    // kept. rtpmap, fmtp and rtcp-fb lines for dropped payloads are removed.
                    val attributes = originalSection.drop(1).filter { line ->
                        val codecId = Regex("^a=(?:rtpmap|fmtp|rtcp-fb):(\\d+)(?:\\s|$)")
                            .find(line)?.groupValues?.get(1)
                        codecId == null || codecId in selected
                    }
                    newHeader + attributes
                }
            } else originalSection
            lines.subList(sectionStart, end).clear()
            lines.addAll(sectionStart, section)
            // Advancing by the new section size puts the next iteration on the following m= line,
            // even though the section may have shrunk.
            start += section.size
        }
        return lines.joinToString(lineBreak)
    }
}
