package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField

// Install form for a connector plan: one labelled field per input, with defaults,
// secret masking and the closing hint text.
@Composable
private fun planContent(plan: MachineConnectors.InstallPlan, values: MutableMap<String, String>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        plan.inputs.forEach { i ->
            Column {
                // Required inputs get no suffix; optional ones are marked after the name.
                AppText(
                    i.name + if (i.required) "" else " · необязательно",
                    font = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Inputs without a description show only the name and the field.
                i.description?.let {
                    AppText(
                        it, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Edits go straight into the shared map under the input's name, so two inputs with
                // the same name share one value. The remembered callback is rebuilt when the map
                // or the input changes. A default only shows as a placeholder and is never written
                // into the map. Secret masking affects display only; the stored value stays plain
                // text.
                AppTextField(
                    value = values[i.name].orEmpty(),
                    onValueChange = remember(values, i) { { v -> values[i.name] = v } },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = i.default?.let { d -> { AppText("по умолчанию: $d") } },
                    visualTransformation = if (i.secret) PasswordVisualTransformation()
                    else VisualTransformation.None,
                    singleLine = true,
                )
            }
        }
        AppText(
            "Ключи запишутся только в настройки выбранных оболочек на компьютере — так оболочки хранят ключи своих серверов.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
