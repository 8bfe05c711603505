/*
 * Runs once a remote description has been applied. For a remote offer, it asks for an answer that
 * receives both audio and video, and AnswerSdpObserver handles that answer. For any other type it
 * does nothing.
 */
package `fun`.bririvik.meet

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class SetRemoteSdpObserver(
    private val type: SessionDescription.Type,
    private val pc: PeerConnection,
    private val fromId: String
) : MeetEngine.SimpleSdpObserver() {
    override fun onSetSuccess() {
        if (type == SessionDescription.Type.OFFER) {
            val constraints = MediaConstraints()
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            pc.createAnswer(AnswerSdpObserver(pc, fromId), constraints)
        }
    }
}
