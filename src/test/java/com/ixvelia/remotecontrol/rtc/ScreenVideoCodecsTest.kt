/*
 * Checks that ScreenVideoCodecs.preferCodecs rewrites only the active video section of an SDP.
 * Given "h264", it drops VP8 payload 96 and its rtx payload 97 (apt=96) from the port-9 m=video
 * line, along with their rtpmap, fmtp and rtcp-fb lines. H264 102, its rtx 103, red 116, ulpfec
 * 117, the wildcard rtcp-fb line, the audio section and the port-0 video section are left as they
 * were.
 */
package com.ixvelia.remotecontrol.rtc

import org.junit.Assert.assertEquals
import org.junit.Test

class ScreenVideoCodecsTest {
    @Test
    fun putsThePreferredCodecFirstInActiveVideoSections() {
        // Lines are joined with CRLF, and the trailing empty element makes the text end in CRLF;
        // the expected output keeps that ending.
        val sdp = listOf(
            "v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=rtpmap:111 opus/48000/2",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103 116 117",
            "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack", "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
            "a=rtpmap:102 H264/90000", "a=fmtp:102 profile-level-id=42e01f", "a=rtcp-fb:102 nack",
            "a=rtpmap:103 rtx/90000", "a=fmtp:103 apt=102",
            "a=rtpmap:116 red/90000", "a=rtpmap:117 ulpfec/90000", "a=rtcp-fb:* transport-cc", "a=sendonly",
            "m=video 0 UDP/TLS/RTP/SAVPF 96", "a=rtpmap:96 VP8/90000", ""
        ).joinToString("\r\n")
        assertEquals(
            listOf(
                "v=0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=rtpmap:111 opus/48000/2",
                "m=video 9 UDP/TLS/RTP/SAVPF 102 103 116 117",
                "a=rtpmap:102 H264/90000", "a=fmtp:102 profile-level-id=42e01f", "a=rtcp-fb:102 nack",
                "a=rtpmap:103 rtx/90000", "a=fmtp:103 apt=102",
                "a=rtpmap:116 red/90000", "a=rtpmap:117 ulpfec/90000", "a=rtcp-fb:* transport-cc", "a=sendonly",
                "m=video 0 UDP/TLS/RTP/SAVPF 96", "a=rtpmap:96 VP8/90000", ""
            ).joinToString("\r\n"),
            ScreenVideoCodecs.preferCodecs(sdp, listOf("h264"))
        )
        // If no payload matches the requested codec, the SDP comes back unchanged.
        assertEquals(sdp, ScreenVideoCodecs.preferCodecs(sdp, listOf("AV1")))
    }
}
