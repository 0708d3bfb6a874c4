package com.zenmerex.desktop

import com.zenmerex.desktop.node.ClosedContour

/** Runs the closed-contour setup through the shared container, reporting progress. */
suspend fun runContour(
    container: DesktopContainer,
    progress: (ClosedContour.Progress) -> Unit,
): ClosedContour.Result = container.setUpContour(progress)
