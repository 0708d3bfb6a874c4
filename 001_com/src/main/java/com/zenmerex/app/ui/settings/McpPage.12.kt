package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.FieldBlock

/** Поля добавления сервера по режиму (cmd/url/json): имя вне режима json, поля режима и текст ошибки. */
@Composable
private fun addMcpFields(
    mode: MutableState<String>, name: MutableState<String>, command: MutableState<String>,
    env: MutableState<String>, url: MutableState<String>, json: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The name field is shown in every mode except "json". The when below sends any mode other
        // than "cmd" and "url" to the JSON field.
        if (mode.value != "json") FieldBlock("Имя (латиница, цифры, - и _)") { mcpNameField(name) }
        when (mode.value) {
            "cmd" -> {
                FieldBlock("Команда с аргументами") { mcpCommandField(command) }
                FieldBlock("Переменные, по одной: KEY=value") { mcpEnvField(env) }
            }
            "url" -> FieldBlock("URL сервера") { mcpUrlField(url) }
            else -> FieldBlock("""{"mcpServers": {…}}""") { mcpJsonField(json, error) }
        }
        // The error text appears under the fields in every mode and is hidden while the state is
        // null. Of the fields, only the JSON one also receives this state.
        error.value?.let {
            AppText(it, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
