package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Screen
import com.zenmerex.app.ui.people.HeaderButton
import com.zenmerex.app.ui.people.ProfileHeader
import com.zenmerex.app.ui.people.personTone
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Профиль ассистента. Колонка: шапка (имя, роль, кнопки), карточка «О себе», группа памяти,
 *  свёрнутые секции «Промпт» и «Информация», дополнительные строки. Тап в шапке открывает
 *  лицо ассистента крупно. */
@Composable
fun AssistantProfile(
    name: String,
    about: List<String>,
    info: List<String>,
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
    onModel: () -> Unit,
    notify: NotifyPolicy.Chat,
    onNotify: () -> Unit,
    onFolder: () -> Unit,
    onEditAbout: () -> Unit,
    onRefresh: () -> Unit,
    onExport: () -> Unit,
    archived: Boolean,
    canArchive: Boolean,
    onArchive: () -> Unit,
    canStop: Boolean,
    onStop: () -> Unit,
    promptBody: String? = null, // system-prompt ассистента → секция «Промпт» (свёрнута)
    onMemory: (() -> Unit)? = null, // записи памяти → отдельная группа; null — группы нет
    extra: List<String> = emptyList(),
    avatarPack: String? = null,
    id: String? = null,
    role: String? = null, // роль ассистента → подпись под именем; пусто → «ассистент»
) {
    val prompt = promptBody.orEmpty()
    // A whitespace-only prompt counts as absent, so the «Промпт» section is hidden for null, empty
    // and blank bodies alike.
    val showPrompt = prompt.isNotBlank()
    val clipboard = profileClipboard()
    // Without an explicit pack the avatar is chosen by the assistant's name, so header and
    // enlarged face always use the same pack.
    val pack = avatarPack ?: name
    Screen("assistant", blurOnOverlay = true, transparent = true, dark = true) { _, _ ->
        val scroll = rememberScrollState()
        var faceOpen by remember { mutableStateOf(false) }
        var copied by remember { mutableStateOf(false) }
        var promptOpen by remember { mutableStateOf(false) }
        var infoOpen by remember { mutableStateOf(false) }
        // Kept apart from the about-card flag so the copy feedback in «Информация» and in «О себе»
        // never affect each other.
        var copiedId by remember { mutableStateOf(false) }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Only the top and side insets are taken, because the close button sits in the top-end
            // corner and the bottom inset cannot reach it.
            val safeTop = WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)
            val width = maxWidth
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank role is treated like a missing one and falls back to «ассистент».
                val subtitle = role?.takeIf { it.isNotBlank() } ?: "ассистент"
                // The tone key prefers the id and falls back to the name, so two assistants
                // without ids but with the same name get the same tone.
                val tone = personTone(id ?: name)
                // With no app tokens provided, the header renders in its light variant.
                val dark = LocalAppTokens.current?.dark ?: false
                ProfileHeader(
                    Modifier,
                    width,
                    name,
                    subtitle,
                    tone,
                    dark,
                    null,
                    name,
                    id ?: name,
                    0.dp,
                    { faceOpen = true },
                    listOf(
                        HeaderButton("Настройки", Icons.Outlined.Settings, onSettings),
                        HeaderButton("Модель", Icons.Outlined.Tune, onModel),
                        HeaderButton(
                            "Уведомления",
                            if (notify == NotifyPolicy.Chat.Mute) Icons.Outlined.NotificationsOff
                            else Icons.Outlined.NotificationsActive,
                            onNotify,
                        ),
                        HeaderButton("Папка", Icons.Outlined.Folder, onFolder),
                    ),
                    avatar = { size -> AssistantAvatar(name, pack, size) },
                )
                Spacer(Modifier.height(12.dp))
                // widthIn comes before fillMaxWidth, so the column fills the screen up to 460dp;
                // after the 20dp side padding, content is at most 420dp wide.
                Column(
                    Modifier
                        .widthIn(max = 460.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ProfileCard {
                        AboutLines(about, clipboard, onEditAbout, copied) { copied = it }
                    }
                    // The memory group exists only when a handler is given; there is no disabled
                    // state.
                    if (onMemory != null) {
                        Group {
                            MemoryRow(name, onMemory)
                        }
                    }
                    if (showPrompt) {
                        FoldedCard("Промпт", promptOpen, { promptOpen = it }) {
                            PromptText(prompt)
                        }
                    }
                    // Unlike «Промпт», this section is always shown, even when info is empty and
                    // id is null.
                    FoldedCard("Информация", infoOpen, { infoOpen = it }) {
                        AssistantInfo(
                            id, clipboard, onRefresh, onExport, archived, canArchive, onArchive,
                            canStop, onStop, info, copiedId,
                        ) { copiedId = it }
                    }
                    if (extra.isNotEmpty()) {
                        Group {
                            ExtraRows(extra)
                        }
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
            // The face overlay is placed after the scrolling column so it covers it, and the close
            // button after it stays on top of both.
            if (faceOpen) {
                AssistantFace(name, pack) { faceOpen = false }
            }
            IconButton(
                // Крестик сначала закрывает крупное лицо, затем сам профиль.
                { if (faceOpen) faceOpen = false else onDismiss() },
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(safeTop)
                    .padding(4.dp)
                    .size(48.dp),
                colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            ) {
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }
    }
}
