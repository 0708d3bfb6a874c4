package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.core.assistants.PresenceCall

/**
 * Карточка входящего вызова: портрет комм-устройства, нажатие на который отвечает на вызов,
 * а под ним — содержимое вызова с кнопками «ответить» и «позже».
 */
@Composable
fun PresenceIncomingCall(
    call: PresenceCall,
    presence: Presence,
    name: String,
    avatar: String?,
    onAnswer: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
    side: Dp = commFaceSide(),
    packId: String? = AssistantAvatars.floatingPack(avatar, avatar)?.id,
    playback: AvatarPlayback? = null,
    motion: Boolean = true,
    visible: Boolean = true,
    noise: Boolean = true,
    outfit: Outfit? = Outfit.None,
    atRight: Boolean = false,
) {
    // Tap and long press both answer the call, so neither gesture on the portrait does anything
    // else here.
    CommPortrait(
        presence = presence,
        name = name,
        avatar = avatar,
        side = side,
        onTap = onAnswer,
        onLongPress = onAnswer,
        modifier = modifier,
        contentDescription = "Ответить на вызов",
        motion = motion,
        packId = packId,
        playback = playback,
        visible = visible,
        flipped = true,
        outfit = outfit,
        noise = noise,
        orbitalRing = true,
        atRight = atRight,
        afterTalk = {
            IncomingCallContent(
                name = name,
                call = call,
                onAnswer = onAnswer,
                onLater = onLater,
                side = side,
            )
        },
    )
}

/** Подпись под фигурой в радио-режиме — куда жать. */
fun Presence.radioHint(): String = when {
    // Recording is checked first, so the press-and-release instruction shows even while a Sent
    // reaction is still set.
    activity == Presence.Activity.Listening || activity == Presence.Activity.Hearing ->
        "Говорите · отпустите — отправлю"
    // Sent outranks Thinking and Connecting: while that reaction is set, "Отправлено" shows
    // instead of "Думает…".
    reaction == Presence.Reaction.Sent -> "Отправлено"
    activity == Presence.Activity.Thinking || activity == Presence.Activity.Connecting -> "Думает…"
    activity == Presence.Activity.Speaking -> "Отвечает · нажмите — стоп"
    else -> "Держите, чтобы сказать"
}

/**
 * Короткая надпись состояния в 1–2 слова; когда особого внимания не требуется —
 * полный [said] строчными.
 */
private fun Presence.plate(): String = when {
    // Attention labels apply only when not busy; any busy state falls through to the lowercased
    // spoken status.
    !busy && attention == PresenceAttention.New -> "новое сообщение"
    !busy && (
        attention == PresenceAttention.Question ||
            attention == PresenceAttention.HeldMessage
    ) -> "ждёт решения"
    !busy && attention == PresenceAttention.Failure -> "ошибка в чате"
    else -> said(this).lowercase()
}

/**
 * Фигура на сцене в слоях снаряжения. Без [packId] слои берут [avatar].
 */
@Composable
private fun PresenceAvatarIn(
    presence: Presence,
    name: String,
    avatar: String?,
    size: Dp,
    packId: String?,
    playback: AvatarPlayback?,
    motion: Boolean,
    visible: Boolean,
    outfit: Outfit,
) {
    // When the caller passes no playback, a local one is remembered across recompositions.
    val live = playback ?: remember { AvatarPlayback() }
    val mood = presence.pose
    // «Не беспокоить» — фигура переодевается в тихий наряд.
    val quiet = Presence.Mark.DoNotDisturb in presence.marks
    // Do-not-disturb replaces the caller's outfit, and the layers animate only while both motion
    // and visible are true.
    OutfitLayers(
        outfit = if (quiet) Outfit.Quiet else outfit,
        avatar = packId ?: avatar,
        canvas = size,
        active = motion && visible,
    ) {
        avatarInContent(mood, packId, quiet, name, avatar, size, live, motion, visible)
    }
}
