package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantWindows

/** Per-place copy for a home group's dialog (place key = groupPlace(groupId)).
 *  The security-critical bits: where "answers" goes, what the window does, what the
 *  OFF default isolates, and that opening the window matches a personal chat. */
fun groupWindowsWords(groupId: String, assistantName: String) = PlaceWindowsWords(
    AssistantWindows.groupPlace(groupId),
    "Окошки клетки в этой группе",
    "То, что вы откроете здесь, $assistantName сможет использовать при ответе в этой группе. Настройка «Кому отвечает» определяет, чьи обращения запускают ответ. Ответ виден всей группе. " +
        "По умолчанию закрыто всё — в группе у него только её переписка, память и модули этой группы. Откроете всё — здесь он будет таким же, как в личном чате.",
)

/** Per-place copy for games (place key = "game"). */
fun gameWindowsWords(assistantName: String) = PlaceWindowsWords(
    "game",
    "Окошки клетки в играх",
    "В играх у $assistantName по умолчанию есть только сама игра. Ходы и слова других игроков доходят до него — открывайте здесь только то, что готовы им доверить.",
)
