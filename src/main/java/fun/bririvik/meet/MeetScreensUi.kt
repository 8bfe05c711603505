/*
 * The four screens named in Screen (Home, Lobby, Call, Settings) and the members their pieces
 * call: ParticipantVideoTile, CircleControlButton, OnDeviceBanner, MeetProfileContent,
 * submitJoin, copyToClipboard and trLocale. (Not named MeetScreens.kt: the Compose compiler
 * would make its own ComposableSingletons$MeetScreensKt beside the given one.)
 */
package `fun`.bririvik.meet

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FrontHand
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import `fun`.bririvik.kit.ActionRow
import `fun`.bririvik.kit.DoAiSettings
import `fun`.bririvik.kit.DoBackHeader
import `fun`.bririvik.kit.DoButton
import `fun`.bririvik.kit.DoColorPicker
import `fun`.bririvik.kit.DoColors
import `fun`.bririvik.kit.DoDialog
import `fun`.bririvik.kit.DoHeader
import `fun`.bririvik.kit.DoIconButton
import `fun`.bririvik.kit.DoKit
import `fun`.bririvik.kit.DoPopup
import `fun`.bririvik.kit.DoSecondaryButton
import `fun`.bririvik.kit.DoSegmented
import `fun`.bririvik.kit.DoSettingsScreen
import `fun`.bririvik.kit.DoTextField
import `fun`.bririvik.kit.Panel
import `fun`.bririvik.kit.SettingsSection
import `fun`.bririvik.kit.SwitchRow
import `fun`.bririvik.kit.ValueRow
import `fun`.bririvik.kit.doServerTaps
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import java.util.Locale

val trLocale: Locale = Locale("tr", "TR")

fun copyToClipboard(context: Context, label: String, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    DoPopup.show("Kopyalandı", text)
}

/** Joins the code, link or share text typed in the field; anything without a valid code is refused. */
fun submitJoin(
    onOpenLobby: (String, Boolean, Boolean, String, Int) -> Unit,
    codeInput: MutableState<String>,
    audioOnlyMode: MutableState<Boolean>,
) {
    val code = RoomCode.extractFromInput(codeInput.value)
    if (!RoomCode.isValid(code)) {
        DoPopup.show("Geçersiz oda kodu", isError = true)
        return
    }
    onOpenLobby(code, audioOnlyMode.value, false, "", 0)
}

private fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun HomeScreen(
    onOpenLobby: (String, Boolean, Boolean, String, Int) -> Unit,
    onSettings: () -> Unit,
    focusJoin: Boolean = false,
) {
    val context = LocalContext.current
    val prefs = MeetStore.prefs
    val codeInput = remember { mutableStateOf("") }
    val audioOnlyMode = remember { mutableStateOf(prefs.audioOnlyDefault) }
    val focusRequester = remember { FocusRequester() }
    var tab by remember { mutableIntStateOf(0) }
    var renaming by remember { mutableStateOf<RoomHistoryEntry?>(null) }
    var scheduling by remember { mutableStateOf(false) }
    val panel = remember(context) { HomePanelContent(onOpenLobby, focusRequester, codeInput, audioOnlyMode, context) }
    LaunchedEffect(prefs.lanDiscovery) {
        if (prefs.lanDiscovery) LanMeetManager.startDiscovery(context) else LanMeetManager.stopDiscovery()
    }
    LaunchedEffect(focusJoin) { if (focusJoin) runCatching { focusRequester.requestFocus() } }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp)) {
        DoHeader("DoMeet", Modifier.doServerTaps()) { DoIconButton(Icons.Rounded.Settings, "Ayarlar", onSettings) }
        LazyColumn(
            Modifier.fillMaxSize().testTag("home"),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { Panel { with(panel) { invoke() } } }
            item { DoSegmented(listOf("Geçmiş", "Planlı", "Yerel ağ"), tab, { tab = it }, Modifier.fillMaxWidth()) }
            when (tab) {
                0 -> {
                    val entries = MeetStore.history.toList()
                    val onJoin: (RoomHistoryEntry) -> Unit = { onOpenLobby(it.code, audioOnlyMode.value, it.isLan, it.lanHost, it.lanPort) }
                    val row = HistoryTabItemContent(entries, onJoin, context) { renaming = it }
                    items(entries.size, HistoryTabItemKey({ it.code }, entries), HistoryTabItemContentType(HistoryTabDefaultContentType, entries)) { row.Item(this, it) }
                    if (entries.isEmpty()) item { Text("Henüz oda yok", color = DoColors.muted) }
                }
                1 -> {
                    val meetings = MeetStore.scheduled.toList()
                    val row = ScheduledItemContent(meetings, { onOpenLobby(it.code, audioOnlyMode.value, false, "", 0) }, context)
                    items(meetings.size, ScheduledItemsKeyLambda({ it.id }, meetings), ScheduledItemsContentTypeLambda(ScheduledItemsDefaultContentType(), meetings)) { row.Content(it) }
                    item { DoSecondaryButton("Toplantı planla", { scheduling = true }, Modifier.fillMaxWidth().testTag("planla")) }
                }
                else -> {
                    item {
                        DoButton(
                            "Yerel ağda oda aç",
                            { onOpenLobby(RoomCode.generate(), audioOnlyMode.value, true, "", 0) },
                            Modifier.fillMaxWidth().testTag("lan_ac"),
                        )
                    }
                    val onJoinLan: (LanRoom) -> Unit = { onOpenLobby(it.code, audioOnlyMode.value, true, it.host, it.port) }
                    items(LanMeetManager.discoveredRooms.toList(), key = { it.code }) { room ->
                        ValueRow(room.title.ifEmpty { room.code }, "${room.code} · ${room.host}:${room.port}", LanTabJoinAction(onJoinLan, room))
                    }
                }
            }
        }
    }
    renaming?.let { entry ->
        var title by remember(entry) { mutableStateOf(entry.title) }
        DoDialog(
            onDismiss = { renaming = null },
            title = "Yeniden adlandır",
            confirmText = "Kaydet",
            onConfirm = { MeetStore.renameHistory(entry.code, title); renaming = null },
            showDismissButton = true,
            extraContent = { DoTextField(value = title, onValueChange = { title = it }, label = "Oda adı") },
        )
    }
    if (scheduling) {
        var title by remember { mutableStateOf("") }
        var minutes by remember { mutableStateOf("30") }
        DoDialog(
            onDismiss = { scheduling = false },
            title = "Toplantı planla",
            confirmText = "Planla",
            onConfirm = {
                val inMinutes = minutes.trim().toLongOrNull() ?: 30L
                MeetStore.addScheduled(title, "", System.currentTimeMillis() + inMinutes * 60_000L)
                scheduling = false
            },
            showDismissButton = true,
            extraContent = {
                DoTextField(value = title, onValueChange = { title = it }, label = "Başlık")
                DoTextField(value = minutes, onValueChange = { minutes = it }, label = "Kaç dakika sonra")
            },
        )
    }
}

private val callPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

