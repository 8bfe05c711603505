/*
 * Made by SetRemoteSdpObserver after a remote offer is applied. The created answer becomes the
 * local description and is signalled back to the offer's sender with its SDP type and text.
 */
package `fun`.bririvik.meet

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class AnswerSdpObserver(private val pc: PeerConnection, private val fromId: String) : MeetEngine.SimpleSdpObserver() {
    override fun onCreateSuccess(ans: SessionDescription) {
        pc.setLocalDescription(MeetEngine.SimpleSdpObserver(), ans)
        val sdpJson = JSONObject().put("type", ans.type.canonicalForm()).put("sdp", ans.description)
        MeetEngine.sendSignal(JSONObject().put("type", "signal").put("to", fromId)
            .put("data", JSONObject().put("sdp", sdpJson)))
    }
}
