package com.zenmerex.desktop.update

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Recreates the source's directories under the part's `to` root,
 * leaving out any directory listed in `skip` together with its subtree.
 */
private class InstallMoveCopyVisitor(
    private val part: InstallMove.Part,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(
        dir: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult {
        // Skip uses exact File equality, so its entries must share the path form of from.
        if (part.skip.any { dir.toFile() == it }) return FileVisitResult.SKIP_SUBTREE
        // Example: with from /a and to /b, dir /a/x creates /b/x, and the root itself maps to /b.
        Files.createDirectories(part.to.toPath().resolve(part.from.toPath().relativize(dir)))
        return FileVisitResult.CONTINUE
    }
}