@Composable
fun LobbyScreen(lobby: Screen.Lobby, onBack: () -> Unit, onJoined: () -> Unit) {
    val context = LocalContext.current
    val prefs = MeetStore.prefs
    var name by remember { mutableStateOf(prefs.displayName) }
    var mic by remember { mutableStateOf(!prefs.joinMicMuted) }
    var cam by remember { mutableStateOf(!prefs.joinCamOff && !lobby.audioOnly) }
    var password by remember { mutableStateOf("") }
    var createLocked by remember { mutableStateOf(false) }
    var createWaiting by remember { mutableStateOf(false) }
    val join = {
        MeetStore.updatePrefs { p -> p.copy(displayName = name.trim()) }
        MeetEngine.joinRoom(
            context, lobby.code, name, mic, cam, lobby.audioOnly, password, createLocked, createWaiting,
            lobby.isLan, lobby.lanHost, lobby.lanPort,
        )
        if (MeetEngine.isInCall) onJoined()
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { join() }
    LaunchedEffect(cam) { if (cam) MeetEngine.startLobbyPreview(context) else MeetEngine.stopLobbyPreview() }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        DoBackHeader(lobby.code, { MeetEngine.stopLobbyPreview(); onBack() })
        Box(Modifier.fillMaxWidth().height(240.dp).background(DoColors.raised, RoundedCornerShape(20.dp)), contentAlignment = Alignment.Center) {
            val track = MeetEngine.localVideoTrack
            if (cam && track != null) VideoSurface(track, mirror = MeetEngine.frontCamera) else Text(if (lobby.audioOnly) "Yalnız ses" else "Kamera kapalı", color = DoColors.muted)
        }
        Panel {
            DoTextField(value = name, onValueChange = { name = it }, label = "Görünen ad")
            SwitchRow("Mikrofon", mic) { mic = it }
            SwitchRow("Kamera", cam, enabled = !lobby.audioOnly) { cam = it }
            DoTextField(value = password, onValueChange = { password = it }, label = "Oda şifresi (isteğe bağlı)")
            SwitchRow("Odayı kilitli aç", createLocked) { createLocked = it }
            SwitchRow("Bekleme odası", createWaiting) { createWaiting = it }
        }
        DoButton("Katıl", {
            val missing = callPermissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) join() else permissions.launch(missing.toTypedArray())
        }, Modifier.fillMaxWidth().testTag("lobi_katil"))
    }
}

@Composable
private fun VideoSurface(track: VideoTrack, mirror: Boolean = false, modifier: Modifier = Modifier.fillMaxSize()) {
    var view by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    AndroidView(
        factory = { ctx -> SurfaceViewRenderer(ctx).apply { init(MeetEngine.eglContext, null); setMirror(mirror) }.also { view = it } },
        modifier = modifier,
        onRelease = { it.release() },
    )
    DisposableEffect(track, view) {
        view?.let { track.addSink(it) }
        VideoSurfaceDisposer(view, this, track)
    }
}

@Composable
fun ParticipantVideoTile(participant: Participant, onClick: () -> Unit, modifier: Modifier = Modifier, compact: Boolean = false) {
    val track = if (participant.isLocal) MeetEngine.localVideoTrack else MeetEngine.remoteVideoTracks[participant.id]
    val pinned = MeetEngine.pinnedPeerId == participant.id
    Box(
        modifier
            .background(DoColors.raised, RoundedCornerShape(if (compact) 12.dp else 18.dp))
            .border(if (pinned) 2.dp else 0.dp, if (pinned) DoColors.accent else DoColors.raised, RoundedCornerShape(if (compact) 12.dp else 18.dp))
            .clickable(onClick = onClick)
            .testTag("tile_${participant.id}"),
        contentAlignment = Alignment.Center,
    ) {
        if (track != null && participant.camEnabled && !participant.audioOnly && !MeetEngine.audioOnly) {
            VideoSurface(track, mirror = participant.isLocal && MeetEngine.frontCamera)
        } else {
            Box(Modifier.size(if (compact) 40.dp else 64.dp).background(DoColors.accent, CircleShape), contentAlignment = Alignment.Center) {
                Text(participant.name.take(1).uppercase(trLocale), color = DoColors.onAccent)
            }
        }
        Row(Modifier.align(Alignment.BottomStart).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!participant.micEnabled) Icon(Icons.Rounded.MicOff, "Mikrofon kapalı", Modifier.size(16.dp), tint = DoColors.error)
            if (participant.handRaised) Icon(Icons.Rounded.FrontHand, "El kaldırdı", Modifier.size(16.dp), tint = DoColors.accent)
            Text(if (participant.isLocal) "${participant.name} (Sen)" else participant.name, style = MaterialTheme.typography.labelMedium, color = DoColors.text, maxLines = 1)
        }
    }
}

