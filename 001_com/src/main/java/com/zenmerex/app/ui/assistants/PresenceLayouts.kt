package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.FLOATING_GLASS_ELEVATION
import com.zenmerex.app.ui.floatingShadowReach
import kotlin.math.round

// Fixed level patterns for the voice, user and flat states.
private val LEVEL_VOICE: List<Int> = listOf(5, 9, 13, 8, 11)
private val LEVEL_YOU: List<Int> = listOf(4, 7, 5, 10, 6)
/**
 * All three patterns hold five entries, so switching between them keeps the same count.
 */
private val LEVEL_FLAT: List<Int> = listOf(3, 3, 3, 3, 3)

/** Size of the unit button, 44.dp unless provided otherwise. */
private val LocalUnitButton: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 44.dp }

/** Default presence look. */
val LocalPresenceLook: ProvidableCompositionLocal<PresenceLook> =
    compositionLocalOf { PresenceLook() }

/** Stage timings in milliseconds for the static slide in and out. */
const val STATIC_IN_MS: Int = 360
/**
 * Exit is 100 ms shorter than the 360 ms entry.
 */
const val STATIC_OUT_MS: Int = 260

/**
 * Shadow room around the settled tile. Derived from
 * [FLOATING_GLASS_ELEVATION] via floatingShadowReach plus a 2.dp overlap.
 */
private val PRESENCE_SHADOW_ROOM: Dp = floatingShadowReach(FLOATING_GLASS_ELEVATION) + 2.dp

/**
 * Portrait frame inset and corner radius, scaled to the tile side and
 * rounded to whole dp, never below their minimums.
 */
private fun portraitPad(side: Dp): Dp = maxOf(4.dp, round(side.value * 0.04f).dp)
/**
 * Example: a 100.dp side gives a 13.dp radius. Below about 73.dp the product rounds under 10, so
 * the 10.dp floor applies. round() sends halves to the even neighbour.
 */
private fun portraitRadius(side: Dp): Dp = maxOf(10.dp, round(side.value * 0.13f).dp)
