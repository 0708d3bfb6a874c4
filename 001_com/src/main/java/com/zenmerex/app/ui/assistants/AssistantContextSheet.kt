package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Edit surface for what the assistant knows about the selected machine, rendered as a panel.
 */
@Composable
private fun AssistantContextSheet(
    settingsState: State<JsonObject>,
    sessionsState: State<Map<String, SessionInfo>>,
    machinesState: State<Map<String, MachineInfo>>,
    client: HappierClient,
    key: String?,
    name: String,
    onClose: () -> Unit,
) {
    val settings by settingsState
    val sessions by sessionsState
    val machines by machinesState
    val scope = rememberCoroutineScope()
    val seeded = remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var draft by remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    var justSaved by remember { mutableStateOf(false) }

    // Validates the draft, writes it for this machine, then marks it as saved.
    suspend fun store(next: AssistantContext.Draft) {
        // Parsing validates the draft before anything is written. A Bad result throws its first
        // error message, which switch shows in the failure text.
        when (val p = AssistantContext.parse(next)) {
            is AssistantContext.Parsed.Ok -> {
                val entry = p.entry
                // A null key throws here. runCatching in switch catches it, so it surfaces as an
                // error message instead of crashing.
                client.setAssistantContext(key ?: error("Ассистент без компьютера"), entry)
            }
            is AssistantContext.Parsed.Bad -> throw IllegalArgumentException(p.errors.values.first())
        }
        // Reached only if the write returned without throwing, so a failed save leaves the draft
        // and the saved marker unchanged.
        draft = next
        justSaved = true
    }

    fun switch(next: AssistantContext.Draft) {
        // The previous error is cleared before the new attempt starts. Because runCatching
        // swallows the failure, saving is always reset afterwards.
        saving = true
        failed = null
        scope.launch {
            runCatching { store(next) }
                .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
            saving = false
        }
    }

    // Seed once, then only advance on our own write.
    LaunchedEffect(null) {
        // Emits each time seeded.value changes. The seed is adopted only right after our own save,
        // and only when the local draft is null or equal to it.
        snapshotFlow { seeded.value }.collect { s ->
            val mine = draft
            if (s != null && justSaved && (mine == null || s.equals(mine))) {
                draft = s; justSaved = false
            }
        }
    }
    // Restarts whenever the key or settings change. The draft is replaced only when the recomputed
    // seed differs from the last one, so an unchanged seed keeps local edits.
    LaunchedEffect(key, settings) {
        val fresh = AssistantContext.seed(key, settings)
        if (seeded.value != fresh) { seeded.value = fresh; draft = fresh; justSaved = false }
    }

    // Read once per composition so the button's enabled state and its click handler see the same
    // draft.
    val current = draft
    val touched = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Description, null, tint = ZenmeRexUi.Accent, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("Что знает ассистент", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = ZenmeRexUi.Ink)
                Text(name, style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (justSaved) Text("сохранено", style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Accent2)
        }
        // Any edit clears the saved marker.
        ContextFields(touched, current, onChange = { draft = it; justSaved = false })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onClose,
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, ZenmeRexUi.Hair),
                modifier = Modifier.cursorHover(ZenmeRexUi.Accent),
            ) { Text("Закрыть") }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    current?.let { switch(it) }
                },
                enabled = !saving && current != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZenmeRexUi.Accent, contentColor = Color(0xFF0B0A14)),
                modifier = Modifier.cursorAction(),
            ) {
                if (saving) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF0B0A14))
                } else {
                    Text("Сохранить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
