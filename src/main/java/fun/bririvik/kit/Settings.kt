/*
 * Builds a Compose settings screen. DoSettingsScreen puts a back header above a lazy list. The
 * caller's items come first, then a built-in "Genel" section, an optional tips section and a
 * navigation-bar spacer. The row composables share a 48dp minimum height, fire a DoHaptics tap
 * before invoking their callback, and take colors from DoColors. Rows hold no toggle or value
 * state of their own: callers pass the current value and apply changes from the callback. The
 * general section derives the update row's label, enabled flag and click target from
 * DoUpdates.state.
 */
package `fun`.bririvik.kit

import android.app.Activity
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Ayarlar şablonu.
 * Sağlananlar:
 *   • başlık + geri tuşu ([DoBackHeader]),
 *   • kaydırılabilir ayar listesi ([DoSettingsScreen]),
 *   • temalı wrapper'lar: [SettingsSection], [SwitchRow], [ValueRow], [ActionRow],
 *   • güncelleme satırı (güncelleme durumu otomatik).
 *
 * Kullanım:
 *   DoSettingsScreen(onBack = { ... }) {
 *       item { SwitchRow("İpuçlarını göster", checked = ..., onChange = ...) }
 *       item { ActionRow("Verileri temizle", value = "%4", onClick = ...) }
 *   }
 */

@Composable
fun DoSettingsScreen(
    onBack: () -> Unit,
    tips: List<String> = emptyList(),
    /** Varsayılan açık. false → "Titreşim" satırı gösterilmez. */
    haptics: Boolean = true,
    /** Deklaratif ayarlar (SettingsSection, SwitchRow, ValueRow, ActionRow, bilgi kartları vb.). */
    content: LazyListScope.() -> Unit = {},
) {
    // Status-bar padding comes before the horizontal padding, so the header starts below the
    // status bar and the list fills the remaining height.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 18.dp)
    ) {
        DoBackHeader("Ayarlar", onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The caller's items are added first, so the built-in sections always follow them. The
            // caller's keys must not reuse the fixed "dokit-…" keys below, because LazyColumn
            // rejects duplicate keys.
            content()
            item(key = "dokit-general") { DoGeneralSection(haptics) }
            // With an empty list no tips item is emitted at all, so no empty panel appears.
            if (tips.isNotEmpty()) item(key = "dokit-tips") { DoTipsSection(tips) }
            // This spacer gets its height only from the navigation-bar inset. Together with the
            // 28dp bottom content padding, it lets the last real item scroll clear of the
            // navigation bar.
            item(key = "dokit-nav") { Spacer(Modifier.navigationBarsPadding()) }
        }
    }
}

@Composable
fun DoGeneralSection(haptics: Boolean = true) {
    val context = LocalContext.current
    // If the context is not itself an Activity, this is null, and the update row's click does
    // nothing.
    val activity = context as? Activity
    val state = DoUpdates.state
    SettingsSection("Genel") {
        if (haptics) {
            // The local flag is seeded from DoHaptics.enabled once and remembered. Toggling it
            // updates the switch immediately and passes the value to DoKit.setHaptics. Changes
            // made to DoHaptics.enabled elsewhere are not picked up while this stays composed.
            var hapticsEnabled by remember { mutableStateOf(DoHaptics.enabled) }
            SwitchRow("Titreşim", hapticsEnabled) {
                hapticsEnabled = it
                DoKit.setHaptics(it)
            }
        }
        ValueRow("Sürüm", DoKit.versionName)
        // Worked cases: Downloading at 42 shows "%42" and the row is disabled. Available shows
        // "Yeni: " plus the name, and a tap installs. Every other state (other than Checking or
        // UpToDate) yields a null value, so ActionRow shows a chevron, and a tap starts a manual
        // check.
        ActionRow(
            "Güncellemeleri denetle",
            value = when (state) {
                is UpdateState.Checking -> "Denetleniyor…"
                is UpdateState.UpToDate -> "Güncel"
                is UpdateState.Available -> "Yeni: ${state.info.name}"
                is UpdateState.Downloading -> "%${state.percent}"
                else -> null
            },
            enabled = state !is UpdateState.Checking && state !is UpdateState.Downloading,
            onClick = {
                val activity = activity ?: return@ActionRow
                when (state) {
                    is UpdateState.Available -> DoUpdates.install(activity)
                    else -> DoUpdates.check(activity, manual = true)
                }
            },
        )
    }
}

@Composable
fun DoTipsSection(tips: List<String>) {
    SettingsSection("İpuçları") {
        // Each tip becomes one plain Text line inside the section panel.
        tips.forEach { Text(it, Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyMedium) }
    }
}

// ── Temalı wrapper'lar ───────────────────────────────────────────────
/** Bölüm: başlık + panel. Kullanabileceğiniz hazır bölüm kabuğu. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // animateContentSize animates height changes, such as rows appearing or a value's length
    // changing, using the DoMotion.short() spec.
    Panel(Modifier.animateContentSize(DoMotion.short()), gap = 6) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** Açık/kapalı satırı — M3 switch; tema renklerine temalandırılmış. */
@Composable
fun SwitchRow(title: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val view = LocalView.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled) { DoHaptics.tap(view); onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the leftover width, which pushes the switch to the end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) DoColors.text else DoColors.muted)
        Switch(
            checked, { DoHaptics.tap(view); onChange(it) }, enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = DoColors.onAccent, checkedTrackColor = DoColors.accent,
                checkedBorderColor = DoColors.accent,
                uncheckedThumbColor = DoColors.muted, uncheckedTrackColor = DoColors.raised,
                uncheckedBorderColor = DoColors.line,
            ),
        )
    }
}

/** Değer satırı: sağda sessiz değer; onClick verilirse dokunulabilir ve › gösterilir. */
@Composable
fun ValueRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    val view = LocalView.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable { DoHaptics.tap(view); onClick() } else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // In a Row, unweighted children are measured before weighted ones. So a long value claims
        // width first, the title gets what is left, and the value itself is cut with an ellipsis
        // on one line.
        Text(value, color = DoColors.muted, style = MaterialTheme.typography.bodyMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (onClick != null) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(20.dp), tint = DoColors.muted)
        }
    }
}

/** İsteğe bağlı sağ değerli eylem satırı. `danger` → yıkıcı (hata rengi). */
@Composable
fun ActionRow(
    title: String,
    value: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val view = LocalView.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled) { DoHaptics.tap(view); onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(21.dp), tint = if (danger) DoColors.error else DoColors.accent)
            Spacer(Modifier.width(14.dp))
        }
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
            color = when {
                danger -> DoColors.error
                enabled -> DoColors.text
                else -> DoColors.muted
            })
        // The value text and the chevron never appear together: a non-null value replaces the
        // chevron. The value keeps one line with the default clipping rather than an ellipsis.
        if (value != null) {
            Text(value, color = DoColors.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        } else {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(20.dp), tint = DoColors.muted)
        }
    }
}

/**
 * A thin divider in the line color with 4dp above and below, for separating rows within a section.
 */
@Composable
fun SettingsDivider() = HorizontalDivider(
    Modifier.padding(vertical = 4.dp),
    color = DoColors.line,
)
