/*
 * Provides three Android helpers: a tap modifier, a dialog for editing the update server address,
 * and a display refresh-rate picker. The modifier sends every click to DoServer.tap() and plays a
 * haptic confirmation when it returns true. The dialog appears only while DoServer.dialogOpen is
 * true and edits a local copy of the address. It writes DoKit.server only on confirm, then starts
 * a manual update check. A test button runs Updater.check on the IO dispatcher and shows the
 * outcome in a status row.
 */
package `fun`.bririvik.kit

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Counts taps through DoServer and gives haptic feedback when DoServer.tap() reports success. */
fun Modifier.doServerTaps(): Modifier = composed {
    val view = LocalView.current
    val source = remember { MutableInteractionSource() }
    // With indication set to null there is no ripple, so the haptic pulse is the only feedback.
    clickable(interactionSource = source, indication = null) {
        if (DoServer.tap()) DoHaptics.confirm(view)
    }
}

@Composable
fun DoServerDialog() {
    // Returning before any remember call discards the dialog's state while it is closed, so each
    // reopening starts again from DoKit.server.
    if (!DoServer.dialogOpen) return
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(DoKit.server) }
    var testing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    val typedIsUrl = server.trim().let { it.startsWith("http://") || it.startsWith("https://") }
    DoDialog(
        onDismiss = { DoServer.dialogOpen = false },
        title = "Güncelleme sunucusu",
        confirmText = "Kaydet",
        onConfirm = {
            DoKit.server = server
            DoServer.dialogOpen = false
            DoPopup.show("Sunucu kaydedildi", DoKit.server)
            activity?.let { DoUpdates.check(it, manual = true) }
        },
        confirmEnabled = typedIsUrl
    ) {
        // Editing clears the status so it never describes an address other than the one typed.
        DoTextField(
            server,
            { server = it; result = null },
            placeholder = DoKit.DEFAULT_SERVER,
            label = "Adres"
        )
        ValueRow("Güncelleme dosyası", "updates/${DoKit.feedName}.json")
        result?.let { ValueRow("Durum", it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            DoSecondaryButton(
                if (testing) "Deneniyor…" else "Dene",
                onClick = {
                    if (!testing) {
                        // The testing flag blocks overlapping tests and switches the button label
                        // while a request runs.
                        testing = true
                        val tested = server
                        scope.launch {
                            val r = withContext(Dispatchers.IO) {
                                // runCatching turns any thrown error into a failure result, so the
                                // dialog never crashes on a bad address. A missing Activity passes
                                // an empty package name.
                                runCatching { Updater.check(activity?.packageName ?: "", tested, 0) }
                            }
                            // After withContext returns, execution is back on the composition
                            // scope, so these state writes happen there. A result for an address
                            // edited meanwhile is dropped.
                            testing = false
                            if (server == tested) result = r.fold(
                                onSuccess = { info -> if (info != null) "Çalışıyor · ${info.name}" else "Bu uygulama yok" },
                                onFailure = { "Ulaşılamadı" }
                            )
                        }
                    }
                },
                modifier = Modifier.weight(1f)
            )
            // This only fills the field and clears the status; nothing is stored until Save is
            // pressed.
            DoSecondaryButton(
                "Varsayılan",
                onClick = { server = DoKit.DEFAULT_SERVER; result = null },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Ask the compositor for the panel's highest refresh rate at the current
 * resolution.
 */
fun Activity.doHighRefreshRate() {
    // Any exception is swallowed, so the call is best-effort and leaves the window unchanged on
    // failure.
    runCatching {
        @Suppress("DEPRECATION")
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display else windowManager.defaultDisplay
        val current = display?.mode ?: return
        // Only modes at the current physical resolution are kept, so only the rate changes. With a
        // current 1080×2400 mode at 60 Hz and candidates 1080×2400@120 and 720×1600@120, the first
        // is chosen.
        val best = display.supportedModes.filter {
            it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight
        }.maxByOrNull { it.refreshRate } ?: return
        // Reassigning window.attributes is what pushes the modified parameters to the window.
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = best.modeId
            preferredRefreshRate = best.refreshRate
        }
    }
}
