// Stand-in for the media server's side of offer/answer: reads the SDK's offers and writes the answers and subscribe offers a forwarding server would.
package live.hms.stub

import java.security.MessageDigest
import java.security.SecureRandom

/** One m-section of a session description, as far as forwarding needs it. */
internal data class SdpSection(
    val kind: String,
    val port: Int,
    val mid: String,
    val direction: String,
    val streamId: String?,
    val trackId: String?,
    val ssrc: Long,
    val payloads: List<String>,
    val codecLines: List<String>,
) {
    val isApplication get() = kind == "application"
    val sends get() = port != 0 && (direction == "sendrecv" || direction == "sendonly")

    companion object {
        /** The m-sections of an SDP, or null when the text is not a session description. */
        fun parse(sdp: String): List<SdpSection>? {
            if (!sdp.startsWith("v=0")) return null
            val sections = mutableListOf<SdpSection>()
            var lines = mutableListOf<String>()
            var mLine: String? = null
            fun flush() {
                val m = mLine ?: return
                val head = m.removePrefix("m=").split(" ")
                if (head.size < 3) return
                var mid = sections.size.toString()
                var direction = "sendrecv"
                var streamId: String? = null
                var trackId: String? = null
                var ssrc = 0L
                val codecLines = mutableListOf<String>()
                for (line in lines) {
                    when {
                        line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                        line in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") -> direction = line.removePrefix("a=")
                        line.startsWith("a=msid:") -> line.removePrefix("a=msid:").split(" ").let {
                            streamId = it[0]; trackId = it.getOrNull(1)
                        }
                        line.startsWith("a=ssrc:") -> line.removePrefix("a=ssrc:").split(" ").let {
                            if (ssrc == 0L) ssrc = it[0].toLongOrNull() ?: 0L
                            if (streamId == null && it.size > 2 && it[1].startsWith("msid:")) {
                                streamId = it[1].removePrefix("msid:"); trackId = it[2]
                            }
                        }
                        line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:") -> codecLines += line
                    }
                }
                sections += SdpSection(head[0], head[1].toIntOrNull() ?: 0, mid, direction, streamId, trackId, ssrc,
                    head.drop(3), codecLines)
            }
            for (raw in sdp.split("\n")) {
                val line = raw.trim()
                if (line.startsWith("m=")) {
                    flush(); mLine = line; lines = mutableListOf()
                } else if (mLine != null) {
                    lines += line
                }
            }
            flush()
            return sections
        }
    }
}

/** The ICE and DTLS identity of one server-side connection. */
internal class SfuEndpoint(private val port: Int) {
    val ufrag = token(4)
    val pwd = token(24)
    private val fingerprint = fingerprint()
    private val sessionId = random.nextLong() ushr 1
    private var version = 1L

    /** Answers a publish offer: the server receives what the SDK sends and sends nothing back. */
    fun answer(offer: List<SdpSection>): String = buildString {
        header(offer.filter { it.port != 0 }.map { it.mid })
        val first = offer.indexOfFirst { it.port != 0 }
        offer.forEachIndexed { index, s ->
            if (s.isApplication) {
                application(s.port, s.mid, "passive", index == first)
            } else {
                val pt = chosen(s)
                val direction = when {
                    s.port == 0 -> "inactive"
                    s.direction == "sendonly" || s.direction == "sendrecv" -> "recvonly"
                    else -> "inactive"
                }
                media(s.kind, s.port, s.mid, "passive", direction, listOf(pt), linesOf(s, pt), null, index == first)
            }
        }
    }

    /** Offers the forwarded tracks to a subscriber, one m-section each, with the data channel section first. */
    fun offer(dataMid: String, sections: List<SubscribeSection>): String = buildString {
        header(listOf(dataMid) + sections.map { it.mid })
        application(9, dataMid, "actpass", true)
        for (s in sections) {
            val pt = chosen(s.source)
            media(s.kind, 9, s.mid, "actpass", if (s.active) "sendonly" else "inactive", listOf(pt), linesOf(s.source, pt),
                if (s.active) s else null, false)
        }
    }

    /** The codec a forwarding server takes from an offer: its first one that is not a retransmission format. */
    private fun chosen(s: SdpSection) =
        s.payloads.firstOrNull { p -> s.codecLines.any { it.startsWith("a=rtpmap:$p ") && !it.contains("rtx/") } }
            ?: s.payloads.firstOrNull() ?: "0"

    private fun linesOf(s: SdpSection, pt: String) = s.codecLines.filter { it.matches(Regex("a=[a-z-]+:$pt( .*)?")) }

    private fun StringBuilder.header(bundle: List<String>) {
        line("v=0")
        line("o=- $sessionId ${version++} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE ${bundle.joinToString(" ")}")
        line("a=ice-lite")
        line("a=msid-semantic: WMS *")
    }

    private fun StringBuilder.transport(mid: String, setup: String, candidates: Boolean) {
        line("c=IN IP4 127.0.0.1")
        line("a=ice-ufrag:$ufrag")
        line("a=ice-pwd:$pwd")
        line("a=fingerprint:sha-256 $fingerprint")
        line("a=setup:$setup")
        line("a=mid:$mid")
        if (candidates) {
            // The one host candidate is loopback UDP at the port this endpoint was built with,
            // which SignalServer passes as its own WebSocket port, a TCP port; a real server
            // advertises the UDP address where it receives media.
            line("a=candidate:1 1 udp 2130706431 127.0.0.1 $port typ host generation 0")
            line("a=end-of-candidates")
        }
    }

    private fun StringBuilder.application(port: Int, mid: String, setup: String, candidates: Boolean) {
        line("m=application $port UDP/DTLS/SCTP webrtc-datachannel")
        transport(mid, setup, candidates && port != 0)
        line("a=sctp-port:5000")
        line("a=max-message-size:262144")
    }

    private fun StringBuilder.media(
        kind: String, port: Int, mid: String, setup: String, direction: String,
        payloads: List<String>, codecLines: List<String>, track: SubscribeSection?, candidates: Boolean,
    ) {
        line("m=$kind $port UDP/TLS/RTP/SAVPF ${payloads.joinToString(" ")}")
        transport(mid, setup, candidates && port != 0)
        line("a=$direction")
        if (track != null) line("a=msid:${track.streamId} ${track.trackId}")
        line("a=rtcp-mux")
        codecLines.forEach { line(it) }
        if (track != null) {
            line("a=ssrc:${track.ssrc} cname:${track.streamId}")
            line("a=ssrc:${track.ssrc} msid:${track.streamId} ${track.trackId}")
        }
    }

    private fun StringBuilder.line(text: String) = append(text).append("\r\n")

    companion object {
        private val random = SecureRandom()
        private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

        fun token(length: Int) = (1..length).map { CHARS[random.nextInt(CHARS.length)] }.joinToString("")

        private fun fingerprint(): String {
            // The fingerprint is the SHA-256 of random bytes, not of a certificate, so it matches
            // no certificate a DTLS handshake could present; a real WebRTC server's fingerprint is
            // the hash of the certificate it presents in that handshake.
            val certificate = ByteArray(256).also { random.nextBytes(it) }
            return MessageDigest.getInstance("SHA-256").digest(certificate).joinToString(":") { "%02X".format(it) }
        }
    }
}

/** One m-section of a subscriber's connection: a forwarded track while active, kept for reuse after. */
internal class SubscribeSection(val mid: String, val kind: String) {
    var active = false
    var trackId: String? = null
    var streamId: String? = null
    var ssrc = 0L
    lateinit var source: SdpSection
}
