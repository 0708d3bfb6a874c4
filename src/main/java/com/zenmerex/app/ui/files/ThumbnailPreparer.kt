/*
 * Exposes prepareMediaThumbnail as a suspend callable taking source, target and edge size.
 */
package com.zenmerex.app.ui.files

import java.io.File

class ThumbnailPreparer {
    suspend operator fun invoke(source: File, target: File, edge: Int) =
        prepareMediaThumbnail(source, target, edge)
}
