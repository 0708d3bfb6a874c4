/*
 * Hosts the 3D avatar in a web scene and drives it with scripts. The page reports back through
 * onMessage, and only payloads that carry a "clips" field are parsed into state: the clip list,
 * the current clip and optional info. A loading line shows until that first state arrives. After
 * that, each clip becomes a chip that runs its play script, and the reset button runs the reset
 * script. When rememberWebScene returns null, only a notice is drawn.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Avatar3d
import com.zenmerex.app.core.model.get
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.rememberWebScene

/**
 * The 3D avatar page of the settings: the model turns under the pointer, a chip plays each of its
 * emotions, «Сначала» puts it back. Where no web scene can be shown, it says so.
 */
@Composable
fun AvatarScreen() {
    // Stays null until the page first reports its clips. Messages without clips leave it
    // unchanged.
    var state by remember { mutableStateOf<Avatar3d.State?>(null) }
    val scene = rememberWebScene(
        Avatar3d.pageUrl(Avatar3d.MODEL),
        MaterialTheme.colorScheme.surface,
        onMessage = { _, payload -> if (get(payload, "clips") != null) state = Avatar3d.parseState(payload) },
        cursor = null,
    )
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (scene == null) {
            Notice("3D-аватар показывается в ZenmeRex для Windows.")
            // return@Column leaves only the column's content lambda, so nothing below the notice
            // is drawn.
            return@Column
        }
        scene.Content(Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(16.dp)))
        // Copied to a local because a delegated local property cannot be smart-cast after the null
        // check.
        val s = state
        if (s == null) {
            AppText("Загружаю модель…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // The chips scroll sideways, so any number of clips fits in one row.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                s.clips.forEach { clip ->
                    AppText(
                        Avatar3d.clipTitle(clip),
                        Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (clip == s.current) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
                            .clickable(onClickLabel = "Показать") { scene.run(Avatar3d.playScript(clip)) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            TextButton(onClick = { scene.run(Avatar3d.RESET_SCRIPT) }) { AppText("Сначала") }
            // The optional info line appears under the controls only when the parsed state carries
            // it.
            s.info?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
