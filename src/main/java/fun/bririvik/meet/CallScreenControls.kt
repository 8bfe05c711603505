/*
 * Draws the in-call bottom bar of seven round buttons, with every icon and highlight read from
 * MeetEngine on each recomposition. The mic, camera and hand buttons call MeetEngine toggles
 * directly. Screen share goes through the injected callback. The chat, more and leave buttons only
 * set caller-owned MutableState flags, so the owner decides what opens.
 */
package `fun`.bririvik.meet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.FrontHand
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.StopScreenShare
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import `fun`.bririvik.kit.DoColors

/**
 * Holds no state of its own. The three flags belong to the caller and are only ever set to true
 * here, so closing the chat sheet, more dialog or leave prompt is left to whoever reads them.
 */
internal class CallScreenControls(
    private val onRequestScreenShare: () -> Unit,
    private val showChatSheet: MutableState<Boolean>,
    private val showMoreDialog: MutableState<Boolean>,
    private val showLeaveConfirm: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // SpaceEvenly spreads the seven controls across the padded full width, with equal gaps
        // before the first and after the last.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleControlButton(
                icon = if (MeetEngine.micEnabled) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                contentDescription = if (MeetEngine.micEnabled) "Mikrofonu kapat" else "Mikrofonu aç",
                active = MeetEngine.micEnabled,
                onClick = MeetEngine::toggleMic,
            )
            // The icon, label and highlight need camEnabled and not audioOnly, so in audio-only mode
            // the camera shows as off even when camEnabled is true.
            CircleControlButton(
                icon = if (MeetEngine.camEnabled && !MeetEngine.audioOnly) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                contentDescription = if (MeetEngine.camEnabled && !MeetEngine.audioOnly) "Kamerayı kapat" else "Kamerayı aç",
                active = MeetEngine.camEnabled && !MeetEngine.audioOnly,
                onClick = MeetEngine::toggleCamera,
            )
            // Tapping does not toggle sharing here: both starting and stopping go through
            // onRequestScreenShare, and only the icon and highlight follow screenSharing.
            CircleControlButton(
                icon = if (MeetEngine.screenSharing) Icons.Rounded.StopScreenShare else Icons.Rounded.ScreenShare,
                contentDescription = "Ekran paylaş",
                active = MeetEngine.screenSharing,
                onClick = onRequestScreenShare,
            )
            // The icon never changes; only the highlight shows whether the hand is raised.
            CircleControlButton(
                icon = Icons.Rounded.FrontHand,
                contentDescription = "El kaldır",
                active = MeetEngine.handRaised,
                onClick = MeetEngine::toggleHand,
            )

            // The Box lets the unread badge sit over the chat button's top-right corner.
            Box {
                // Clearing the unread count before opening the sheet also removes the badge and
                // the highlight on the next recomposition.
                CircleControlButton(
                    icon = Icons.AutoMirrored.Rounded.Chat,
                    contentDescription = "Sohbet",
                    active = MeetEngine.unreadChatCount > 0,
                    onClick = {
                        MeetEngine.clearUnreadChat()
                        showChatSheet.value = true
                    },
                )
                if (MeetEngine.unreadChatCount > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(DoColors.error),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The count is capped for the small badge, so 3 unread shows 3 and 12
                        // unread shows 9.
                        Text(
                            MeetEngine.unreadChatCount.coerceAtMost(9).toString(),
                            color = DoColors.onAccent,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            CircleControlButton(
                icon = Icons.Rounded.MoreVert,
                contentDescription = "Daha fazla",
                active = false,
                onClick = { showMoreDialog.value = true },
            )
            // Leaving is not done here; the tap only raises showLeaveConfirm, and this is the only
            // control passed danger = true.
            CircleControlButton(
                icon = Icons.Rounded.CallEnd,
                contentDescription = "Ayrıl",
                active = false,
                danger = true,
                onClick = { showLeaveConfirm.value = true },
            )
        }
    }
}
