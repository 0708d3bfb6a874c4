package com.zenmerex.app.ui.files

import java.io.File

/**
 * Finds and reveals the files and folders that targets name.
 */
interface Revealer {
    /** The file a target names, or null when there is none. */
    fun fileFor(
        target: FileTarget,
    ): File?

    /** Opens [target]'s folder at the file; false when it could not. */
    fun reveal(
        target: FileTarget,
    ): Boolean

    /** The folder [revealFolder] opens, or null when there is none. */
    fun folderFor(
        target: FileTarget,
    ): File?

    /** Opens the folder alone; false when it could not. */
    fun revealFolder(
        target: FileTarget,
    ): Boolean
}
