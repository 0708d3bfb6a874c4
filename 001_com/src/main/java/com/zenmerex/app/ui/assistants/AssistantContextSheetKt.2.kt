package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// Opens the session unless a loaded preview transcript is already there; the dispose hook
// undoes it only when this effect did open it.
@Composable
private fun OpenSessionEffect(client: HappierClient, session: SessionInfo) {
    DisposableEffect(client, session) {
        // The flag is computed once per effect run, so a transcript that loads later cannot make
        // onDispose close a session this run never opened.
        val preview = client.isPreview() && client.transcript(session.id).value.loaded
        if (!preview) client.openSession(session.id)
        onDispose { if (!preview) client.closeSession(session.id) }
    }
}

@Composable
private fun MoreButton(moreState: MutableState<String>, label: @Composable () -> Unit) {
    TextButton(
        onClick = { setMore(moreState = moreState, s = null) },
    ) { label() }
}

@Composable
private fun MoreText(text: String) {
    AppText(text)
}

@Composable
private fun AssistantTitle(a: Assistants.Assistant) {
    AssistantSheetTitle(a, tDetail(a.name))
}

private fun tDetail(name: String): String = "Контекст · $name"

@Composable
private fun ColumnScope.SizeRows(tokens: Long?, modelWindow: Long?) {
    InfoRow(
        label = "Размер сейчас",
        value = AssistantContext.sizeText(tokens, modelWindow),
    )
    // The divider and window row appear only when the model window is known.
    if (modelWindow != null) {
        RowDivider()
        InfoRow(label = "Окно модели", value = AssistantContext.tokensText(modelWindow))
    }
}

@Composable
private fun ColumnScope.RefreshSection(
    busy: Boolean,
    savingState: MutableState<Set<Assistants.ContextField>>,
    failedState: MutableState<Map<Assistants.ContextField, String>>,
    scope: CoroutineScope,
    client: HappierClient,
    key: String,
    draftState: MutableState<AssistantContext.Draft>,
    justSavedState: MutableState<Boolean>,
    machineK: Long,
    applied: String?,
) {
    // Disabled while busy, so a second toggle cannot start before the current save settles. The
    // pending draft copies only refreshOn, which keeps refreshK when refresh is switched off.
    SwitchRow(
        label = "Обновлять разговор",
        sub = "Когда он станет длинным",
        checked = draftValue(draftState = draftState).refreshOn,
        enabled = !busy,
        onChange = { enabled ->
            switch(
                scope = scope,
                savingState = savingState,
                failedState = failedState,
                client = client,
                id = key,
                draftState = draftState,
                justSavedState = justSavedState,
                pending = draftValue(draftState = draftState).copy(refreshOn = enabled),
            )
        },
    )
    // The threshold row appears only while the draft has refresh on. Turning it off hides the row
    // but keeps the typed value.
    if (draftValue(draftState = draftState).refreshOn) {
        // A blank value means the machine default. With machineK = 400, "" shows "Как на
        // компьютере · 400 тыс." and "250" shows "250 тыс.". errorOf parses the whole draft with
        // the candidate swapped in and reports only the RefreshTokens error. It gives null when
        // the parse is not Bad.
        EditValueRow(
            label = "Когда обновлять",
            value = draftValue(draftState = draftState).refreshK,
            saveAction = { next: String ->
                saveContextField(
                    client = client,
                    id = key,
                    field = Assistants.ContextField.RefreshTokens,
                    pending = draftValue(draftState = draftState).copy(refreshK = next),
                    justSaved = justSavedState,
                )
            },
            valueText = remember(machineK) {
                { v: String ->
                    if (v.isBlank()) "Как на компьютере · ${machineK} тыс."
                    else "$v тыс."
                }
            },
            inputPlaceholder = "",
            errorOf = remember(draftState) {
                { v: String ->
                    (
                        AssistantContext.parse(
                            prev = draftValue(draftState = draftState).copy(refreshK = v),
                        ) as? AssistantContext.Parsed.Bad
                        )?.errors?.get(
                        AssistantContext.Field.RefreshTokens,
                    )
                }
            },
            unit = "Тысяч токенов",
            numeric = true,
            helper = "От 100 до 1000. Пусто — как на компьютере ассистента.",
        )
    }
    // The applied value appears only while refresh is on and a value is present.
    if (draftValue(draftState = draftState).refreshOn && applied != null) {
        RowDivider()
        InfoRow(
            label = "На самом деле",
            value = applied,
        )
    }
}
