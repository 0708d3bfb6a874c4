/*
 * Adapts capsuleLayout to Compose's MeasurePolicy, so the spaces bar is measured with one
 * CapsuleMotion fixed when the policy is built.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Lays out the bar through capsuleLayout, driven by the given motion. */
internal class SpacesBarMeasurePolicy(private val motion: CapsuleMotion) : MeasurePolicy {
    /**
     * Every pass forwards all children and the incoming constraints unchanged, with that same
     * motion.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult = capsuleLayout(measurables, constraints, motion)
}
