package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppCard
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.monoFontFamily
import com.zenmerex.app.ui.theme.monoStyle
import kotlinx.coroutines.launch

// Shell tab: a command input with a run button, and the list of past runs.
@Composable
private fun ShellTab(client: HappierClient, machineId: String, root: String) {
    // Run history uses plain remember, so it is lost on configuration change, while the command
    // text survives through rememberSaveable.
    val runs = remember { mutableStateListOf<ShellRun>() }
    var command by rememberSaveable { mutableStateOf("") }
    var running by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun exec() {
        val cmd = command.trim()
        // The keyboard Send action calls this even while the button is disabled, so this guard is
        // what stops empty commands and a second run starting before the first finishes.
        if (cmd.isEmpty() || running) {
            return
        }
        // The input is cleared before the call starts, so a failed run does not restore the text;
        // the failure entry still shows the command.
        command = ""
        running = true
        scope.launch {
            try {
                val dir = root
                // The limit of 60_000 matches the 60 s limit stated in the hint text below.
                val r = client.runShell(machineId, cmd, dir, 60_000)
                runs.add(
                    0,
                    ShellRun(
                        command = cmd,
                        success = r.success,
                        exitCode = r.exitCode,
                        stdout = r.stdout,
                        stderr = r.stderr,
                    ),
                )
                // New runs go in at index 0, so dropping indexes 50 and up removes the oldest; a
                // 51st result leaves entries 0–49.
                if (runs.size > 50) {
                    runs.removeRange(50, runs.size)
                }
            } catch (e: Throwable) {
                runs.add(
                    0,
                    ShellRun(
                        command = cmd,
                        success = false,
                        exitCode = null,
                        stdout = "",
                        stderr = "Ошибка: ${e.message ?: "неизвестная"}",
                    ),
                )
            } finally {
                // This runs on success and on any thrown error, so the run button and the Send
                // action always become usable again.
                running = false
            }
        }
    }
    val extra = LocalExtraColors.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            text = "Одна команда за раз в папке чата, до 60 с. Интерактивные программы не поддерживаются.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.weight(1f),
                textStyle = monoStyle,
                placeholder = { AppText(text = "ls -la") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { exec() }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            // This matches the guard in exec, so the button is disabled exactly when a tap would
            // be ignored.
            IconButton(onClick = { exec() }, enabled = !running && command.isNotBlank()) {
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Run")
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 8.dp),
        ) {
            // Keys keep each card's state tied to its run as new entries are inserted at the top;
            // ids must be unique, because LazyColumn rejects duplicate keys.
            items(runs, key = { it.id }) { run ->
                val cardColor = if (run.success) extra.toolSuccess else extra.toolError
                val container = if (run.success) extra.toolSuccessContainer else extra.toolErrorContainer
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    colors = CardDefaults.cardColors(containerColor = container.copy(alpha = 0.35f)),
                    border = BorderStroke(1.dp, cardColor.copy(alpha = 0.45f)),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        AppText(
                            text = "$ ${run.command}",
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                        )
                        // A null exit code marks a run that never produced one, such as an entry
                        // built from a thrown error.
                        AppText(
                            text = if (run.exitCode != null) "exit ${run.exitCode}" else "ошибка",
                            color = cardColor.copy(alpha = 0.9f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        if (run.stdout.isNotBlank()) {
                            // Capping the characters first keeps very large output from being laid
                            // out in full before maxLines trims what is shown.
                            Text(
                                text = run.stdout.take(64_000),
                                color = LocalExtraColors.current.toolResult,
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                                maxLines = 40,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        if (run.stderr.isNotBlank()) {
                            Text(
                                text = "stderr:\n${run.stderr.take(32_000)}",
                                color = MaterialTheme.colorScheme.error.copy(alpha = 0.9f),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = monoFontFamily),
                                maxLines = 20,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
