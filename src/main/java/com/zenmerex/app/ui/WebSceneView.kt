package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A live webview showing one of the [WebScene] pages. */
interface WebSceneView {
    @Composable
    fun Content(modifier: Modifier)

    /**
     * WebScene.call builds scripts that do nothing when the page object is missing.
     */
    fun run(script: String)

    /** How pointer positions on the view map to the page. */
    val pointer: ScenePointer
}

/** Как положение указателя доходит до страницы сцены: [Mouse] — страница сама следит за курсором мыши. */
enum class ScenePointer { Mouse }
