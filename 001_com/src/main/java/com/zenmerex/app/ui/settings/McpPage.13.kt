package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.SegmentedControl
import kotlin.text.MatchResult

@Composable
private fun ColumnScope.AddMcpSheetContent(
    modeState: MutableState<String>,
    nameState: MutableState<String>,
    commandState: MutableState<String>,
    envState: MutableState<String>,
    urlState: MutableState<String>,
    jsonState: MutableState<String>,
    errorState: MutableState<String?>,
    onDismiss: () -> Unit,
    onSubmit: (List<McpDraft>) -> Unit
) {
    // verticalScroll comes before the paddings, so the padding scrolls with the content and the
    // system-bar inset is added inside the 24dp bottom gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding()
    ) {
        AppText("Новый MCP-сервер", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, bottom = 12.dp))

        // The first of each pair is the mode value stored in modeState and passed to onSelect; the
        // second is only the label.
        val options = listOf(
            "cmd" to "Команда",
            "url" to "URL",
            "json" to "JSON"
        )

        SegmentedControl(
            segments = options,
            selected = currentMode(modeState),
            modifier = Modifier.fillMaxWidth(),
            height = 44.dp,
            onSelect = remember { { selected: String -> onModeSelected(modeState, errorState, selected) } }
        )

        CardSurface(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            AddMcpSheetFields(
                modeState = modeState,
                nameState = nameState,
                commandState = commandState,
                envState = envState,
                urlState = urlState,
                jsonState = jsonState,
                errorState = errorState
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PillButton(
                "Отмена",
                onClick = onDismiss,
                variant = ButtonKind.Secondary,
                size = ButtonSize.Large,
                modifier = Modifier.weight(1f)
            )
            PillButton(
                "Добавить",
                onClick = remember(onSubmit) {
                    AddMcpSheetSubmit(
                        onSubmit = onSubmit,
                        modeState = modeState,
                        jsonState = jsonState,
                        nameState = nameState,
                        urlState = urlState,
                        commandState = commandState,
                        envState = envState,
                        errorState = errorState
                    )
                },
                size = ButtonSize.Large,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Returns group 1 of the match, or group 2 when group 1 is empty.
private fun firstNonEmptyGroup(match: MatchResult): String {
    // groupValues gives an empty string for a group that took no part in the match, so a second
    // alternative matching alone still lands here. The pattern needs at least two groups, or this
    // throws IndexOutOfBoundsException.
    val g1 = match.groupValues[1]
    return if (g1.isNotEmpty()) g1 else match.groupValues[2]
}
