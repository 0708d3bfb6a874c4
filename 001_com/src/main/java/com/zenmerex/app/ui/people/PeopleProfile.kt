package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.theme.LocalAppTokens

// ── Публичные экраны ────────────────────────────────────────────────────

@Composable
fun SavedProfilePage(
    onBack: () -> Unit,
    sharedMedia: (@Composable (@Composable () -> Unit) -> Unit)? = null,
    tabsAtTop: Boolean = false,
    panel: Boolean = false,
) {
    // System back is routed to onBack while this page is shown.
    BackHandler { onBack() }
    val dark = LocalAppTokens.current?.dark ?: false
    val track = rememberProfileHeaderTrack()
    val name = "Избранное"
    val status = "заметки для себя"

    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).underBar(track)) {
        Box(Modifier.fillMaxSize()) {
            // Top padding for the list, so the first card starts below the header image; the image
            // is shorter when tabs sit at the top.
            val imageH = if (tabsAtTop) 236.dp else 320.dp
            val coverH = 80.dp
            val scrollY = track.scrollY
            val fadeLift = 71.dp
            // The fade runs over the cover height, so exitT reaches 1 exactly one cover height
            // after the lift.
            val fadeInto = coverH
            val density = LocalDensity.current
            // Example at density 2: lift is 142 px and fade is 160 px, so scrollY 222 gives exitT
            // 0.5.
            val fadeLiftPx = with(density) { fadeLift.toPx() }
            val fadeIntoPx = with(density) { fadeInto.toPx() }
            // Доля прокрутки после подъёма шапки, 0..1
            val exitT = ((scrollY - fadeLiftPx) / fadeIntoPx).coerceIn(0f, 1f)

            val translate = 0f

            // The list scrolls through track.lazy, the state shared with the header track.
            LazyColumn(
                state = track.lazy,
                modifier = Modifier.fillMaxSize().padding(top = 0.dp),
                contentPadding = PaddingValues(top = imageH + 0.dp + translate.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                item {
                    Box(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier
                                .padding(horizontal = 14.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Tokens.Surface)
                                .then(if (nativeBackdrop) Modifier.backdropGlass(RoundedCornerShape(14.dp)) else Modifier)
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            SettingsSection(
                                items = listOf(
                                    SettingsRowSpec(
                                        IconKind.Message,
                                        "Заметки для себя",
                                        status,
                                        null,
                                        null,
                                        Unit,
                                    ),
                                    ),
                            )
                            SettingsSection(
                                items = listOf(
                                    SettingsRowSpec(IconKind.Box, "Хранилище", "1 чат · 3 документа · 24 МБ", null, true, Unit),
                                    ),
                                caption = "Заметки и вложения хранятся локально на этом устройстве.",
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.padding(bottom = 0.dp + translate.dp))
            // Declared after the list, so the header draws over the scrolled content; its measured
            // height goes to track.hdrPx.
            Box(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { track.hdrPx = it.height }
                    .background(transparentBar()),
            ) {
                // The panel is pinned to the header's bottom edge, and its height is reported to
                // track.panelH.
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(top = 0.dp)
                        .onSizeChanged { track.panelH = it.height }
                        .padding(horizontal = 14.dp),
                ) {
                    ChatPanel(track, onBack, exitT, forceCaption = "Знак «Избранное» — общий для всех ваших устройств.")
                }
                // Last child of the header box, so the overlay draws above the panel.
                ColorExpandOverlay(track)
            }
        }
    }
}
