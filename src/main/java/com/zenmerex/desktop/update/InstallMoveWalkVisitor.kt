package com.zenmerex.desktop.update

import com.zenmerex.app.core.AppLog
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Walks the part's tree, handing every regular file not listed in `skip`
 * to [each]. Skipped directories are not entered; anything that is not a
 * regular file is logged and left out.
 */
private class InstallMoveWalkVisitor(
    private val part: InstallMove.Part,
    private val each: (Path, BasicFileAttributes) -> Unit,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(
        dir: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult =
        if (part.skip.any { dir.toFile() == it }) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult {
        // Skipped regular files are dropped silently, but a non-regular entry is logged even if it
        // is listed in skip.
        if (!attrs.isRegularFile || part.skip.any { file.toFile() == it }) {
            if (!attrs.isRegularFile) AppLog.w("Move", "left out, not a file: $file")
            return FileVisitResult.CONTINUE
        }
        // An exception thrown by each propagates out of the walk and ends it.
        each(file, attrs)
        return FileVisitResult.CONTINUE
    }
}
