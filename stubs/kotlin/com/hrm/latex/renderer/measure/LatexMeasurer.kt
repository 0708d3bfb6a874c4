// Stand-in for the LaTeX renderer library (not served by any registry here): formulas are laid out
// and painted by the served TeX renderer jlatexmath into a picture, which is placed in text as
// inline content.
package com.hrm.latex.renderer.measure

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.Density
import com.hrm.latex.renderer.model.LatexConfig
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage

class LatexMeasurer internal constructor(private val density: Density) {
    class Measured(val image: ImageBitmap, val widthPx: Float, val heightPx: Float)

    /** The formula drawn at the config's size and colour; null when it can't be drawn. */
    fun measure(tex: String, config: LatexConfig, isDark: Boolean): Measured? {
        val sizePx = with(density) { config.fontSize.toPx() }
        val builder = TeXFormula(tex).TeXIconBuilder().setStyle(TeXConstants.STYLE_DISPLAY).setSize(sizePx)
        val max = config.lineBreaking.maxWidth
        if (config.lineBreaking.enabled && max != null) {
            builder.setWidth(TeXConstants.UNIT_PIXEL, max, TeXConstants.ALIGN_LEFT)
                .setIsMaxWidth(true)
                .setInterLineSpacing(TeXConstants.UNIT_PIXEL, sizePx * 0.3f)
        }
        val icon = builder.build()
        icon.setForeground(java.awt.Color(config.theme.color.toArgb(), true))
        val w = icon.iconWidth
        val h = icon.iconHeight
        if (w <= 0 || h <= 0) return null
        val picture = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = picture.createGraphics()
        try { icon.paintIcon(null, g, 0, 0) } finally { g.dispose() }
        return Measured(picture.toComposeImageBitmap(), w.toFloat(), h.toFloat())
    }

    /** The formula as inline text content sized to its picture. */
    fun inlineContent(tex: String, config: LatexConfig, isDark: Boolean): InlineTextContent? {
        val m = measure(tex, config, isDark) ?: return null
        val placeholder = with(density) {
            Placeholder(m.widthPx.toSp(), m.heightPx.toSp(), PlaceholderVerticalAlign.TextCenter)
        }
        return InlineTextContent(placeholder) { Image(m.image, contentDescription = it, modifier = Modifier.fillMaxSize()) }
    }
}

@Composable
fun rememberLatexMeasurer(config: LatexConfig): LatexMeasurer {
    val density = LocalDensity.current
    return remember(config, density) { LatexMeasurer(density) }
}
