package com.zenmerex.app.core.assistants

/** Правило присутствия (чистое): где стоит ассистент на экране. */
fun PresencePoint.standing(layout: PresenceLayout, way: PillWay, stand: PresenceStand = PresenceStand.Left): PresencePoint = when {
    // Облик «в рамке» или стойка в углу — всегда в углу.
    layout == PresenceLayout.Comm || stand == PresenceStand.Corner -> corner()

    // Таблетка в авто-режиме, стоящая у края, вдавливается в него.
    layout == PresenceLayout.Pill && way == PillWay.Auto && atSide -> pressed()

    else -> this
}
