/*
 * Observes one peer's PeerConnection. Each local ICE candidate is forwarded to that peer as a
 * signal message. Incoming video, whether it arrives through onAddStream or onTrack, is enabled
 * only when MeetEngine.audioOnly is false and is stored in remoteVideoTracks under the peer id.
 * A connected peer refreshes the call notification; all other callbacks do nothing.
 */
package `fun`.bririvik.meet

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class PeerConnectionObserver(private val peerId: String) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {
        val obj = JSONObject()
        obj.put("sdpMid", candidate.sdpMid)
        obj.put("sdpMLineIndex", candidate.sdpMLineIndex)
        obj.put("candidate", candidate.sdp)
        MeetEngine.sendSignal(JSONObject().put("type", "signal").put("to", peerId)
            .put("data", JSONObject().put("candidate", obj)))
    }
    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            MeetEngine.appContext?.let { MeetCallService.updateNotification(it) }
        }
    }
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidatesRemoved(c: Array<IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {
        // Only the stream's first video track is used, and a null stream or one without video is
        // ignored.
        val track = stream?.videoTracks?.firstOrNull() ?: return
        track.setEnabled(!MeetEngine.audioOnly)
        // The map write goes through mainHandler, not the callback's own thread.
        MeetEngine.mainHandler.post { MeetEngine.remoteVideoTracks[peerId] = track }
    }
    override fun onRemoveStream(s: MediaStream?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(r: RtpReceiver?, streams: Array<MediaStream>?) {}

    override fun onTrack(transceiver: RtpTransceiver?) {
        val track = transceiver?.receiver?.track()
        // Audio tracks are skipped here, and a video track reported by both callbacks just
        // overwrites the same map entry.
        if (track is VideoTrack) {
            track.setEnabled(!MeetEngine.audioOnly)
            MeetEngine.mainHandler.post { MeetEngine.remoteVideoTracks[peerId] = track }
        }
    }
}
