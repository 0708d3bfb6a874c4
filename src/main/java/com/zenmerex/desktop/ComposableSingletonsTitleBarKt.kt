package com.zenmerex.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.AppText

/*
 * Static composable content used by the title bar.
 */
object ComposableSingletonsTitleBarKt {
    // Label of the text button that closes the dialog.
    internal val lambda1988935180: @Composable RowScope.() -> Unit = {
        AppText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    // Application name with its version.
    internal val lambda833957083: @Composable () -> Unit = {
        AppText("ZenmeRex " + PlatformInfo.versionName)
    }

    // Description with build number, system and data directory.
    internal val lambda1518187388: @Composable () -> Unit = {
        AppText(
            "\u0427\u0430\u0442\u044b \u0441 \u0430\u0433\u0435\u043d\u0442\u0430\u043c\u0438 Claude \u0438 Codex, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u043d\u0430 \u0432\u0430\u0448\u0438\u0445 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430\u0445. \u041f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0430 \u0448\u0438\u0444\u0440\u0443\u0435\u0442\u0441\u044f \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435.\n\n\u0421\u0431\u043e\u0440\u043a\u0430 " +
                PlatformInfo.versionCode + " \u00b7 " + PlatformInfo.system +
                "\n\u0414\u0430\u043d\u043d\u044b\u0435: " + DesktopPaths.dataDir
        )
    }
}
