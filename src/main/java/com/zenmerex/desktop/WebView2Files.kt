package com.zenmerex.desktop

import java.io.File
import java.security.MessageDigest

/**
 * Copies packaged WebView2 resources out of the application onto disk.
 */
internal object WebView2Files {

    /**
     * Saves one packaged resource into [dir] and returns the file. The file name
     * carries a fingerprint of the resource's bytes, so different contents end
     * up in different files.
     */
    fun copyOut(resource: String, dir: File, name: String): File {
        // A missing resource throws here, before any directory is created.
        val bytes = WebView2Files::class.java.getResourceAsStream(resource)?.use { it.readBytes() }
            ?: error("no $resource")
        // Empty when the resource name has no dot, so the file then gets no extension.
        val ext = resource.substringAfterLast('.', "")
        dir.mkdirs()
        // For example "WebView2Loader-<12 hex>.dll". The 12 hex characters are the first 6 bytes
        // of the SHA-256.
        val target = File(dir, "$name-${hash(bytes)}${if (ext.isNotEmpty()) ".$ext" else ""}")
        // Written only when missing or when its contents differ.
        if (!target.isFile || hash(target.readBytes()) != hash(bytes)) target.writeBytes(bytes)
        return target
    }

    /**
     * Saves a whole file tree and returns its folder. The folder is named after
     * a fingerprint of the tree's paths and contents.
     */
    fun folder(root: String, paths: List<String>, into: File): File {
        // An empty root resolves paths from the top of the classpath.
        val prefix = if (root.isEmpty()) "/" else "/$root/"
        val files = paths.associateWith { path ->
            WebView2Files::class.java.getResourceAsStream(prefix + path)?.use { it.readBytes() }
                ?: error("no $prefix$path")
        }
        // Paths and bytes are hashed in list order, so the same files listed in another order give
        // a different folder name.
        val digest = MessageDigest.getInstance("SHA-256")
        files.forEach { (path, bytes) ->
            digest.update(path.toByteArray(Charsets.UTF_8))
            digest.update(bytes)
        }
        val name = digest.digest().joinToString("") { "%02x".format(it) }.take(12)
        val target = File(into, name)

        // A marker written at the end is what makes a copy count, so a copy
        // cut short is written again.
        val finished = File(target, ".complete")
        // Once the marker exists the files are not rewritten or checked.
        if (!finished.isFile) {
            files.forEach { (path, bytes) ->
                val file = File(target, path)
                file.parentFile.mkdirs()
                file.writeBytes(bytes)
            }
            // Written only after every file, so its presence means the whole tree is on disk.
            finished.writeText(name)
        }
        // Every other folder in [into] is removed.
        into.listFiles()?.filter { it.isDirectory && it.name != name }
            ?.forEach { it.deleteRecursively() }
        return target
    }

    private fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(12)
}
