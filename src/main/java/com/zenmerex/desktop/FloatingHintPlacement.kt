/*
 * Places a hint box beside an avatar on its monitor without covering the avatar or an optional
 * card. The screen is cut into four strips around the blocked area, the readable strips are kept,
 * one is picked, and the hint is positioned inside it.
 */
package com.zenmerex.desktop

import java.awt.Point
import java.awt.Rectangle

object FloatingHintPlacement {
    // Выбирает свободный регион вокруг карточки и аватара и никогда не
    // выводит подсказку за его границы.
    fun bounds(
        face: Rectangle,
        areas: List<Rectangle>,
        height: Int,
        card: Rectangle? = null,
    ): Rectangle? {
        if (areas.isEmpty()) return null
        val center = Point(
            face.x + face.width / 2,
            face.y + face.height / 2,
        )
        val screen = FloatingAssistantPlacement.monitor(center, areas)
        val occupied = card?.union(face) ?: face
        // If the occupied area lies fully off this screen, the face clamped to the screen serves
        // as the blocked area instead.
        val blocked = occupied.intersection(screen)
            .takeIf { !it.isEmpty }
            ?: FloatingAssistantPlacement.clamp(face, screen)

        val gap = 8
        // Index 0 is left, 1 right, 2 above and 3 below, each 8 from the blocked area. A strip
        // against a screen edge gets zero or negative size and is filtered out below.
        val regions = listOf(
            Rectangle(
                screen.x,
                screen.y,
                blocked.x - gap - screen.x,
                screen.height,
            ),
            Rectangle(
                blocked.x + blocked.width + gap,
                screen.y,
                screen.x + screen.width - blocked.x - blocked.width - gap,
                screen.height,
            ),
            Rectangle(
                screen.x,
                screen.y,
                screen.width,
                blocked.y - gap - screen.y,
            ),
            Rectangle(
                screen.x,
                blocked.y + blocked.height + gap,
                screen.width,
                screen.y + screen.height - blocked.y - blocked.height - gap,
            ),
        )
        // Подсказке нужна не только высота, но и читаемая ширина строки.
        val minimumWidth = minOf(140, screen.width).coerceAtLeast(44)
        val allowed = regions.indices.filter {
            regions[it].width >= minimumWidth && regions[it].height >= 44
        }
        // Предпочитаем регион слева или справа, где помещается полная ширина;
        // иначе берём регион с наибольшей полезной площадью.
        val preferredWidth = minOf(280, screen.width)
        // Example: screen (0,0,1920,1080) and blocked (1600,500,300,200) give a 1592-wide left
        // strip, so index 0 wins and x becomes 1600-8-280 = 1312.
        val preferred = allowed.firstOrNull {
            it < 2 && regions[it].width >= preferredWidth
        }
        // The score caps width at preferredWidth, so width beyond it adds nothing and the taller
        // strip wins.
        val region = preferred ?: allowed.maxByOrNull {
            minOf(preferredWidth, regions[it].width).toLong() * regions[it].height
        } ?: return null
        val available = regions[region]
        val width = minOf(preferredWidth, available.width)
        // coerceIn always gets a valid range here, because every allowed strip is at least 44
        // high.
        val hintHeight = height.coerceIn(44, available.height)
        val x = when (region) {
            0 -> blocked.x - gap - width
            1 -> blocked.x + blocked.width + gap
            else -> face.x
        }
        val y = when (region) {
            2 -> blocked.y - gap - hintHeight
            3 -> blocked.y + blocked.height + gap
            else -> face.y - 20
        }
        return FloatingAssistantPlacement.clamp(
            Rectangle(x, y, width, hintHeight),
            available,
        )
    }
}
