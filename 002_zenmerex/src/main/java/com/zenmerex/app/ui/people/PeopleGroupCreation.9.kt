package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.DialogSystemBars
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.pageColor

@Composable
private fun ColumnScope.NewGroupPageSheetContent(body: @Composable () -> Unit) {
	body()
}

@Composable
private fun NewGroupPageSystemBars(body: @Composable () -> Unit) {
	// The system bar icons follow the luminance of the page color behind them.
	DialogSystemBars(lightSurface = pageColor().luminance() > 0.5f)
	body()
}

@Composable
private fun NewGroupPageBackButton(onBack: () -> Unit) {
	TextButton(onClick = onBack) { Text("\u041d\u0430\u0437\u0430\u0434") }
}

/**
 * remember keeps the same onClick lambda across recompositions. It captures the state holder
 * rather than its value, so the write always reaches the current state.
 */
@Composable
private fun NewGroupPageCloseButton(confirmCloseDelegate: MutableState<Boolean>) {
	// Dismisses the close confirmation.
	TextButton(onClick = remember { { confirmCloseDelegate.value = false } }) {
		Text("\u041e\u0442\u043c\u0435\u043d\u0430")
	}
}

/**
 * step is zero-based. The announced number is step + 1 against a fixed total of 3, so step 0 reads
 * as 1 and step 2 as 3. A step above 2 would announce a number beyond the total.
 */
private fun Modifier.groupCreationStepDescription(step: Int): Modifier =
	this.semantics { contentDescription = "\u0428\u0430\u0433 ${step + 1} \u0438\u0437 3" }

@Composable
private fun PickerCardContent(content: @Composable ColumnScope.() -> Unit) {
	Column(content = content)
}

private fun Modifier.groupPhotoDescription(): Modifier =
	this.semantics { contentDescription = "\u0424\u043e\u0442\u043e \u0433\u0440\u0443\u043f\u043f\u044b" }

private fun groupNamePagePhotoChanged(draft: NewGroupDraft, photo: HappierClient.GroupPhoto) {
	draft.photo = photo
}

private fun groupNamePageErrorChanged(draft: NewGroupDraft, error: String) {
	draft.error = error
}

private fun groupNamePagePreparingChanged(draft: NewGroupDraft, preparing: Boolean) {
	draft.photoPreparing = preparing
}
