package com.zenmerex.app.core.model

/**
 * Helpers for remote paths, which may be POSIX or Windows style.
 */
object RemotePath {

    /**
     * A drive letter followed by a separator or by the end: "C:" and "C:/x" match, "C:x" does not.
     */
    private val drive = Regex("^[A-Za-z]:([\\\\/]|$)")

    /**
     * The literal is two backslashes, the UNC prefix.
     */
    fun isWindows(path: String) = drive.containsMatchIn(path) || path.startsWith("\\\\")

    fun separator(path: String) = if (isWindows(path)) '\\' else '/'

    /** Normalize: backslashes on Windows, and no trailing separator except at a root. */
    fun norm(path: String): String {
        if (!isWindows(path)) {
            val trimmed = path.trimEnd('/')
            // "///" trims to empty and becomes "/".
            return if (trimmed.isEmpty()) "/" else trimmed
        }
        val swapped = path.replace('/', '\\')
        val trimmed = swapped.trimEnd('\\')
        // A bare drive keeps its separator: "C:" and "C:\\" both become "C:\".
        return if (trimmed.length == 2 && trimmed[1] == ':') "$trimmed\\" else trimmed
    }

    fun isRoot(path: String): Boolean {
        val n = norm(path)
        if (n == "/") return true
        return isWindows(n) && n.length == 3 && n.endsWith(":\\")
    }

    fun parent(path: String): String? {
        val n = norm(path)
        if (isRoot(n)) return null
        val sep = separator(n)
        val i = n.lastIndexOf(sep)
        if (i < 0) return null
        // The parent of "C:\a" is the drive root "C:\", not "C:".
        if (isWindows(n) && i == 2) return n.substring(0, 3)
        if (i == 0) return "/"
        return n.substring(0, i)
    }

    fun join(dir: String, name: String): String {
        val n = norm(dir)
        val sep = separator(n)
        return if (n.endsWith(sep)) "$n$name" else "$n$sep$name"
    }

    fun name(path: String): String {
        val n = norm(path)
        return n.substringAfterLast(separator(path))
    }

    fun isInside(path: String, dir: String): Boolean {
        val p = norm(path)
        val d = norm(dir)
        val sep = separator(d)
        // The separator is required so that "/a/bc" is not inside "/a/b".
        val prefix = if (d.endsWith(sep)) d else "$d$sep"
        return p == d || p.startsWith(prefix)
    }

    /** Path relative to `root` if inside it; otherwise the input unchanged. */
    fun relative(path: String, root: String): String {
        if (!isInside(path, root)) return path
        val p = norm(path)
        val r = norm(root)
        // If the path equals the root, this gives "".
        return p.removePrefix(r).trimStart(separator(r))
    }

    /** Absolute remote path? — starts with `/` or a Windows drive / UNC prefix. */
    fun isAbsolute(path: String) = path.startsWith("/") || isWindows(path)
}
