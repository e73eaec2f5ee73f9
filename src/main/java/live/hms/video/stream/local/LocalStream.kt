/*
 * Publishes and unpublishes local tracks on a publish connection under one MediaStream id.
 * Publishing starts the track, adds a send-only transceiver and records the track in localTracks.
 * Unpublishing finds the sender by native track id, removes it, then drops the track from the
 * list.
 */
package live.hms.video.stream.local

import live.hms.video.connection.publish.PublishConnection
import live.hms.video.media.tracks.AudioHMSTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.utils.HMSLogger
import org.webrtc.MediaStream
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver

internal class LocalStream(nativeStream: MediaStream) : BaseStream(nativeStream) {

        //Publishing
        internal fun publishTrack(connection: PublishConnection, track: HMSLocalTrack): RtpTransceiver {
            // Both kinds get one encoding built from (null, true, null): no rid, active, and no
            // scale factor.
            val encodings: List<RtpParameters.Encoding>
            if (track.type == HMSTrackType.VIDEO) {

                val encoding = RtpParameters.Encoding(null, true, null)
                encodings = listOf(encoding)
                val videoTrack = track as HMSLocalVideoTrack
                // Video is started and capture begun before the transceiver exists, so frames are
                // flowing once sending begins.
                videoTrack.start()
                videoTrack.startCapture()

            } else {

                val encoding = RtpParameters.Encoding(null, true, null)
                encodings = listOf(encoding)
                (track as AudioHMSTrack).start()

            }

            // SEND_ONLY with this stream's id ties the sender to nativeStream. The track is stored
            // only after the transceiver is added.
            val rtpTransceiver =
                connection.addTransceiver(
                    track.nativeTrack,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        listOf(nativeStream.id),
                        encodings
                    )
                )

            HMSLogger.d(
                "HMSLocalStream",
                "[streamId=${nativeStream.id}] publishTrack trackId=${track.trackId} kind=${track.type} sendEncodings=$encodings, Added transceiver: mid=${rtpTransceiver.mid}"
            )

            localTracks.add(track)
            return rtpTransceiver
        }

        /**
         * Removes only the first sender whose track matches under id(). If that track is missing
         * from localTracks, the sender has already been removed when the exception is thrown. When
         * no sender matches, it only logs.
         */
        fun unpublishTrack(connection: PublishConnection, track: HMSLocalTrack) {
            connection.senders.forEach { sender ->
                //Find sender, remove the track
                sender.id()
                // A sender can have no track, so null is skipped rather than compared.
                val senderTrack = sender.track()
                if (senderTrack != null && senderTrack.id() == track.nativeTrack.id()) {
                    connection.removeTrack(sender)
                    if (localTracks.remove(track)) {
                        // A non-local return from the inline forEach, which also skips the error
                        // log below.
                        return
                    } else {
                        throw IllegalStateException("Cannot find $track in locally stored tracks")
                    }
                }

            }
            // Reached only when no sender's track id matched.
            HMSLogger.e(
                "HMSLocalStream",
                "Cannot find sender track in streamId=${streamId}"
            )
        }

}
