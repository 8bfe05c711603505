/*
 * Opens a platform dialog in two flavours, one built from plain strings and callbacks and one from
 * composable slots. Each flavour passes its inputs to its matching content composable. Both
 * remember one transition state per dialog composition and hand it to that content so it can
 * animate in. Both also turn off platform default width and system-window decor fitting.
 */
package `fun`.bririvik.kit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * String-based variant: by default only the confirm button is requested (showConfirmButton true,
 * showDismissButton false).
 */
@Composable
fun DoDialog(
	onDismiss: () -> Unit,
	title: String,
	confirmText: String? = null,
	message: String? = null,
	onConfirm: () -> Unit = {},
	dismissText: String = "Vazgeç",
	showDismissButton: Boolean = false,
	showConfirmButton: Boolean = true,
	content: (@Composable ColumnScope.() -> Unit)? = null,
	subtitle: String? = null,
	confirmLabel: String? = null,
	neutralLabel: String? = null,
	onNeutral: (() -> Unit)? = null,
	primaryEnabled: Boolean = true,
	confirmEnabled: Boolean = primaryEnabled,
	extraContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
	// Starts hidden and targets visible so the entry transition runs on first show
	val state = remember { MutableTransitionState(false).apply { targetState = true } }

	Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
		// Arguments are positional, so their order must follow DoDialogContent's parameter list;
		// several share types, so a swap would still compile.
		DoDialogContent(
			state, title, confirmText ?: confirmLabel, extraContent, neutralLabel ?: dismissText, content, onDismiss, message ?: subtitle,
			showDismissButton || neutralLabel != null, onConfirm, showConfirmButton, confirmEnabled, onNeutral ?: onDismiss
		)
	}
}

@Composable
fun DoAlertDialog(
	onDismissRequest: () -> Unit,
	confirmButton: @Composable (() -> Unit),
	modifier: Modifier = Modifier,
	dismissButton: @Composable (() -> Unit)? = null,
	icon: @Composable (() -> Unit)? = null,
	title: @Composable (() -> Unit)? = null,
	text: @Composable (() -> Unit)? = null,
	shape: Shape? = null,
	containerColor: Color = DoColors.panel,
	titleContentColor: Color = DoColors.text,
	textContentColor: Color = DoColors.text,
	mutedContentColor: Color = DoColors.muted,
	tonalElevation: Dp = 0.dp,
	properties: DialogProperties = DialogProperties()
) {
	// Starts hidden and targets visible so the entry transition runs on first show
	val state = remember { MutableTransitionState(false).apply { targetState = true } }

	// Keeps only the caller's back-press and outside-click flags; width and decor fitting are
	// forced off as in DoDialog.
	Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(properties.dismissOnBackPress, properties.dismissOnClickOutside, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
		DoAlertDialogContent(state, modifier, icon, title, text, dismissButton, confirmButton, shape ?: DoShapes.large, containerColor, titleContentColor, textContentColor, tonalElevation)
	}
}

@Composable
internal fun DoDialogContent(
	state: MutableTransitionState<Boolean>,
	title: String,
	confirmText: String?,
	extraContent: (@Composable ColumnScope.() -> Unit)?,
	dismissText: String,
	content: (@Composable ColumnScope.() -> Unit)?,
	onDismiss: () -> Unit,
	message: String?,
	showDismissButton: Boolean,
	onConfirm: () -> Unit,
	showConfirmButton: Boolean,
	confirmEnabled: Boolean,
	onNeutral: () -> Unit,
) {
	DoDialogFrame(state) {
		Text(title, style = MaterialTheme.typography.titleLarge, color = DoColors.text)
		message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = DoColors.muted) }
		content?.invoke(this)
		extraContent?.invoke(this)
		Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
			if (showDismissButton) DoSecondaryButton(dismissText, onNeutral)
			if (showConfirmButton) DoButton(confirmText ?: "Tamam", onConfirm, enabled = confirmEnabled)
		}
	}
}

@Composable
internal fun DoAlertDialogContent(
	state: MutableTransitionState<Boolean>,
	modifier: Modifier,
	icon: @Composable (() -> Unit)?,
	title: @Composable (() -> Unit)?,
	text: @Composable (() -> Unit)?,
	dismissButton: @Composable (() -> Unit)?,
	confirmButton: @Composable () -> Unit,
	shape: Shape,
	containerColor: Color,
	titleContentColor: Color,
	textContentColor: Color,
	tonalElevation: Dp,
) {
	DoDialogFrame(state, modifier, shape, containerColor, tonalElevation) {
		icon?.invoke()
		title?.let { CompositionLocalProvider(LocalContentColor provides titleContentColor, content = it) }
		text?.let { CompositionLocalProvider(LocalContentColor provides textContentColor, content = it) }
		Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
			dismissButton?.invoke()
			confirmButton()
		}
	}
}

/** The panel both dialog flavours draw, faded and scaled in by their transition state. */
@Composable
private fun DoDialogFrame(state: MutableTransitionState<Boolean>, modifier: Modifier = Modifier, shape: Shape = DoShapes.large, color: Color = DoColors.panel, tonalElevation: Dp = 0.dp, body: @Composable ColumnScope.() -> Unit) {
	AnimatedVisibility(state, enter = fadeIn() + scaleIn(initialScale = 0.94f), exit = fadeOut()) {
		Surface(modifier.padding(22.dp).fillMaxWidth(), shape = shape, color = color, tonalElevation = tonalElevation) {
			Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp), content = body)
		}
	}
}
