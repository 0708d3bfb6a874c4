package com.zenmerex.app.ui.games

import com.zenmerex.app.core.achievements.Achievement

/**
 * Действия на экране исхода партии: «сыграть ещё раз», «обсудить» и «к играм»,
 * плюс звания и то, что открылось.
 */
class EndActions(
    val again: () -> Unit,
    val discuss: (() -> Unit)?,
    val toGames: () -> Unit,
    /** Звания для показа на экране исхода. */
    val achievements: List<Achievement> = emptyList(),
    /** Открыть звание по его строковому идентификатору. */
    val onAchievement: (String) -> Unit = {},
    /** Что открылось с этого исхода. */
    val unlocked: Unlocked? = null,
)
