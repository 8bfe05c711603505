/*
 * Opens a platform dialog in two flavours, one built from plain strings and callbacks and one from
 * composable slots. Each flavour passes its inputs to its matching content composable. Both
 * remember one transition state per dialog composition and hand it to that content so it can
 * animate in. Both also turn off platform default width and system-window decor fitting.
 */
package `fun`.bririvik.kit

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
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
	content: (() -> Unit)? = null,
	extraContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
	// Starts hidden and targets visible so the entry transition runs on first show
	val state = remember { MutableTransitionState(false).apply { targetState = true } }

	Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
		// Arguments are positional, so their order must follow DoDialogContent's parameter list;
		// several share types, so a swap would still compile.
		DoDialogContent(
			state, title, confirmText, extraContent, dismissText, content, onDismiss, message, showDismissButton, onConfirm, showConfirmButton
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
		DoAlertDialogContent(state, modifier, icon, title, text, dismissButton, confirmButton)
	}
}
