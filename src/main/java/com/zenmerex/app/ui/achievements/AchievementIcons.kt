/*
 * Maps the icon names used by the achievement catalogue to Material icons, and defines the hexagon
 * outline drawn behind badges. The name table is built once on first use and is only read after
 * that: of looks up one name, and names lists them all in declaration order. HexShape computes its
 * path from the size it is given, so it fits a badge of any size.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.SportsKabaddi
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Icons of the badges by the names the achievement catalogue gives (Material Symbols names). Names
 * without a glyph of that name in the icon set take the nearest one of the set.
 */
object AchievementIcons {
    /**
     * by lazy builds the map on the first call to of or names. linkedMapOf keeps declaration
     * order, which names() returns. Several names map to a differently named glyph, for example
     * chess_king to EmojiEvents and neurology to Psychology.
     */
    private val all: Map<String, ImageVector> by lazy {
        linkedMapOf(
            "auto_awesome" to Icons.Rounded.AutoAwesome,
            "bolt" to Icons.Rounded.Bolt,
            "calendar_month" to Icons.Rounded.CalendarMonth,
            "chess_king" to Icons.Rounded.EmojiEvents,
            "chess_pawn" to Icons.Rounded.Person,
            "flag" to Icons.Rounded.Flag,
            "graphic_eq" to Icons.Rounded.GraphicEq,
            "groups" to Icons.Rounded.Groups,
            "local_fire_department" to Icons.Rounded.LocalFireDepartment,
            "military_tech" to Icons.Rounded.MilitaryTech,
            "movie" to Icons.Rounded.Movie,
            "neurology" to Icons.Rounded.Psychology,
            "nutrition" to Icons.Rounded.Restaurant,
            "playing_cards" to Icons.Rounded.Casino,
            "question_mark" to Icons.Rounded.QuestionMark,
            "replay" to Icons.Rounded.Replay,
            "rocket_launch" to Icons.Rounded.RocketLaunch,
            "style" to Icons.Rounded.Style,
            "swap_horiz" to Icons.Rounded.SwapHoriz,
            "swords" to Icons.Rounded.SportsKabaddi,
            "task_alt" to Icons.Rounded.TaskAlt,
            "trending_up" to Icons.AutoMirrored.Rounded.TrendingUp,
            "visibility" to Icons.Rounded.Visibility,
            "workspace_premium" to Icons.Rounded.WorkspacePremium,
        )
    }

    /** The glyph for [name]; null when the set has none. */
    fun of(name: String): ImageVector? = all[name]

    /** Every name that has a glyph. */
    fun names(): List<String> = all.keys.toList()
}

/** The badge's hexagon, vertex up, as a shape (for the badge's shadow). */
val HexShape = GenericShape { size, _ ->
    val r = min(size.width, size.height) * 0.44f
    // r is 44% of the shorter side, so the hexagon fits inside a non-square box with a small
    // margin. The six vertices are placed 60 degrees apart around the centre.
    for (i in 0 until 6) {
        // Starting at -90 degrees puts the first vertex straight above the centre, because screen
        // y grows downward. On a 100×100 box r = 44, so the first vertex is (50, 6) and the
        // second, at -30 degrees, is about (88.1, 28).
        val a = (-90.0 + 60.0 * i) * PI / 180.0
        val x = size.width / 2 + r * cos(a).toFloat()
        val y = size.height / 2 + r * sin(a).toFloat()
        // The first vertex starts the path and each later one adds an edge; close() then draws the
        // sixth edge back to the top vertex.
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
