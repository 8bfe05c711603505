/*
 * Bridges an OkHttp WebSocket to MeetEngine. When the socket opens, it resets the reconnect
 * counter and sends a join message built from the engine's shared fields. Each server message is
 * parsed and handed to the engine through mainHandler. A clean close and a failure both lead to
 * the same drop handler.
 */
package `fun`.bririvik.meet

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ConnectWebSocketListener : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
        MeetEngine.reconnectAttempts = 0
        val join = JSONObject()
        join.put("type", "join")
        join.put("name", MeetEngine.displayName)
        join.put("password", MeetEngine.joinPassword)
        join.put("mic", MeetEngine.micEnabled)
        join.put("cam", MeetEngine.camEnabled)
        join.put("audioOnly", MeetEngine.audioOnly)
        join.put("createLocked", MeetEngine.joinCreateLocked)
        join.put("createWaiting", MeetEngine.joinCreateWaiting)
        // Sent on this socket: the handshake can finish before MeetEngine.webSocket is assigned.
        ws.send(join.toString())
    }

    override fun onMessage(ws: WebSocket, text: String) {
        // Frames that do not parse as a JSON object are silently dropped.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        MeetEngine.mainHandler.post { MeetEngine.handleServerMessage(msg) }
    }

    // A close started by the server is answered, so that onClosed follows.
    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
        ws.close(1000, null)
    }

    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        MeetEngine.mainHandler.post { MeetEngine.handleSocketDrop() }
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        MeetEngine.mainHandler.post { MeetEngine.handleSocketDrop() }
    }
}
