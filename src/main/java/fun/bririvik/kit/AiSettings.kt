/*
 * Renders the AI settings section and a shared dialog that blocks a feature until AI is ready.
 * DoAiSettings loads the config once into a remembered state. Every control builds a modified copy
 * and passes it to save, which updates that state and persists it, so the section redraws from the
 * new copy. A nullable editing string picks which edit dialog shows under the section, and each
 * dialog holds its own draft until it is confirmed. DoAiSetupDialog polls DoAi.ready every half
 * second and enables its continue button from the result.
 */
package `fun`.bririvik.kit

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** APP · Settings > Yapay Zeka. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DoAiSettings(showEngine: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so the config is read once while this composable stays in composition.
    // Changes that do not go through save are not seen until it re-enters.
    val config = remember { mutableStateOf(DoAi.config(context)) }
    // Null means no dialog is open. The values "key", "url", "region" and "model" select a branch
    // of the when block at the end.
    val editing = remember { mutableStateOf<String?>(null) }
    val testing = remember { mutableStateOf(false) }
    // Read again on each recomposition. Lambdas created in a composition keep the provider that
    // was current then.
    val provider = config.value.provider

    SettingsSection("Yapay zekâ") {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip picks its provider. It shows a check icon when that provider already has a
            // non-blank key, even while another provider is selected.
            repeat(AiProvider.values().size) { index ->
                val item = AiProvider.values()[index]
                val selected = provider == item
                DoChip(
                    label = item.label,
                    selected = selected,
                    onClick = { save(context, config, config.value.copy(provider = item)) },
                    icon = if (config.value.key(item).isNotBlank()) ({ CheckIcon(13.sp, DoSageDeep) }) else null,
                )
            }
        }

        val secret = config.value.key()
        // Only the last four characters of the key are shown. A blank key shows the prompt label
        // instead.
        ValueRow("Anahtar", if (secret.isBlank()) "Gir" else "••••" + secret.takeLast(4)) { editing.value = "key" }
        // The address and region rows are hidden for other providers, but their values stay in the
        // config and come back when the provider is switched back.
        if (provider == AiProvider.Custom) {
            ValueRow("Adres", config.value.baseUrl.ifBlank { "Gir" }) { editing.value = "url" }
        }
        if (provider == AiProvider.Bedrock) {
            ValueRow("Bölge", config.value.region) { editing.value = "region" }
        }
        ValueRow("Model", config.value.model()) { editing.value = "model" }

        Text("En fazla token", style = MaterialTheme.typography.bodyLarge)
        val tokenOptions = listOf(512, 1024, 2048, 4096, 8192)
        // Labels use integer division, so 2048 shows as "2K" and 512 stays "512". If the stored
        // maxTokens is not an option, for example 3000, indexOf gives -1 and segment 2 (2048) is
        // highlighted while the stored value stays 3000.
        DoSegmented(
            options = tokenOptions.map { value -> if (value >= 1024) "${value / 1024}K" else value.toString() },
            selected = tokenOptions.indexOf(config.value.maxTokens).takeIf { it >= 0 } ?: 2,
            onSelect = { save(context, config, config.value.copy(maxTokens = tokenOptions[it])) },
        )

        Text("Yaratıcılık", style = MaterialTheme.typography.bodyLarge)
        val temperatureOptions = listOf(0.1, 0.4, 0.9)
        DoSegmented(
            options = listOf("Kesin", "Dengeli", "Yaratıcı"),
            selected = temperatureOptions.indexOfFirst { abs(it - config.value.temperature) < 0.05 }.takeIf { it >= 0 } ?: 1,
            onSelect = { save(context, config, config.value.copy(temperature = temperatureOptions[it])) },
        )

        if (showEngine && config.value.ready) {
            // This remember lives inside the condition. The state is dropped when the block leaves
            // composition, and the engine is read from DoSpeech again when the block returns.
            val engine = remember { mutableStateOf(DoSpeech.engine(context)) }
            Text("Sesle yazma", style = MaterialTheme.typography.bodyLarge)
            DoSegmented(
                options = listOf("Telefon (internetsiz)", "Yapay zekâ"),
                selected = if (engine.value == "gemini") 1 else 0,
                onSelect = {
                    engine.value = if (it == 1) "gemini" else "telefon"
                    DoSpeech.setEngine(context, engine.value)
                },
            )
        }

        DoSecondaryButton(
            text = if (testing.value) "Deneniyor…" else "Dene",
            onClick = {
                testing.value = true
                scope.launch {
                    // runCatching inside the IO context turns a thrown exception into a failure
                    // result instead of ending the coroutine. testing is then cleared on either
                    // path, and config.value is read at the moment the test starts.
                    val result = withContext(Dispatchers.IO) { runCatching { DoAi.test(config.value) } }
                    testing.value = false
                    // The reply is cut to its first 80 characters for the popup.
                    result.onSuccess { reply -> DoPopup.show("${provider.label} çalışıyor", reply.take(80)) }
                    result.onFailure { error -> DoPopup.show("Çalışmadı", error.message.orEmpty(), isError = true) }
                }
            },
            enabled = config.value.ready && !testing.value,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Each branch keeps its draft in its own remember slot. Closing and reopening a dialog starts
    // the draft again from the saved value, so any unsaved edit is lost.
    when (editing.value) {
        "key" -> {
            // The draft starts from the current key, so confirming an unchanged draft saves the
            // same trimmed value again.
            val draft = remember { mutableStateOf(config.value.key()) }
            DoDialog(
                onDismiss = { editing.value = null },
                title = "${provider.label} anahtarı",
                subtitle = "Anahtar yalnızca bu telefonda saklanır ve öbür Do uygulamalarına da geçer.",
                confirmLabel = "Kaydet",
                onConfirm = {
                    save(context, config, config.value.copy(keys = config.value.keys + (provider to draft.value.trim())))
                    editing.value = null
                },
                neutralLabel = if (config.value.key().isNotBlank()) "Kaldır" else "Vazgeç",
                onNeutral = if (config.value.key().isNotBlank()) {
                    {
                        // Removing deletes the provider entry from keys rather than storing a
                        // blank string. onNeutral is set only when a key exists; otherwise it is
                        // null.
                        save(context, config, config.value.copy(keys = config.value.keys - provider))
                        editing.value = null
                    }
                } else null,
            ) {
                DoTextField(
                    value = draft.value,
                    onChange = { draft.value = it },
                    placeholder = if (provider == AiProvider.Bedrock) "Bedrock API anahtarı" else "API anahtarı",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        }
        "url" -> {
            val draft = remember { mutableStateOf(config.value.baseUrl) }
            DoDialog(
                onDismiss = { editing.value = null },
                title = "OpenAI uyumlu adres",
                confirmLabel = "Kaydet",
                onConfirm = {
                    save(context, config, config.value.copy(baseUrl = draft.value.trim().trimEnd('/')))
                    editing.value = null
                },
                primaryEnabled = draft.value.startsWith("http"),
            ) {
                DoTextField(
                    value = draft.value,
                    onChange = { draft.value = it },
                    placeholder = "https://api.deepseek.com/v1",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                for (preset in listOf(
                    "https://api.deepseek.com/v1",
                    "https://api.mistral.ai/v1",
                    "https://api.x.ai/v1",
                    "https://api.together.xyz/v1",
                )) {
                    DoChip(preset.removePrefix("https://"), selected = draft.value == preset, onClick = { draft.value = preset })
                }
            }
        }
        "region" -> {
            val draft = remember { mutableStateOf(config.value.region) }
            // Confirm requires a non-blank draft, and the draft is trimmed before saving. The
            // chips only fill the draft; typing any other region is also accepted.
            DoDialog(
                onDismiss = { editing.value = null },
                title = "Bedrock bölgesi",
                confirmLabel = "Kaydet",
                onConfirm = {
                    save(context, config, config.value.copy(region = draft.value.trim()))
                    editing.value = null
                },
                primaryEnabled = draft.value.isNotBlank(),
            ) {
                DoTextField(draft.value, { draft.value = it }, "us-east-1")
                for (region in listOf("us-east-1", "us-west-2", "eu-central-1", "eu-west-1")) {
                    DoChip(region, selected = draft.value == region, onClick = { draft.value = region })
                }
            }
        }
        "model" -> {
            val draft = remember { mutableStateOf(config.value.model()) }
            // The model is stored per provider in the models map. Switching providers keeps each
            // provider's own model name.
            DoDialog(
                onDismiss = { editing.value = null },
                title = "Model",
                confirmLabel = "Kaydet",
                onConfirm = {
                    save(context, config, config.value.copy(models = config.value.models + (provider to draft.value.trim())))
                    editing.value = null
                },
                primaryEnabled = draft.value.isNotBlank(),
            ) {
                // The placeholder and the chips both come from the provider's own model list.
                DoTextField(draft.value, { draft.value = it }, provider.models.first(), label = "Model adı")
                for (entry in provider.models) {
                    DoChip(entry, selected = draft.value == entry, onClick = { draft.value = entry })
                }
            }
        }
    }
}

/**
 * The state is updated before it is persisted, so the UI reflects the change at once. Every
 * control change is written straight away; nothing is batched.
 */
private fun save(context: Context, state: MutableState<AiConfig>, value: AiConfig) {
    state.value = value
    DoAi.save(context, value)
}

/** Yapay zekâ yoksa neden açıklayan ve ayarlara yönlendiren ortak pencere. */
@Composable
fun DoAiSetupDialog(
    purpose: String,
    onDismiss: () -> Unit,
    onReady: () -> Unit,
) {
    val context = LocalContext.current
    val tick = remember { mutableIntStateOf(0) }
    // The loop runs for as long as the dialog is in composition and is cancelled when it leaves.
    // tick rises every 500 ms.
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            tick.intValue++
        }
    }
    // Keying remember on tick makes DoAi.ready run again about twice a second. The continue button
    // therefore enables soon after the user finishes setup through the settings link, without
    // reopening the dialog.
    val ready = remember(tick.intValue) { DoAi.ready(context) }

    DoDialog(
        onDismiss = onDismiss,
        title = "Yapay zekâ gerekli",
        subtitle = purpose,
        confirmLabel = "Devam",
        onConfirm = onReady,
        primaryEnabled = ready,
        content = { DoUserSettingsLink(label = "Yapay zekâ ayarları") },
    )
}
