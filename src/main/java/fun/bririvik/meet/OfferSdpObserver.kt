/*
 * Once an offer is created, it becomes the local description and is sent to one peer as a signal
 * message whose data holds the SDP type and text.
 */
package `fun`.bririvik.meet

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class OfferSdpObserver(private val pc: PeerConnection, private val peerId: String) : MeetEngine.SimpleSdpObserver() {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(MeetEngine.SimpleSdpObserver(), desc)
        val sdpJson = JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description)
        MeetEngine.sendSignal(JSONObject().put("type", "signal").put("to", peerId)
            .put("data", JSONObject().put("sdp", sdpJson)))
    }
}