@Composable
fun CircleControlButton(icon: ImageVector, contentDescription: String, active: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = when { danger -> DoColors.error; active -> DoColors.accent; else -> DoColors.raised },
        contentColor = if (danger || active) DoColors.onAccent else DoColors.text,
        modifier = Modifier.size(48.dp).testTag(contentDescription),
    ) { Box(contentAlignment = Alignment.Center) { Icon(icon, contentDescription) } }
}

/** Says that the call's media stays on this device; the close button hides it. */
@Composable
fun OnDeviceBanner(onDismiss: () -> Unit) {
    Surface(color = DoColors.raised, shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Görüntü ve ses cihazlar arasında doğrudan gider", Modifier.weight(1f), color = DoColors.muted, style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Kapat", tint = DoColors.muted) }
        }
    }
}

@Composable
fun CallScreen(onLeft: () -> Unit) {
    val context = LocalContext.current
    val showChat = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    val showLeave = remember { mutableStateOf(false) }
    var showBanner by remember { mutableStateOf(true) }
    LaunchedEffect(MeetEngine.status) { if (!MeetEngine.isInCall) onLeft() }
    val projection = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) MeetEngine.startScreenShare(context, data)
    }
    val requestScreenShare = {
        if (MeetEngine.screenSharing) MeetEngine.stopScreenShare()
        else {
            val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projection.launch(mpm.createScreenCaptureIntent())
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(MeetEngine.roomCode, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = DoColors.text)
            Text("${MeetEngine.status.label} · ${RoomCode.formatDuration(MeetEngine.elapsedSeconds)}", color = DoColors.muted, modifier = Modifier.testTag("sure"))
        }
        if (showBanner) OnDeviceBanner { showBanner = false }
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp)) {
            VideoStage()
            Row(Modifier.align(Alignment.BottomStart)) {
                MeetEngine.reactions.takeLast(5).forEach { Text(it.emoji, style = MaterialTheme.typography.headlineMedium) }
            }
        }
        CallScreenControls(requestScreenShare, showChat, showMore, showLeave).Content()
    }
    if (showChat.value) ChatDialog { showChat.value = false; MeetEngine.clearUnreadChat() }
    if (showMore.value) MoreDialog(context) { showMore.value = false }
    if (showLeave.value) {
        DoDialog(
            onDismiss = { showLeave.value = false },
            title = "Toplantıdan ayrıl",
            confirmText = "Ayrıl",
            onConfirm = { showLeave.value = false; MeetEngine.leaveRoom(); onLeft() },
            showDismissButton = true,
        )
    }
}

@Composable
private fun VideoStage() {
    val all = MeetEngine.participants.toList()
    val onPin: (Participant) -> Unit = { p -> MeetEngine.pinnedPeerId = if (MeetEngine.pinnedPeerId == p.id) null else p.id }
    val pinned = all.find { it.id == MeetEngine.pinnedPeerId } ?: all.find { it.screenSharing }.takeIf { MeetEngine.layout == CallLayout.SPOTLIGHT }
        ?: all.firstOrNull { !it.isLocal }.takeIf { MeetEngine.layout == CallLayout.SPOTLIGHT }
    if (pinned != null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ParticipantVideoTile(pinned, PinnedTileAction({ MeetEngine.pinnedPeerId = null }, pinned), Modifier.weight(1f).fillMaxWidth())
            val others = all.filter { it.id != pinned.id }
            val strip = VideoStageParticipantTile(others, onPin)
            LazyRow(Modifier.height(120.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(others.size, VideoStageItemsKeyLambda({ it.id }, others), VideoStageItemsContentTypeLambda(VideoStageItemsDefaultContentType(), others)) { strip.Content(this, it) }
            }
        }
    } else {
        val rows = all.chunked(2)
        val line = VideoStageRowItem(rows, onPin)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows.size, contentType = VideoStageContentType({ _: List<Participant> -> null }, rows)) { line.Content(this, it) }
        }
    }
}

