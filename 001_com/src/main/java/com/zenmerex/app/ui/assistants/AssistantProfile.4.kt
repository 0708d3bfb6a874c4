package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.TextSkeleton

@Composable
private fun MemoryRow(name: String, onMemory: () -> Unit) {
    NavRow("Память ассистента", "Что $name помнит — в Коннектоме", Icons.Outlined.Psychology, hue = Hue.Pink, onClick = onMemory)
}

/* Label → value rows, separated by dividers. */
@Composable
private fun infoList(info: List<Pair<String, String>>) {
    Column {
        // A divider goes before every row but the first, so three rows get two dividers.
        info.forEachIndexed { i, (k, v) ->
            if (i > 0) RowDivider()
            InfoRow(k, v)
        }
    }
}

/* Shows a skeleton while the prompt is still loading (null). */
@Composable
private fun promptBody(text: String?) {
    // Null means still loading. An empty string is a finished result and goes to promptText.
    if (text == null) {
        TextSkeleton("Промпт загружается", Modifier.padding(top = 8.dp))
    } else {
        // Lets the user select and copy the prompt.
        SelectionContainer {
            promptText(text)
        }
    }
}

@Composable
private fun promptText(text: String) {
    // Blank text, empty or whitespace only, shows a fallback message instead of an empty block.
    // Null never reaches here because promptBody treats it as loading.
    AppText(
        text = text.ifBlank { "Файла с инструкциями нет или он не прочитался." },
        color = portraitQuiet,
        size = 13.sp,
        lineHeight = 19.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = 8.dp),
    )
}

private fun togglePrompt(promptOpen: MutableState<Boolean>, open: Boolean) {
    promptOpen.value = open
}

private fun toggleInfo(infoOpen: MutableState<Boolean>, open: Boolean) {
    infoOpen.value = open
}
