package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.fadingEdges
import kotlin.enums.EnumEntries

/**
 * One page of the onboarding flow: the page's content in a width-capped,
 * scrollable column with fading edges, and a scrollbar along the end.
 */
@Composable
private fun AnimatedContentScope.OnboardingPage(
    pages: EnumEntries<Onboarding.Page>,
    wizard: Boolean,
    desktop: Boolean,
    live: Boolean,
    setup: @Composable ColumnScope.() -> Unit,
    index: Int,
) {
    // index must lie within pages, or this throws; each call renders exactly one page.
    val page = pages[index]
    // One scroll state drives the fade, the scrolling and the scrollbar, so all three stay in
    // step.
    val scroll = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize()) {
        val modifier1 =
            Modifier
                .fillMaxSize()
                .fadingEdges(scroll, 32.dp, true)
                .verticalScroll(scroll)
        Column(
            modifier1,
            // Hello is centered; other pages start at the top.
            verticalArrangement = if (page == Onboarding.Page.Hello) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pages are capped at 560dp; the wizard's Setup page gets 1000dp.
            val frameWidth =
                if (wizard && page == Onboarding.Page.Setup) {
                    1000.dp
                } else {
                    560.dp
                }
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.widthIn(max = frameWidth).fillMaxWidth(),
            ) {
                when (page) {
                    Onboarding.Page.Hello -> HelloScreen(desktop)

                    Onboarding.Page.Inside -> {
                        ScreenTitle(Onboarding.title(page, desktop))
                        InsideDemo()
                    }

                    Onboarding.Page.Setup -> {
                        ScreenTitle(Onboarding.title(page, desktop))
                        val text = Onboarding.text(page, desktop, live)
                        // Empty text adds no AppText, so no blank child picks up an extra 16dp
                        // gap.
                        val body: String? = text.takeIf { it.isNotEmpty() }
                        body?.let {
                            AppText(
                                it,
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The caller's setup content shows only on the Setup page, below the body
                        // text.
                        setup()
                    }
                }
                // With the 16dp spacing, the content ends with 24dp of space below it.
                Spacer(Modifier.height(8.dp))
            }
        }
        // Declared after the column, so the scrollbar draws over the content at the end edge.
        VerticalScrollbarFor(
            scroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
