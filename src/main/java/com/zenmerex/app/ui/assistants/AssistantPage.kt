/*
 * Defines the fixed set of assistant settings pages, each carrying the title, subtitle, icon and
 * colour hue its entry shows. Nesting is not stored on the entries. It is derived by the parent
 * getter from a when over the enum, and inner follows from it. The first nine entries are
 * top-level and the last three are nested, with VoicePick two levels down, under VoiceModel, which
 * is under Voice.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Compress
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector

import com.zenmerex.app.ui.Hue

/**
 * Страницы настроек ассистента. Вложенные страницы ([Sleep] под [Memory],
 * [VoiceModel] под [Voice], [VoicePick] под [VoiceModel]) имеют [parent];
 * [inner] — вложенная ли.
 */
enum class AssistantPage(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val hue: Hue = Hue.Accent,
) {
    /**
     * Every entry passes its hue explicitly, so no current entry uses the Accent default in the
     * constructor.
     */
    Main("Основное", "Имя, аватар, роль, характер", Icons.Outlined.Person, Hue.Accent),
    Model("Модель и мышление", "На чём работает и как глубоко думает", Icons.Outlined.Tune, Hue.Orange),
    Memory("Память", "Что помнит, блокнот фактов, режим памяти", Icons.Outlined.Psychology, Hue.Blue),
    Voice("Голос", "Читать ли ответы вслух и каким голосом", Icons.Outlined.GraphicEq, Hue.Pink),
    Schedules("Расписания", "Что делает сам по времени", Icons.Outlined.EventRepeat, Hue.Amber),
    Rights("Права и песочница", "Что может без вас, поручения, песочница", Icons.Outlined.VerifiedUser, Hue.Leaf),
    Groups("В группах", "Кому отвечает и что видит в группах", Icons.Outlined.Groups, Hue.Violet),
    Notify("Уведомления", "Как везде, без звука или всегда", Icons.Outlined.Notifications, Hue.Red),
    Expert("Контекст", "Когда сжимать и обновлять длинный разговор", Icons.Outlined.Compress, Hue.Grey),
    Sleep("Сон", "Когда ассистенты спят, как прошли ночи", Icons.Outlined.Bedtime, Hue.Blue),
    /**
     * Reuses the GraphicEq icon of Voice, its parent.
     */
    VoiceModel("Модель голоса", "Модель, проба, голос, звучание", Icons.Outlined.GraphicEq, Hue.Pink),
    /**
     * Shares the title of Voice, so title alone does not identify a page; compare enum values
     * instead.
     */
    VoicePick("Голос", "Каким голосом читать ответы", Icons.Outlined.RecordVoiceOver, Hue.Pink);

    /** Родительская страница для вложенной, иначе null. */
    val parent: AssistantPage?
        get() = when (this) {
            Sleep -> Memory
            VoiceModel -> Voice
            // Points to another nested page, so reaching a top-level page from VoicePick takes two
            // parent steps: VoicePick to VoiceModel to Voice.
            VoicePick -> VoiceModel
            else -> null
        }

    /**
     * True exactly for Sleep, VoiceModel and VoicePick. A new nested page only needs a branch in
     * parent for this to follow.
     */
    val inner: Boolean get() = parent != null
}
