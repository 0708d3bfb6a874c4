package com.zenmerex.app.core.model

/**
 * Heuristic for "this path looks like a key or a password", based on folder
 * names, extensions, filename prefixes and words in the file name.
 */
object SecretFiles {
    /** Reason shown when a file is treated as secret. */
    const val REASON = "похоже на ключ или пароль"

    /** Directories whose contents are treated as secrets wholesale. */
    private val folders = listOf(".ssh", ".gnupg", ".aws", ".config", ".git")

    /** Extensions that signal a credentials/key file. */
    private val extensions = listOf(".env", ".pem", ".key", ".p12", ".pfx", ".kdbx")

    /** Filename prefixes. */
    private val prefixes = listOf("id_rsa", "id_ed25519")

    /** Substrings (matched case-insensitively) — EN and RU. */
    private val words = listOf("credential", "secret", "token", "password", "passwd", "пароль", "пароли")

    /** @param path the full path when known (catches segments like `.ssh/...`), or null to use [name] only. */
    fun looksSecret(name: String, path: String? = null): Boolean {
        val p = path.orEmpty()
        if (p.split('/', '\\').filter { it.isNotEmpty() }.dropLast(1)
                .any { it.lowercase() in folders }
        ) return true
        // Both the given name and the path's last segment are tested; either one matching is
        // enough.
        return listOfNotNull(name, p.split('/', '\\').filter { it.isNotEmpty() }.lastOrNull())
            .any { n ->
                val l = n.lowercase()
                // The prefix check catches ".env.local", which no extension ends with.
                l == ".env" || l.startsWith(".env.")
                    || extensions.any { l.endsWith(it) }
                    || prefixes.any { l.startsWith(it) }
                    || words.any { l.contains(it) }
            }
    }
}
