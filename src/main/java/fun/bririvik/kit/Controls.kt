/*
 * The kit's small controls: text field (with dictation into it), chip, segmented row, check mark,
 * the settings link, and the colour hand-off that the picker's gestures share.
 */
package `fun`.bririvik.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * One field for both call shapes: (value, onChange, placeholder) and (value, onValueChange, label,
 * leadingIcon …). With dictation on, a mic button opens the dictation panel and appends its text.
 */
@Composable
fun DoTextField(
    value: String,
    onChange: (String) -> Unit = {},
    placeholder: String = "",
    label: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    dictation: Boolean = false,
    onValueChange: (String) -> Unit = onChange,
) {
    var dictating by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder, color = DoColors.muted) }),
        leadingIcon = leadingIcon?.let { { Icon(it, null, tint = DoColors.muted) } },
        trailingIcon = trailingIcon ?: if (dictation) ({
            IconButton(onClick = { dictating = true }) { Icon(Icons.Rounded.Mic, "Sesle yaz", tint = DoColors.accent) }
        }) else null,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        singleLine = true,
        shape = DoShapes.medium,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DoColors.accent,
            unfocusedBorderColor = DoColors.line,
            cursorColor = DoColors.accent,
        ),
    )
    if (dictating) DoDictation(onDismiss = { dictating = false }) { text -> onValueChange(join(value, text)) }
}

@Composable
fun DoChip(label: String, selected: Boolean, onClick: () -> Unit, icon: (@Composable () -> Unit)? = null) {
    Surface(
        onClick = onClick,
        shape = DoShapes.small,
        color = if (selected) DoColors.accent else DoColors.raised,
        contentColor = if (selected) DoColors.onAccent else DoColors.text,
        border = BorderStroke(1.dp, if (selected) DoColors.accent else DoColors.line),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            icon?.invoke()
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun DoSegmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier, shape = DoShapes.small, color = DoColors.raised, border = BorderStroke(1.dp, DoColors.line)) {
        Row(Modifier.padding(3.dp)) {
            options.forEachIndexed { i, option ->
                Surface(
                    onClick = { onSelect(i) },
                    modifier = Modifier.weight(1f),
                    shape = DoShapes.small,
                    color = if (i == selected) DoColors.accent else Color.Transparent,
                    contentColor = if (i == selected) DoColors.onAccent else DoColors.muted,
                ) { Text(option, Modifier.padding(vertical = 8.dp, horizontal = 6.dp), style = MaterialTheme.typography.labelMedium, maxLines = 1) }
            }
        }
    }
}

/** A check mark drawn as text, sized like the label beside it. */
@Composable
fun CheckIcon(size: TextUnit, color: Color) {
    Text("✓", color = color, fontSize = size)
}

/** Opens the kit's AI settings in place, so setup finishes without leaving the dialog. */
@Composable
fun DoUserSettingsLink(label: String) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, Modifier.clickable { open = !open }.padding(vertical = 6.dp), color = DoColors.accent, style = MaterialTheme.typography.labelLarge)
        if (open) DoAiSettings(showEngine = false)
    }
}

/** Hands the picker's hue, saturation and value on as one colour. */
internal fun emitColor(onChange: (Color) -> Unit, hue: MutableFloatState, sat: MutableFloatState, value: MutableFloatState) {
    onChange(Color.hsv(hue.floatValue.coerceIn(0f, 360f), sat.floatValue.coerceIn(0f, 1f), value.floatValue.coerceIn(0f, 1f)))
}
