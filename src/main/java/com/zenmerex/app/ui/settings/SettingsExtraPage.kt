package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.Hue

/**
 * A platform-contributed settings page, rendered in the shared drill-down style.
 *
 * @param title     First-line label.
 * @param subtitle  Second-line description.
 * @param icon      Row glyph.
 * @param inAppGroup True -> rendered in the top (in-app) group; otherwise the system group.
 * @param experimental Marks the page as experimental.
 * @param hue       The row glyph's hue. Defaults to [Hue.Violet] for an [experimental] page and
 *   to [Hue.Accent] otherwise.
 * @param connect True to mark the row as a connection the host app didn't provide.
 * @param linksComputer True to mark the row as describing a connection that lands on a computer
 *   the user is paired with; kept separate from [connect].
 * @param wide    When true, [content] fills the drill-down pane's full width.
 * @param hidden  When true, this page has no row in the settings list; [content] runs only
 *   where something else routes to it.
 * @param barAction When set, this page's top bar gets a trailing action slot.
 * @param content   The page body, rendered under its own top bar.
 * @param pageFilled When true, the body fills the pane without the settings column around it.
 * @param pageContent A page body given under this name; drawn after [content].
 * @param extras    Parts of the page that need the client and a `back` callback.
 */
class SettingsExtraPage(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val inAppGroup: Boolean = false,
    val experimental: Boolean = false,
    val hue: Hue = if (experimental) Hue.Violet else Hue.Accent,
    val connect: Boolean = false,
    val linksComputer: Boolean = false,
    val wide: Boolean = false,
    val hidden: Boolean = false,
    val barAction: (@Composable () -> Unit)? = null,
    val content: @Composable () -> Unit = {},
    val pageFilled: Boolean = false,
    val pageContent: (@Composable () -> Unit)? = null,
    val extras: (@Composable (HappierClient?, back: () -> Unit) -> Unit)? = null,
)
