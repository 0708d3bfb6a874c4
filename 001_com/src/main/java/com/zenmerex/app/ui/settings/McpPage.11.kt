package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.theme.monoStyle
import zenmerex.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource

// Switching the input mode also clears any earlier error.
private fun selectMode(modeState: MutableState<String>, errorState: MutableState<String?>, mode: String) {
    modeState.value = mode
    errorState.value = null
}

@Composable
private fun NameField(nameState: MutableState<String>) {
    AppTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_name_hint)) },
        singleLine = true,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun CommandField(commandState: MutableState<String>) {
    // Unlike the name and URL fields, this is not single-line, so a long command can wrap or span
    // several lines.
    AppTextField(
        value = commandState.value,
        onValueChange = { commandState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_command_hint)) },
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun EnvField(envState: MutableState<String>) {
    // Not single-line, and at least two lines show even when empty, so several entries can be
    // typed.
    AppTextField(
        value = envState.value,
        onValueChange = { envState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_env_hint)) },
        minLines = 2,
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun UrlField(urlState: MutableState<String>) {
    AppTextField(
        value = urlState.value,
        onValueChange = { urlState.value = it },
        placeholder = { Text(stringResource(Res.string.mcp_import_url_hint)) },
        singleLine = true,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}

@Composable
private fun JsonField(jsonState: MutableState<String>, errorState: MutableState<String?>) {
    // Any edit clears the error, so the error highlight goes away as soon as the JSON changes.
    // isError is true only while errorState holds a message.
    AppTextField(
        value = jsonState.value,
        onValueChange = { jsonState.value = it; errorState.value = null },
        minLines = 5,
        isError = errorState.value != null,
        textStyle = monoStyle,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    )
}