@Composable
private fun ChatDialog(onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    DoDialog(
        onDismiss = onDismiss,
        title = "Sohbet",
        confirmText = "Gönder",
        onConfirm = { if (text.isNotBlank()) MeetEngine.sendChat(text); text = "" },
        showDismissButton = true,
        dismissText = "Kapat",
        extraContent = {
            Column(Modifier.fillMaxWidth().height(220.dp).testTag("sohbet")) {
                LazyColumn(Modifier.weight(1f)) {
                    items(MeetEngine.chatMessages.toList(), key = { it.id }) { m ->
                        Text("${m.name}: ${m.text}", color = if (m.isLocal) DoColors.accent else DoColors.text)
                    }
                }
            }
            DoTextField(value = text, onValueChange = { text = it }, label = "Mesaj", dictation = true)
        },
    )
}

@Composable
private fun MoreDialog(context: Context, onDismiss: () -> Unit) {
    var poll by remember { mutableStateOf(false) }
    var notes by remember { mutableStateOf(false) }
    DoDialog(onDismiss = onDismiss, title = "Daha fazla", confirmText = "Kapat", onConfirm = onDismiss, extraContent = {
        Column(Modifier.fillMaxWidth().height(420.dp)) {
            LazyColumn(Modifier.testTag("daha_fazla")) {
                item {
                    Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                        listOf("👍", "❤️", "😂", "👏", "🎉").forEach { e ->
                            Text(e, Modifier.clickable { MeetEngine.sendReaction(e) }.padding(6.dp), style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                }
                item { ActionRow("Kamerayı çevir", onClick = { MeetEngine.flipCamera() }) }
                item {
                    ValueRow("Görüntü kalitesi", MeetEngine.videoQuality.label) {
                        MeetEngine.setQuality(VideoQuality.entries[(MeetEngine.videoQuality.ordinal + 1) % VideoQuality.entries.size])
                    }
                }
                item { ValueRow("Ses çıkışı", MeetEngine.audioRoute.label) { MeetEngine.cycleAudioRoute() } }
                item { ValueRow("Düzen", MeetEngine.layout.label) { MeetEngine.toggleLayout() } }
                item { SwitchRow("Yalnız ses", MeetEngine.audioOnly) { MeetEngine.updateAudioOnly(it) } }
                item { ActionRow(if (MeetEngine.isRecordingAudio) "Kaydı durdur" else "Sesi kaydet", onClick = { MeetEngine.toggleAudioRecording(context) }) }
                item { ActionRow("Anket başlat", onClick = { poll = true }) }
                items(MeetEngine.polls.toList(), key = { it.id }) { p ->
                    Column {
                        Text(p.question, color = DoColors.text)
                        p.options.forEachIndexed { i, o ->
                            ValueRow(o, p.votes.values.count { it == i }.toString()) { MeetEngine.votePoll(p.id, i) }
                        }
                    }
                }
                item { ActionRow("Ortak notlar", onClick = { notes = true }) }
                item {
                    ActionRow("Bağlantıyı paylaş", onClick = {
                        shareText(context, RoomCode.shareUrl(MeetStore.prefs.serverHost, MeetEngine.roomCode))
                    })
                }
                if (MeetEngine.isHost) {
                    item {
                        ActionRow(if (MeetEngine.roomLocked) "Kilidi aç" else "Odayı kilitle", onClick = {
                            MeetEngine.hostAction(if (MeetEngine.roomLocked) "unlock" else "lock")
                        })
                    }
                    item { ActionRow("Herkesi sessize al", onClick = { MeetEngine.hostAction("mute_all") }) }
                    items(MeetEngine.waitingGuests.toList(), key = { "w" + it.id }) { g ->
                        ValueRow(g.name, "Kabul et") { MeetEngine.hostAction("admit", g.id) }
                    }
                    items(MeetEngine.participants.filter { !it.isLocal }, key = { "k" + it.id }) { p ->
                        ValueRow(p.name, "Çıkar") { MeetEngine.hostAction("kick", p.id) }
                    }
                }
            }
        }
    })
    if (poll) {
        var question by remember { mutableStateOf("") }
        var options by remember { mutableStateOf("") }
        DoDialog(
            onDismiss = { poll = false },
            title = "Anket",
            confirmText = "Başlat",
            onConfirm = { MeetEngine.createPoll(question, options.split(',').map { it.trim() }.filter { it.isNotEmpty() }); poll = false },
            showDismissButton = true,
            extraContent = {
                DoTextField(value = question, onValueChange = { question = it }, label = "Soru")
                DoTextField(value = options, onValueChange = { options = it }, label = "Seçenekler (virgülle)")
            },
        )
    }
    if (notes) {
        var text by remember { mutableStateOf(MeetEngine.sharedNotes) }
        DoDialog(
            onDismiss = { notes = false },
            title = "Ortak notlar",
            confirmText = "Kaydet",
            onConfirm = { MeetEngine.updateNotes(text); notes = false },
            showDismissButton = true,
            extraContent = { DoTextField(value = text, onValueChange = { text = it }, label = "Notlar") },
        )
    }
}

@Composable
internal fun ColumnScope.MeetProfileContent(prefs: MeetPrefs, editName: MutableState<Boolean>) {
    ValueRow("Görünen ad", prefs.displayName.ifEmpty { "—" }, onClick = { editName.value = true })
}

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val prefs = MeetStore.prefs
    val editName = remember { mutableStateOf(false) }
    val editQuality = remember { mutableStateOf(false) }
    val editServer = remember { mutableStateOf(false) }
    val editTurn = remember { mutableStateOf(false) }
    DoSettingsScreen(onBack = onBack) {
        item(key = "profile") { MeetProfileItem(prefs, editName) }
        item(key = "quality") { MeetQualityItem(prefs, editQuality) }
        item(key = "connection") { MeetConnectionItem(prefs, editServer, editTurn) }
        item(key = "background") { MeetBackgroundItem(prefs) }
        item(key = "ai") { DoAiSettings() }
        item(key = "accent") { SettingsSection("Renk") { DoColorPicker(DoColors.accent, { DoKit.setAccent(it) }) } }
    }
    if (editName.value) EditPref("Görünen ad", prefs.displayName, editName) { v -> MeetStore.updatePrefs { p -> p.copy(displayName = v.trim()) } }
    if (editServer.value) EditPref("Sunucu", prefs.serverHost, editServer) { v -> MeetStore.updatePrefs { p -> p.copy(serverHost = v.trim().ifEmpty { MeetPrefs.DEFAULT_SERVER }) } }
    if (editTurn.value) EditPref("TURN sunucusu", prefs.turnUrl, editTurn) { v -> MeetStore.updatePrefs { p -> p.copy(turnUrl = v.trim()) } }
    if (editQuality.value) {
        DoDialog(onDismiss = { editQuality.value = false }, title = "Varsayılan kalite", confirmText = "Tamam", onConfirm = { editQuality.value = false }, extraContent = {
            DoSegmented(VideoQuality.entries.map { it.label }, prefs.defaultQuality.ordinal, { i: Int ->
                MeetStore.updatePrefs { p -> p.copy(defaultQuality = VideoQuality.entries[i]) }
            }, Modifier.fillMaxWidth())
        })
    }
}

@Composable
private fun EditPref(title: String, value: String, open: MutableState<Boolean>, save: (String) -> Unit) {
    var text by remember { mutableStateOf(value) }
    DoDialog(
        onDismiss = { open.value = false },
        title = title,
        confirmText = "Kaydet",
        onConfirm = { save(text); open.value = false },
        showDismissButton = true,
        extraContent = { DoTextField(value = text, onValueChange = { text = it }, label = title) },
    )
}
