/*
 * Defines the fixed set of app spaces, each with a display label and an outlined/filled icon pair,
 * plus properties derived from them. tab is recomputed on every read by scanning MiniApps, and
 * hasMenu builds on both hasChats and tab. The companion holds the bottom bar order and turns a
 * stored name back into a space.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2 as FilledStickyNote2
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Apps as FilledApps
import androidx.compose.material.icons.filled.AutoAwesome as FilledAutoAwesome
import androidx.compose.material.icons.filled.EventNote as FilledEventNote
import androidx.compose.material.icons.filled.Hub as FilledHub
import androidx.compose.material.icons.filled.Movie as FilledMovie
import androidx.compose.material.icons.filled.People as FilledPeople
import androidx.compose.material.icons.filled.Psychology as FilledPsychology
import androidx.compose.material.icons.filled.SportsEsports as FilledSportsEsports
import androidx.compose.material.icons.filled.Work as FilledWork
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.apps.MiniApps

/** App spaces with a label and outlined/filled icons. */
enum class Space(val label: String, val icon: ImageVector, val filledIcon: ImageVector) {
    /**
     * Declaration order sets ordinal and the order of Space.entries, which of() searches; People,
     * Assistants and Work are the only entries with hasChats true.
     */
    People("Люди", Icons.Outlined.People, Icons.Filled.FilledPeople),
    Assistants("Ассистенты", Icons.Outlined.AutoAwesome, Icons.Filled.FilledAutoAwesome),
    Apps("Приложения", Icons.Outlined.Apps, Icons.Filled.FilledApps),
    Work("Работа", Icons.Outlined.Work, Icons.Filled.FilledWork),
    Plans("Планы", Icons.Outlined.EventNote, Icons.Filled.FilledEventNote),
    /**
     * Unlike the others, Notes uses AutoMirrored icons, which flip in right-to-left layouts.
     */
    Notes("Заметки", Icons.AutoMirrored.Outlined.StickyNote2, Icons.AutoMirrored.Filled.FilledStickyNote2),
    Connectors("Коннекторы", Icons.Outlined.Hub, Icons.Filled.FilledHub),
    Movies("Фильмы", Icons.Outlined.Movie, Icons.Filled.FilledMovie),
    Games("Игры", Icons.Outlined.SportsEsports, Icons.Filled.FilledSportsEsports),
    Memory("Память", Icons.Outlined.Psychology, Icons.Filled.FilledPsychology);

    /** Tab showing this space: Apps for spaces belonging to a mini app, otherwise the space itself. */
    val tab: Space get() = if (MiniApps.any { it.space == this }) Apps else this

    /** Has a chat list. */
    val hasChats: Boolean get() = this == Work || this == People || this == Assistants

    /** Has a menu panel (chats or mini-app catalog). */
    val hasMenu: Boolean get() = hasChats || tab == Apps

    /**
     * bar lists Work before Apps, unlike declaration order. of() matches the exact enum name,
     * case-sensitive: of("Notes") gives Notes, while of("notes"), of("") and of(null) all fall
     * back to Work.
     */
    companion object {
        /** Bottom bar spaces. */
        val bar = listOf(People, Assistants, Work, Apps)

        /** Space by enum name; Work when unknown or null. */
        fun of(name: String?) = Space.entries.find { it.name == name } ?: Work
    }
}
